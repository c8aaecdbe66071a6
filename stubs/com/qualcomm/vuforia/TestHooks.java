/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/**
 * Not part of the SDK: calls for tests only, which nothing in the app makes. They hand the session
 * that a test has started (behind the refused licence) camera frames. None of them passes the
 * licence check.
 */
public final class TestHooks {
    static State currentState = new State();

    private TestHooks() {
    }

    /**
     * Hands the running session a frame in which the named target of the active data set is seen
     * at the pose given (three rows of four: rotation and translation, in camera space). Returns
     * false, handing an empty frame, when the camera or the tracker is not running or the active
     * data set has no such target.
     */
    public static boolean showTarget(String name, float[] pose) {
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        DataSet dataSet = tracker == null ? null : tracker.getActiveDataSet();
        if (dataSet != null && tracker.started && CameraDevice.getInstance().started) {
            for (int i = 0; i < dataSet.getNumTrackables(); i++) {
                Trackable trackable = dataSet.getTrackable(i);
                if (trackable.getName().equals(name)) {
                    Matrix34F matrix = new Matrix34F();
                    matrix.setData(pose);
                    deliver(new State(new TrackableResult(trackable, matrix)));
                    return true;
                }
            }
        }
        deliver(new State());
        return false;
    }

    /** Hands the running session a frame in which no target is seen. */
    public static void showNoTarget() {
        deliver(new State());
    }

    private static void deliver(State state) {
        currentState = state;
        Vuforia.UpdateCallbackInterface callback = Vuforia.callback;
        if (callback != null && CameraDevice.getInstance().started)
            callback.Vuforia_onUpdate(state);
    }

    /** Back to the start: no session. */
    public static void reset() {
        Vuforia.deinit();
        Vuforia.activity = null;
        CameraDevice.getInstance().deinit();
        Renderer.getInstance().config = new VideoBackgroundConfig();
        currentState = new State();
    }
}
