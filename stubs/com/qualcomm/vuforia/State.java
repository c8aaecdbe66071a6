/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

/** The tracking state of one camera frame. */
public class State {
    private final List<TrackableResult> results = new ArrayList<TrackableResult>();

    State() {
    }

    State(TrackableResult result) {
        results.add(result);
    }

    public int getNumTrackableResults() {
        return results.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return results.get(index);
    }
}
