/*
 * Stand-in for the AR SDK (com.qualcomm.vuforia), which no registry serves: a plain Java copy of
 * the members this project calls, with no camera and no tracking of its own.
 */
package com.qualcomm.vuforia;

/** Draws the camera image behind the app's own drawing and hands out each frame's state. */
public class Renderer {
    private static final Renderer INSTANCE = new Renderer();

    VideoBackgroundConfig config = new VideoBackgroundConfig();

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /** The state of the latest frame. */
    public State begin() {
        return TestHooks.currentState;
    }

    /** With no camera there is no image: the view keeps the colour it was cleared to. */
    public boolean drawVideoBackground() {
        return CameraDevice.getInstance().started;
    }

    /**
     * This does nothing here, unlike the SDK, where end() closes the frame that begin() opened.
     */
    public void end() {
    }

    public void setVideoBackgroundConfig(VideoBackgroundConfig config) {
        this.config = config;
    }

    public VideoBackgroundConfig getVideoBackgroundConfig() {
        return config;
    }
}
