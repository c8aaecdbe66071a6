/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** The kind of a tracker, as TrackerManager takes it. */
public class Type {
    Type() {
    }
}
