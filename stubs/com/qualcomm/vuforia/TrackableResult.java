/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** One target seen in a frame, with its pose relative to the camera. */
public class TrackableResult {
    private final Trackable trackable;
    private final Matrix34F pose;

    TrackableResult(Trackable trackable, Matrix34F pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Matrix34F getPose() {
        return pose;
    }
}
