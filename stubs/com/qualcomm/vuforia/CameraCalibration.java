/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** The camera's image size and focal length in pixels; its principal point is the image centre. */
public class CameraCalibration {
    /**
     * Fields only, with no getters; Vuforia's class offers getSize and getFocalLength.
     */
    final float width;
    final float height;
    final float focalLength;

    CameraCalibration(float width, float height, float focalLength) {
        this.width = width;
        this.height = height;
        this.focalLength = focalLength;
    }
}
