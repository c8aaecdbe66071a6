/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class Vec4F {
    private final float[] data;

    public Vec4F(float x, float y, float z, float w) {
        data = new float[] {x, y, z, w};
    }

    public float[] getData() {
        return data;
    }
}
