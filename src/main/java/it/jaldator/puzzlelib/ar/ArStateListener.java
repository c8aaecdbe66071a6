/*
 * Callbacks an AR fragment uses to report tracking start, tracking failure, and a target being
 * found or lost.
 */
package it.jaldator.puzzlelib.ar;

import android.support.v4.app.Fragment;

public interface ArStateListener {
    void onTrackingStarted(Fragment fragment);

	void onTargetFound(Fragment fragment);

	void onTrackingFailed(Fragment fragment);

	void onTargetLost(Fragment fragment);
}
