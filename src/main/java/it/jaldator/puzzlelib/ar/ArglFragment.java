/*
 * Hosts image-target tracking in a fragment, with a GL camera view and a loading overlay placed
 * inside a layout sized to the game area. onActivityCreated() creates the callback handler, the
 * accelerometer hookup, the overlay and a GlViewHelper that is given this fragment; the
 * tracker-lifecycle methods here init the tracker, load the Puzzle.xml data set, start and stop
 * tracking. Once onControllerInit() reports success, it builds the renderer, attaches the GL view
 * and starts the camera. Texture and model lists are rebuilt on every onResume() and dropped on
 * every onPause(). Tracking updates become ArStateListener events, always posted through the
 * handler.
 */
package it.jaldator.puzzlelib.ar;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.ObjectTracker;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Trackable;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.screens.BaseImageFragment;
import it.jaldator.puzzlelib.graphics.ArTexture;
import it.jaldator.puzzlelib.graphics.TextureSet;
import it.jaldator.puzzlelib.graphics.VisibilityHandler;
import it.jaldator.puzzlelib.store.PuzzleConfig;

import java.util.Vector;

public class ArglFragment extends BaseImageFragment implements TrackerLifecycle, SensorEventListener {
	/**
	 * Optional receiver of tracking events; each posted callback checks it for null when it runs,
	 * so it can be set or cleared at any time.
	 */
	private ArStateListener listener;

	private Vector<ArTexture> defaultTextures;
	private Vector<ArTexture> puzzleTextures;
	private Vector<TextureSet> models;
	private RelativeLayout cameraLayout;
	private RelativeLayout loadingLayout;

    /**
     * Created once in onActivityCreated(); onPause(), onResume() and onConfigurationChanged() use
     * it without a null check, so they depend on that having run first.
     */
    GlViewHelper controller;
    VisibilityHandler loadingHandler;

    private PuzzleGLView glView;
    private ImageTargetRenderer renderer;

    private DataSet dataSet;
    /**
     * Latch so onTargetFound fires once per tracking session; only stopTracking() clears it.
     */
    private boolean targetDetected = false;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Last display rotation seen, compared against in onSensorChanged() to detect a real change.
     */
    private int displayRotation = 0;

    private boolean targetVisible = false;
    private Handler handler;

    // True when the device model name starts with "droid"
    boolean isDroidDevice = false;

    /**
     * Acts only on a change of state, and only the visible-to-hidden change notifies the listener;
     * the found event comes from onTrackingUpdate(). Example: calls with true, true, false give
     * one onTargetLost.
     */
    private void setTargetVisible(boolean isVisible) {
    	if (isVisible == targetVisible)
    		return;

    	targetVisible = isVisible;

    	if (targetVisible)
    		return;

		// Posted so the listener runs on the thread that created handler in onActivityCreated(), not on the
		// caller's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onTargetLost(ArglFragment.this);
			}
		});

    }

	/**
	 * Without cameraLayout, a GL view is still created but gets no renderer. Otherwise the
	 * renderer takes the layout's current width and height and the current texture and model
	 * vectors, which are the same objects onPause() later empties.
	 */
	private void initRenderer() {
		boolean requiresAlpha = Vuforia.requiresAlpha();
        glView = new PuzzleGLView(getActivity());

    	glView.configureSurface(requiresAlpha, 16, 0);
		
		if (cameraLayout == null)
			return;

        renderer = new ImageTargetRenderer(this, controller, cameraLayout.getWidth(), cameraLayout.getHeight());

        renderer.setDefaultTextures(defaultTextures);
        renderer.setPuzzleTextures(puzzleTextures);
        renderer.setPuzzlePieces(models);

        glView.setViewRenderer(renderer);
        
	}

    private void addDefaultTextures() {
    	// Reloaded on every onResume() because onPause() discards these lists.
    	defaultTextures.add(new ArTexture(getActivity(),"Data/Textures/Target1.png"));
    	defaultTextures.add(new ArTexture(getActivity(),"Data/Textures/Target2.png"));
    	defaultTextures.add(new ArTexture(getActivity(),"Data/Textures/Target3.png"));
    	defaultTextures.add(new ArTexture(getActivity(),"Data/Textures/Target4.png"));
    }

    private void addPuzzleTextures() {
    	puzzleTextures.add(new ArTexture(getActivity(),"Data/Textures/TargetPuzzle1.png"));
    	puzzleTextures.add(new ArTexture(getActivity(),"Data/Textures/TargetPuzzle2.png"));
    	puzzleTextures.add(new ArTexture(getActivity(),"Data/Textures/TargetPuzzle3.png"));
    	puzzleTextures.add(new ArTexture(getActivity(),"Data/Textures/TargetPuzzle4.png"));
    }

	/**
	 * Requires cameraLayout, which onCreateView() creates. The overlay starts black and fills the
	 * camera layout; onControllerInit() later brings it to the front and makes its background
	 * transparent.
	 */
	private void addLoadingOverlay() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		loadingLayout = (RelativeLayout) inflater.inflate(R.layout.camera_overlay, null, false);
		
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setBackgroundColor(Color.BLACK);
		
		loadingHandler.targetView = loadingLayout.findViewById(R.id.loading_indicator);
		loadingHandler.sendEmptyMessage(1);
		
		cameraLayout.addView(loadingLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onDestroy() {
		Log.d("ARGLFragment", "onDestroy");
		super.onDestroy();

    	try {
    		if (controller != null)
    			controller.stop();
    	} catch (PuzzleLibException ex) {
    		Log.e("ARGLFragment", ex.getMessageText());
    	}

		if (defaultTextures != null) {
			defaultTextures.clear();
			defaultTextures = null;
		}

		if (puzzleTextures != null) {
			puzzleTextures.clear();
			puzzleTextures = null;
		}

		if (models != null) {
			models.clear();
			models = null;
		}

		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		loadingLayout = null;

		if (cameraLayout != null)
			cameraLayout.removeAllViews();
		cameraLayout = null;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (sensorManager != null)
			sensorManager.unregisterListener(this);
			
	    if (glView != null) {
	        glView.setVisibility(View.INVISIBLE);
	        glView.onPause();
	    }

	    try {
	        controller.pause();
	    } catch (PuzzleLibException ex) {
	        Log.e("ARGLFragment", ex.getMessageText());
	    }

		// Released on every pause. The vectors are emptied in place, so any other holder of them
		// sees an empty list. onResume() builds fresh ones.
		if (defaultTextures != null) {
			defaultTextures.clear();
			defaultTextures = null;
		}

		if (puzzleTextures != null) {
			puzzleTextures.clear();
			puzzleTextures = null;
		}

		if (models != null) {
			models.clear();
			models = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        try {
            controller.resume();
        } catch (PuzzleLibException ex) {
            Log.e("ARGLFragment", ex.getMessageText());
        }

        if (glView != null) {
            glView.setVisibility(View.VISIBLE);
            glView.onResume();
        }


        // Recreated here because onPause() nulled them. glView receives the new lists below.
        defaultTextures = new Vector<ArTexture>();
        addDefaultTextures();

        puzzleTextures = new Vector<ArTexture>();
        addPuzzleTextures();

        models = new Vector<TextureSet>();
		// Fills models with the target puzzles from the puzzle configuration.
		PuzzleConfig.addTargetPuzzles(models,getActivity());

        if (glView != null) {
            glView.setDefaultBackgroundTextures(defaultTextures);
            glView.setPuzzleBackgroundTextures(puzzleTextures);
            glView.setModels(models);
        }

	}

    @Override
    public void onActivityCreated(Bundle instanceState) {
		super.onActivityCreated(instanceState);

		// Listener callbacks posted through this handler run on the looper of the thread that
		// calls onActivityCreated().
		handler = new Handler();

		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // These null checks keep the overlay and the controller from being created twice when onActivityCreated()
        // runs again.
        if (loadingHandler == null) {
			loadingHandler = new VisibilityHandler(getActivity()); 
			addLoadingOverlay();
		}

    	if (controller == null) {
    		controller = new GlViewHelper(this);
    		controller.init(getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    	}

		// Lower-casing first means a model such as "DROID X" also matches.
		isDroidDevice = Build.MODEL.toLowerCase().startsWith("droid");
    }
    
	@Override
	public boolean unloadDataSet() {
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(
				ObjectTracker.getClassType());

		if (objectTracker == null)
			return false;

		boolean result = true;

		if (dataSet != null && dataSet.isActive()) {
			if (objectTracker.getActiveDataSet().equals(dataSet)
				&& !objectTracker.deactivateDataSet(dataSet)) {
				result = false;
			} else if (!objectTracker.destroyDataSet(dataSet)) {
				result = false;
			}
			
			dataSet = null;
		}
		
		return result;
	}

	@Override
	public boolean deinitTracker() {
		TrackerManager tManager = TrackerManager.getInstance();
		tManager.deinitTracker(ObjectTracker.getClassType());
		
		return true;
	}

	@Override
	public boolean initTracker() {
		boolean result = true;
		
		TrackerManager tManager = TrackerManager.getInstance();
		Tracker tracker = tManager.initTracker(ObjectTracker.getClassType());
		
		if (tracker == null) {
	        Log.e(	"ARGLFragment",
	        		"Tracker not initialized. Tracker already initialized or the "
	                    	+ "camera is already started");
	        
            result = false;
        } else {
            Log.i("ARGLFragment", "Tracker successfully initialized");
        }
		
		return result;
	}

	@Override
	public boolean stopTracking() {
		targetDetected = false;
		
		Tracker objectTracker = TrackerManager.getInstance().getTracker(
				ObjectTracker.getClassType());

		if (objectTracker != null) {
			objectTracker.stop();
		}

		return true;
	}

	@Override
	public boolean loadDataSet() {
		// Get the object tracker:
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(
				ObjectTracker.getClassType());

		if (objectTracker == null)
			return false;

		if (dataSet == null)
			dataSet = objectTracker.createDataSet();

		if (dataSet == null)
			return false;

		if (!dataSet.load("Data/Puzzle.xml", DataSet.STORAGE_TYPE.STORAGE_APPRESOURCE))
			return false;

		if (!objectTracker.activateDataSet(dataSet))
			return false;

		int numTrackables = dataSet.getNumTrackables();
		for (int count = 0; count < numTrackables; count++) {
			Trackable trackable = dataSet.getTrackable(count);
			trackable.setUserData("Current Dataset : " + trackable.getName());
			Log.d("ARGLFragment",
					"UserData:Set the following user data "
							+ trackable.getUserData());
		}

		return true;
	}

	@Override
	public boolean startTracking() {
		Tracker objectTracker = TrackerManager.getInstance().getTracker(
				ObjectTracker.getClassType());

		if (objectTracker != null) {
			objectTracker.start();
		}
		
		return true;
	}

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        controller.updateConfiguration();
    }

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (getActivity() == null)
			return;

		if (controller == null) {
			return;
		}

		final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

		if (displayRotation == rotation) {
			return;
		}

		displayRotation = rotation;

		controller.updateConfiguration();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	protected void showContent() {
		
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

		cameraLayout = new RelativeLayout(getActivity());
        cameraLayout.setKeepScreenOn(true);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        		puzzleActivity.getGameWidth(),
        		puzzleActivity.getGameHeight());
        
        relativeParams.leftMargin = puzzleActivity.getGamePaddingLeft();
        rootLayout.addView(cameraLayout, relativeParams);

		if (glView != null && cameraLayout != null) {
			cameraLayout.addView(glView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT
					));
		}

        return view;
    }

	@Override
	public void onControllerInit(PuzzleLibException ex) {

		if (ex == null) {
			initRenderer();
			if (renderer != null)
				renderer.ready = true;

			if (cameraLayout != null && glView != null) {
				cameraLayout.addView(
						glView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
				);
			}

			if (loadingLayout != null) {
				// The GL view was just added on top, so the overlay is raised above it and made
				// transparent to show the camera.
				loadingLayout.bringToFront();
				loadingLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			try {
				// A failure to start the camera is only logged; onTrackingStarted is still posted.
				controller.startCamera(0);
			} catch (PuzzleLibException pex) {
				Log.e("ARGLFragment", pex.getMessageText());
			}

			if (!CameraDevice.getInstance().setFocusMode(
					CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
				Log.e("ARGLFragment", "Unable to enable continuous autofocus");
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onTrackingStarted(ArglFragment.this);
				}
			});

		} else {
			Log.e("ARGLFragment", ex.getMessageText());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onTrackingFailed(ArglFragment.this);
				}
			});
		}

	}

	/**
	 * Ignored until onControllerInit() has created the GL view.
	 */
	public void setBackgroundTextureIndex(int idx) {
        if (glView == null)
			return;

        glView.setBackgroundTargetTextureIndex(idx);
	}

    @Override
    public void onTrackingUpdate(State state) {
        if (state.getNumTrackableResults() > 0) {
            setTargetVisible(true);

            if (!targetDetected) {
                targetDetected = true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onTargetFound(ArglFragment.this);
                    }
                });
            }

        } else {
            setTargetVisible(false);
        }

    }

	/**
	 * Takes effect for callbacks already posted but not yet run, since each reads the field when
	 * it runs.
	 */
	public void setListener(ArStateListener listener) {
		this.listener = listener;
	}
}
