/*
 * Declares what an AR session's driver calls on its owner: six paired setup and teardown steps
 * that each return a boolean, then one report of the session's outcome and one for every camera
 * frame.
 */
package it.jaldator.puzzlelib.ar;

import com.qualcomm.vuforia.State;

/**
 * The steps of an AR session that GlViewHelper leaves to its owner: the tracker, the data set of
 * targets and tracking, each reporting success; and the session's reports.
 */
public interface TrackerLifecycle {
    boolean initTracker();

    boolean deinitTracker();

    boolean loadDataSet();

    boolean unloadDataSet();

    boolean startTracking();

    boolean stopTracking();

    /** On the UI thread once the session is up (null) or has failed (the error). */
    void onControllerInit(PuzzleLibException ex);

    /** For each camera frame, on the thread the SDK reports it on. */
    void onTrackingUpdate(State state);
}
