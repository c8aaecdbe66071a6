/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** Where the camera image is drawn: its offset from the centre of the view and its size. */
public class VideoBackgroundConfig {
    private Vec2I position = new Vec2I(0, 0);
    private Vec2I size = new Vec2I(0, 0);

    public void setPosition(Vec2I position) {
        this.position = position;
    }

    public Vec2I getPosition() {
        return position;
    }

    public void setSize(Vec2I size) {
        this.size = size;
    }

    public Vec2I getSize() {
        return size;
    }
}
