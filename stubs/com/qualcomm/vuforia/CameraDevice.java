/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/**
 * The camera. This stand-in opens no camera: it keeps the state the calls set, reports one 640x480
 * video mode, and frames come only from TestHooks.
 */
public class CameraDevice {
    public static final class MODE {
        public static final int MODE_DEFAULT = -1;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private final VideoMode videoMode = new VideoMode(640, 480);
    private final CameraCalibration calibration = new CameraCalibration(640, 480, 600f);
    boolean initialized;
    boolean started;

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * The camera argument is ignored and nothing is opened, so this always succeeds, unlike
     * Vuforia, whose init fails when the camera cannot be opened.
     */
    public boolean init(int camera) {
        initialized = true;
        return true;
    }

    public boolean deinit() {
        started = false;
        initialized = false;
        return true;
    }

    public boolean selectVideoMode(int index) {
        return initialized;
    }

    /**
     * Every index gives the same 640x480 mode, whereas Vuforia reports the mode each index names.
     */
    public VideoMode getVideoMode(int index) {
        return videoMode;
    }

    public CameraCalibration getCameraCalibration() {
        return calibration;
    }

    public boolean start() {
        started = initialized;
        return started;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    public boolean setFocusMode(int focusMode) {
        return started;
    }
}
