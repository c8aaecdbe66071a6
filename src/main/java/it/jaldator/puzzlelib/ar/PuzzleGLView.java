/*
 * Hosts the GL surface for the puzzle renderer: touch input and data updates arrive on the UI
 * thread and are wrapped in Runnables passed to queueEvent, so the ImageTargetRenderer only sees
 * them on its render thread. onTouchEvent keeps a small state (touchMode, scaleFactor) that
 * decides whether a drag, a pinch or cancel calls are sent. configureSurface installs the context
 * factory and config chooser, which has to happen before setViewRenderer hands the renderer to
 * GLSurfaceView. Until setViewRenderer has run, the touch handler and every setter return early.
 */
package it.jaldator.puzzlelib.ar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import it.jaldator.puzzlelib.graphics.ArTexture;
import it.jaldator.puzzlelib.graphics.TextureSet;

// The GL view that forwards touch input and data updates to the renderer thread.
public class PuzzleGLView extends GLSurfaceView {
    /**
     * Fed every touch event; its ScaleListener multiplies scaleFactor while a pinch is in
     * progress.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Accumulated pinch scale since the last ACTION_POINTER_DOWN; e.g. steps of 1.1 then 1.2 give
     * 1.32.
     */
    private float scaleFactor = 1.f;

    public PuzzleGLView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Touches are consumed but dropped until setViewRenderer has stored a renderer.
        if(this.renderer == null) return true;

        final PointF touchPoint = new PointF(event.getX(), event.getY());
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger changed.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                touchMode = MODE_DRAG;
                break;

            // A second finger switches to zoom and restarts the scale at 1. Lifting any finger
            // goes idle, so a finger left on the screen only produces cancel calls until a fresh
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = MODE_ZOOM;
                scaleFactor = 1.f;
                break;

            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                touchMode = MODE_IDLE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = MODE_IDLE;
                break;

        }

        // Runs after the mode switch so that onScale can update scaleFactor for this event before
        // it is captured below.
        scaleDetector.onTouchEvent(event);

        // Copied into finals because the Runnables run later on the render thread, by which time
        // further touch events may have changed the fields.
        final float scale = this.scaleFactor;
        final float focusX = scaleDetector.getFocusX();
        final float focusY = scaleDetector.getFocusY();

        // In drag mode the renderer gets the action and touch position. In zoom mode it gets the
        // gesture focus and the accumulated scale. Otherwise both handlers receive ACTION_CANCEL,
        // which includes ACTION_UP and every move while idle.
        if(touchMode == MODE_DRAG)
            this.queueEvent(new Runnable() {
                public void run() {
                    // The MotionEvent may be recycled before this runs, so use the captured point
                    PointF p = new PointF(touchPoint.x, touchPoint.y);
                    renderer.onTouch(action, p);
                }
            });
        else if(touchMode == MODE_ZOOM)
            this.queueEvent(new Runnable() {
                public void run() {
                    PointF p = new PointF(focusX, focusY);
                    renderer.onPinch(action, p, scale);
                }
            });
        else
            this.queueEvent(new Runnable() {
                public void run() {
                    renderer.onTouch(MotionEvent.ACTION_CANCEL, touchPoint);
                    renderer.onPinch(MotionEvent.ACTION_CANCEL, touchPoint, scale);
                }
            });

        return true;
    }

    /**
     * Each setter below forwards its argument to the renderer through queueEvent, so renderer
     * state only changes on the render thread. With no renderer the call is ignored.
     */
    public void setBackgroundTargetTextureIndex(final int index) {
        if (renderer == null)
            return;

        // Call the renderer thread
        queueEvent(new Runnable()
        {
            public void run()
            {
                renderer.setSelectedIndex(index);
            }
        });
    }

    public void setDefaultBackgroundTextures(final Vector<ArTexture> textures) {
        if (renderer == null)
            return;

        // Call the renderer thread
        queueEvent(new Runnable()
        {
            public void run()
            {
                renderer.setDefaultTextures(textures);
            }
        });
    }

    /**
     * The TextureSet vector becomes the renderer's puzzle pieces.
     */
    public void setModels(final Vector<TextureSet> models) {
        if (renderer == null)
            return;

        // Call the renderer thread
        queueEvent(new Runnable()
        {
            public void run()
            {
                renderer.setPuzzlePieces(models);
            }
        });
    }

    public void setPuzzleBackgroundTextures(final Vector<ArTexture> textures) {
        if (renderer == null)
            return;

        // Call the renderer thread
        queueEvent(new Runnable()
        {
            public void run()
            {
                renderer.setPuzzleTextures(textures);
            }
        });
    }

    /**
     * Returning true makes the detector measure each step from the previous one. The product in
     * scaleFactor is therefore the total scale of the pinch.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            return true;
        }
    }

    /**
     * GLSurfaceView starts its render thread in setRenderer and allows only one call per view.
     * configureSurface must therefore run before this.
     */
    public void setViewRenderer(ImageTargetRenderer renderer) {
        this.renderer = renderer;
        setRenderer(renderer);
    }

    // Handles the renderer
    private ImageTargetRenderer renderer;

    // Handle touch events
    private static int MODE_IDLE = 0;
    private static int MODE_DRAG = 1;
    private static int MODE_ZOOM = 2;
    /**
     * Starts at MODE_IDLE (0) and is read and written only inside onTouchEvent, on the UI thread.
     */
    private int touchMode;

    // Check for any EGL error and log it
    private static void logEglError(String prompt, EGL10 egl) {
        int error;
        // eglGetError resets the error to EGL_SUCCESS once it has been read. The loop logs
        // whatever is pending and leaves the state clear for the next check.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
            Log.e("Vuforia_SampleGLView", String.format("%s: EGL error: 0x%x", prompt, error));
    }

    // Choose the surface configuration details
    public void configureSurface(boolean translucent, int depthSize, int stencilSize) {
        Log.i("Vuforia_SampleGLView", "Using OpenGL ES 2.0");
        Log.i("Vuforia_SampleGLView", "Using " + (translucent ? "translucent" : "opaque") + " GLView, depth buffer size: " + depthSize + ", stencil size: " + stencilSize);

        // Translucent surfaces need alpha, hence the TRANSLUCENT holder format and the 8/8/8/8
        // config. Opaque surfaces ask for exactly RGB565 with no alpha.
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextFactory(new ContextFactory());

        ConfigChooser chooser;

        if (translucent) {
            chooser = new ConfigChooser(8, 8, 8, 8, depthSize, stencilSize);
        }
        else {
            chooser = new ConfigChooser(5, 6, 5, 0, depthSize, stencilSize);
        }

        setEGLConfigChooser(chooser);
    }

    // Creates an OpenGL ES 2.0 context
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.i("Vuforia_SampleGLView", "Creating OpenGL ES 2.0 context");
            logEglError("Before eglCreateContext", egl);
            // Requests an ES 2 client version, with EGL_NONE ending the attribute list.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            logEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }

        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            redBits = r;
            greenBits = g;
            blueBits = b;
            alphaBits = a;
            depthBits = depth;
            stencilBits = stencil;
        }

        protected int redBits;
        protected int greenBits;
        protected int blueBits;
        protected int alphaBits;
        protected int depthBits;
        protected int stencilBits;

        /**
         * Scratch buffer reused by getConfigAttrib for every attribute query.
         */
        private int[] tempValue = new int[1];

        // Wrap a failure to find any EGL configs into IllegalArgumentException
        private EGLConfig findConfigs(EGL10 egl, EGLDisplay display, int[] attributes) {
            int[] num_config = new int[1];
            // The first pass uses a null array only to count matches. The second pass fills an
            // array of exactly that size.
            egl.eglChooseConfig(display, attributes, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs <= 0)
                throw new IllegalArgumentException("No matching EGL configs");

            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, attributes, configs, numConfigs, num_config);

            return selectBestConfig(egl, display, configs);
        }

        // EGL registers to find a surface fitting for OpenGL ES 2.0
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // This EGL config specification is used to specify 2.0 rendering.
            // We use a minimum size of 4 bits for red/green/blue, but will
            // perform actual matching in selectBestConfig() below.
            final int EGL_OPENGL_ES2_BIT = 0x0004;

            // These are only lower bounds plus ES 2 renderability; exact color sizes are enforced
            // in selectBestConfig.
            int[] EGL_ATTRIBUTES = {EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};

            return findConfigs(egl, display, EGL_ATTRIBUTES);
        }

        // Select the first config with enough depth/stencil bits and the exact color sizes
        public EGLConfig selectBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            for (EGLConfig config : configs) {
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= depthBits) && (s >= stencilBits)) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((r == redBits) && (g == greenBits) && (b == blueBits) && (a == alphaBits)) {
                        return config;
                    }
                }
            }
            return null;
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            // A failed query yields defaultValue, which is 0 in every call here, so it fails any
            // positive minimum and any nonzero exact size.
            if (egl.eglGetConfigAttrib(display, config, attribute, tempValue)) {
                return tempValue[0];
            }

            return defaultValue;
        }
    }

}
