/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class Tracker {
    boolean started;

    /**
     * This always succeeds here, unlike the SDK's trackers, whose start() can return false.
     */
    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }
}
