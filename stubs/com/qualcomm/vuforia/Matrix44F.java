/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** Sixteen values; the matrices Tool gives are column after column, as OpenGL takes them. */
public class Matrix44F {
    private float[] data = new float[16];

    public float[] getData() {
        return data;
    }

    public void setData(float[] data) {
        this.data = data.clone();
    }
}
