/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class Vec3F {
    private final float[] data;

    public Vec3F() {
        data = new float[3];
    }

    public Vec3F(float x, float y, float z) {
        data = new float[] {x, y, z};
    }

    public float[] getData() {
        return data;
    }
}
