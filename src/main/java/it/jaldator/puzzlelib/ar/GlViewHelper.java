/*
 * Runs the AR session's lifecycle around an owner that implements TrackerLifecycle. init starts
 * the SDK, the owner's tracker and its data set on a worker thread, then posts the outcome to the
 * UI thread: a PuzzleLibException, or null on success. The owner then calls startCamera, and from
 * then on each frame's State goes to onTrackingUpdate. pause and resume stop and restart the
 * camera around the SDK's own pause and resume, and stop tears everything down in reverse order.
 * The volatile stopped flag is the only state shared with the worker thread.
 */
package it.jaldator.puzzlelib.ar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.Matrix44F;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tool;
import com.qualcomm.vuforia.Vec2I;
import com.qualcomm.vuforia.VideoBackgroundConfig;
import com.qualcomm.vuforia.VideoMode;
import com.qualcomm.vuforia.Vuforia;

import it.jaldator.frozen.R;

/**
 * The AR session: starts the SDK, has the owner set up the tracker and its data set, runs the
 * camera and passes every frame's tracking state to the owner.
 */
public class GlViewHelper implements Vuforia.UpdateCallbackInterface {
    // Codes of the PuzzleLibExceptions thrown and reported here
    public static final int INITIALIZATION_FAILURE = 0;
    public static final int TRACKERS_INITIALIZATION_FAILURE = 1;
    public static final int LOADING_TRACKERS_FAILURE = 2;
    public static final int UNLOADING_TRACKERS_FAILURE = 3;
    public static final int TRACKERS_DEINITIALIZATION_FAILURE = 4;
    public static final int CAMERA_INITIALIZATION_FAILURE = 5;

    /**
     * Clipping distances passed to getProjectionGL; anything nearer than 1 unit or farther than
     * 1000 units from the camera is not drawn.
     */
    private static final float NEAR_PLANE = 1f;
    private static final float FAR_PLANE = 1000f;

    private final TrackerLifecycle lifecycle;
    private Activity activity;
    private Handler mainHandler;

    // Set by stop(), so an init still running reports to nobody.
    private volatile boolean stopped = false;
    // True from startCamera until stop(); resume() then starts the camera again.
    private boolean started = false;
    /**
     * True only between a successful startCamera and stopCamera, which lets both return early when
     * called twice.
     */
    private boolean cameraRunning = false;
    private int camera;

    private int screenWidth;
    private int screenHeight;
    /**
     * Null until the first successful startCamera; ImageTargetRenderer draws only the camera image
     * while it is null.
     */
    private Matrix44F projectionMatrix;

    public GlViewHelper(TrackerLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    /**
     * Starts the SDK, the tracker and the data set on a thread of their own, then reports on the
     * UI thread through onControllerInit. The licence key is the ar_licence_key setting.
     */
    public void init(Activity activity, int screenOrientation) {
        this.activity = activity;
        activity.setRequestedOrientation(screenOrientation);
        storeScreenDimensions();
        mainHandler = new Handler(Looper.getMainLooper());

        final String licenseKey = activity.getString(R.string.ar_licence_key);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PuzzleLibException result = initSession(licenseKey);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread when the post runs, so a stop() between the
                        // worker finishing and this post running suppresses the report.
                        if (!stopped)
                            lifecycle.onControllerInit(result);
                    }
                });
            }
        }, "ArSessionInit").start();
    }

    private PuzzleLibException initSession(String licenseKey) {
        Vuforia.setInitParameters(activity, Vuforia.GL_20, licenseKey);
        int progress;
        // The SDK's init advances a step per call and returns its progress, up to 100, or a
        // negative error code; the loop also ends once stop() sets stopped.
        do {
            progress = Vuforia.init();
        } while (!stopped && progress >= 0 && progress < 100);

        if (progress < 0)
            return new PuzzleLibException(INITIALIZATION_FAILURE, getInitErrorString(progress));
        // The tracker must exist before its data set can be loaded, and the first step that fails
        // ends the setup with its own code.
        if (!lifecycle.initTracker())
            return new PuzzleLibException(TRACKERS_INITIALIZATION_FAILURE, "Failed to initialize the tracker");
        if (!lifecycle.loadDataSet())
            return new PuzzleLibException(LOADING_TRACKERS_FAILURE, "Failed to load the data set");

        // Registered only after every step succeeded, so frame updates never reach an owner whose
        // tracker or data set failed.
        Vuforia.registerCallback(this);
        return null;
    }

    private static String getInitErrorString(int code) {
        if (code == Vuforia.INIT_LICENSE_ERROR_MISSING_KEY)
            return "AR initialization failed: the licence key is missing";
        if (code == Vuforia.INIT_LICENSE_ERROR_INVALID_KEY)
            return "AR initialization failed: the licence key is not valid";
        return "AR initialization failed (" + code + ")";
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        lifecycle.onTrackingUpdate(state);
    }

    /** Starts the camera, fits the camera image to the screen and starts tracking. */
    public void startCamera(int camera) throws PuzzleLibException {
        if (cameraRunning)
            return;
        this.camera = camera;

        if (!CameraDevice.getInstance().init(camera))
            throw new PuzzleLibException(CAMERA_INITIALIZATION_FAILURE, "Unable to open camera device: " + camera);
        if (!CameraDevice.getInstance().selectVideoMode(CameraDevice.MODE.MODE_DEFAULT))
            throw new PuzzleLibException(CAMERA_INITIALIZATION_FAILURE, "Unable to set video mode");

        configureVideoBackground();

        if (!CameraDevice.getInstance().start())
            throw new PuzzleLibException(CAMERA_INITIALIZATION_FAILURE, "Unable to start camera device: " + camera);

        // The calibration is read once the camera has started, and the matrix is replaced on every
        // start because it depends on the camera opened.
        projectionMatrix = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(), NEAR_PLANE, FAR_PLANE);

        lifecycle.startTracking();
        started = true;
        cameraRunning = true;
    }

    private void stopCamera() {
        if (!cameraRunning)
            return;
        lifecycle.stopTracking();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
        cameraRunning = false;
    }

    public void pause() throws PuzzleLibException {
        // started is left true, so the next resume reopens the same camera.
        stopCamera();
        Vuforia.onPause();
    }

    public void resume() throws PuzzleLibException {
        // The SDK resumes before the camera is reopened; after stop(), started is false and only
        // the SDK resumes.
        Vuforia.onResume();
        if (started)
            startCamera(camera);
    }

    /** Ends the session: the camera, the data set, the tracker and the SDK. */
    public void stop() throws PuzzleLibException {
        // Set first, so an init still in progress leaves its loop and its report is dropped.
        stopped = true;
        stopCamera();
        started = false;

        // Both steps run even if the first fails, and the SDK is deinitialized regardless; the
        // failures are thrown only afterwards, the data set's first.
        boolean unloaded = lifecycle.unloadDataSet();
        boolean deinitialized = lifecycle.deinitTracker();
        Vuforia.deinit();

        if (!unloaded)
            throw new PuzzleLibException(UNLOADING_TRACKERS_FAILURE, "Failed to unload the data set");
        if (!deinitialized)
            throw new PuzzleLibException(TRACKERS_DEINITIALIZATION_FAILURE, "Failed to deinitialize the tracker");
    }

    /** After a rotation or a change of screen size. */
    public void updateConfiguration() {
        storeScreenDimensions();
        // With no camera running there is no video mode yet; startCamera configures the background
        // when it runs.
        if (cameraRunning)
            configureVideoBackground();
    }

    // Called by the renderer on the GL thread
    public void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    public void onSurfaceChanged(int width, int height) {
        Vuforia.onSurfaceChanged(width, height);
    }

    public Matrix44F getProjectionMatrix() {
        return projectionMatrix;
    }

    private void storeScreenDimensions() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /** The camera image keeps its aspect ratio and covers the whole screen, centred on it. */
    private void configureVideoBackground() {
        VideoMode videoMode = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);

        // The image is fitted to the screen width first, then to the height if that leaves a gap.
        // A 640 x 480 video on a 1920 x 1080 screen gives a height of 1440, which is enough, so
        // 1920 x 1440. On a 1080 x 1920 screen the height of 810 falls short, so the size becomes
        // 2560 x 1920.
        int width = screenWidth;
        int height = (int) (videoMode.getHeight() * (screenWidth / (float) videoMode.getWidth()));
        if (height < screenHeight) {
            width = (int) (screenHeight * (videoMode.getWidth() / (float) videoMode.getHeight()));
            height = screenHeight;
        }

        VideoBackgroundConfig config = new VideoBackgroundConfig();
        config.setPosition(new Vec2I(0, 0));
        config.setSize(new Vec2I(width, height));
        Renderer.getInstance().setVideoBackgroundConfig(config);

        Log.i("GlViewHelper", "Video background " + width + "x" + height + " for screen " + screenWidth + "x" + screenHeight);
    }
}
