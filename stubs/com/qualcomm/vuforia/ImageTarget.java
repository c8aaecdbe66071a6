/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** A flat printed target, its size in the data set's units. */
public class ImageTarget extends Trackable {
    private final Vec2F size;

    ImageTarget(String name, float width, float height) {
        super(name);
        size = new Vec2F(width, height);
    }

    public Vec2F getSize() {
        return size;
    }
}
