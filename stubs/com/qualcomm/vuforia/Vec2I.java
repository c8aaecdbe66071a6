/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class Vec2I {
    private final int[] data;

    public Vec2I(int x, int y) {
        data = new int[] {x, y};
    }

    public int[] getData() {
        return data;
    }
}
