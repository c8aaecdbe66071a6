/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

public class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /** Null when the tracker already exists. */
    public Tracker initTracker(Type type) {
        if (type != ObjectTracker.getClassType() || objectTracker != null)
            return null;
        objectTracker = new ObjectTracker();
        return objectTracker;
    }

    public Tracker getTracker(Type type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    public boolean deinitTracker(Type type) {
        if (type != ObjectTracker.getClassType() || objectTracker == null)
            return false;
        objectTracker = null;
        return true;
    }
}
