/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** A pose: three rows of four, row after row; Tool turns it into an OpenGL matrix. */
public class Matrix34F {
    private float[] data = new float[12];

    public float[] getData() {
        return data;
    }

    public void setData(float[] data) {
        this.data = data.clone();
    }
}
