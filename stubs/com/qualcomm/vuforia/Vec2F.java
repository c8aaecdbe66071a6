/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class Vec2F {
    private final float[] data;

    public Vec2F(float x, float y) {
        data = new float[] {x, y};
    }

    public float[] getData() {
        return data;
    }
}
