/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

import android.app.Activity;

/**
 * The SDK's entry point. Like any licence server, this one refuses every licence: init() reports
 * a missing key when the key is empty and an invalid key otherwise, whoever calls it.
 */
public class Vuforia {
    public static final int GL_20 = 1;

    public static final int INIT_ERROR = -1;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
    public static final int INIT_LICENSE_ERROR_INVALID_KEY = -5;

    /** Called by the SDK for each camera frame, with the tracking state of that frame. */
    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    static Activity activity;
    private static String licenseKey;
    static UpdateCallbackInterface callback;

    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
        Vuforia.activity = activity;
        Vuforia.licenseKey = licenseKey;
    }

    /** Returns the progress, 100 when done, or a negative error code. */
    public static int init() {
        if (activity == null)
            return INIT_ERROR;
        if (licenseKey == null || licenseKey.length() == 0)
            return INIT_LICENSE_ERROR_MISSING_KEY;
        // Any non-empty key is refused here, unlike the SDK, which accepts a valid key and then
        // reports progress up to 100.
        return INIT_LICENSE_ERROR_INVALID_KEY;
    }

    public static void deinit() {
        callback = null;
        TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
    }

    public static void registerCallback(UpdateCallbackInterface object) {
        callback = object;
    }

    public static boolean requiresAlpha() {
        return false;
    }

    /**
     * These four lifecycle calls do nothing here, unlike the SDK, which pauses and resumes its
     * camera and rendering and sets up its drawing for the GL surface.
     */
    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }
}
