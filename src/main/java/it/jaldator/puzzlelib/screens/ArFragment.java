/*
 * Runs the AR screen. showContent opens ArAlertFragment, and its OK result reaches
 * onActivityResult, which calls switchToArView to show the tutorial text and add an ArglFragment
 * child once. The child reports tracking through the ArStateListener methods. Tracking start arms
 * hideRunnable on handler for 7000 ms, which shows the error overlay and camera button unless a
 * found target cancels it first. A found target swaps the intro views for the AR bar. ARBarView
 * callbacks choose particle effects for the shared emitters list, pass background texture indices
 * to the child, and move to other screens.
 */
package it.jaldator.puzzlelib.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.plattysoft.leonids.ParticleSystem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.ar.ArStateListener;
import it.jaldator.puzzlelib.ar.ArglFragment;
import it.jaldator.puzzlelib.store.PuzzleConfig;
import it.jaldator.puzzlelib.view.ARBarView;

import java.util.ArrayList;
import java.util.List;

public class ArFragment extends BackButtonFragment implements ArStateListener, ArBarListener {
  /**
   * Request code given to the alert as its target; onActivityResult acts only on this code.
   */
  private static final int REQUEST_CODE_AR_ALERT = 22;
  /**
   * Set once the ArglFragment child has been added. onDestroyView leaves it alone, so a recreated
   * view skips the intro and shows the bar at once.
   */
  private boolean arShown = false;
  private ARBarView arBar;
  private ImageView cameraButton;

  /**
   * Particle systems of the current effect. Null until effect 1 or 2 is first chosen, and null
   * again after onDestroyView.
   */
  private List<ParticleSystem> emitters;
  private LinearLayout errorLayout;
  private LinearLayout backButtonLayout;
  private LinearLayout tutorialTextLayout;
  private ImageView errorBg;
  private RelativeLayout barLayout;
  private View emitterParentView;
  private ImageView barViewBg;
  /**
   * Created in onActivityCreated. Each use checks it for null, so posting is skipped before then.
   */
  private Handler handler;
  /**
   * Error reveal. Runs 7000 ms after onTrackingStarted, or after the error overlay fades out in
   * switchToArView, unless onTargetFound removes it first. Fades in the camera button and the
   * error overlay, and fades out the tutorial text if it is showing.
   */
  private Runnable hideRunnable = new Runnable() {
    @Override
    public void run() {
      // Bails out when getActivity() gives null, since the sound and resources below go through it.
      if (getActivity() == null)
        return;
      SoundManager.getInstance(getActivity()).playAlertSound();
      Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setInterpolator(new LinearInterpolator());
      fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      cameraButton.setVisibility(View.VISIBLE);
      cameraButton.startAnimation(fadeIn);

      fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setInterpolator(new LinearInterpolator());
      fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      errorLayout.setVisibility(View.VISIBLE);
      errorLayout.startAnimation(fadeIn);

      if (tutorialTextLayout.getVisibility() == View.VISIBLE) {

        fadeIn = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        tutorialTextLayout.setVisibility(View.INVISIBLE);
        tutorialTextLayout.startAnimation(fadeIn);
      }
    }
  };
  /**
   * Last texture index from onArBarDeselectedAt, or -1 for none or 0. Kept across view recreation
   * and reapplied to the new bar in onCreateView.
   */
  private int barBackgroundIndex = -1;
  /**
   * -1 until the first effect is built, then fixed for the fragment's life, since onDestroyView
   * does not reset it.
   */
  private float emitterScale = -1;

  /**
   * Called for the alert's result. Hides the camera button and error overlay and shows the
   * tutorial text. If the error overlay was visible, the method only fades it and rearms
   * hideRunnable for another 7000 ms when the fade ends. The AR child is added only when the
   * overlay was not visible.
   */
  private void switchToArView() {
    if (cameraButton != null && cameraButton.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      // Visibility is set before each fade starts, so later visibility checks see the final state
      // at once.
      cameraButton.setVisibility(View.INVISIBLE);
      cameraButton.startAnimation(fadeOut);
    }
    if (tutorialTextLayout != null && tutorialTextLayout.getVisibility() != View.VISIBLE) {
      Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setInterpolator(new LinearInterpolator());
      fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      tutorialTextLayout.setVisibility(View.VISIBLE);
      tutorialTextLayout.startAnimation(fadeIn);
    }
    if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      errorLayout.setVisibility(View.INVISIBLE);
      fadeOut.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          if (handler == null) return;
          if (hideRunnable == null) return;
          handler.removeCallbacks(hideRunnable);
          handler.postDelayed(hideRunnable, 7000);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
      });
      errorLayout.startAnimation(fadeOut);
    } else {
      // Stops a second ArglFragment from being added when the alert is confirmed again through the
      // camera button.
      if (arShown) return;
      arShown = true;
      ArglFragment arFragment = new ArglFragment();
      arFragment.setListener(this);
      FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      // ar_layout is where onArBarDeselectedAt looks the child up by id.
      fragmentTransaction.add(R.id.ar_layout, arFragment);
      fragmentTransaction.commit();
    }
  }

  /**
   * Uses the activity's fragment manager with this fragment as target, so the alert's OK comes
   * back to onActivityResult here. BaseDialogFragment.show skips the call while a fragment tagged
   * ArAlertDialog already exists.
   */
  private void showArAlertDialog() {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    ArAlertFragment newFragment = new ArAlertFragment();
    newFragment.setTargetFragment(this, REQUEST_CODE_AR_ALERT);
    newFragment.show(fm, "ArAlertDialog");
  }

  @Override
  public void onDestroyView() {
    Picasso.with(getActivity()).cancelTag(getActivity());
    super.onDestroyView();
    // Only view references are nulled; arShown, barBackgroundIndex and emitterScale carry over to
    // the next onCreateView.
    backgroundView = null;
    cameraButton = null;
    arBar = null;
    barViewBg = null;
    barLayout = null;
    // Emitters get cancel() before the list is dropped. The pending hideRunnable is removed so it
    // cannot run against the nulled views.
    if (emitters != null)
      for (int i = 0; i < emitters.size(); i++) {
        ParticleSystem emitter = emitters.get(i);
        emitter.cancel();
      }
    emitters = null;
    errorLayout = null;
    backButtonLayout = null;
    errorBg = null;
    tutorialTextLayout = null;
    if (handler != null && hideRunnable != null)
      handler.removeCallbacks(hideRunnable);
  }

  @Override
  protected void showContent() {
    // super reveals the back button. The root, hidden in onCreateView when AR had not started, is
    // shown, and the alert opens straight after.
    super.showContent();
    if (rootLayout != null)
      rootLayout.setVisibility(View.VISIBLE);

    showArAlertDialog();
  }

  @Override
  public void onClick(View v) {
    // The camera button appears only through hideRunnable. Reopening the alert lets OK run
    // switchToArView again, which fades the error and restarts the 7000 ms wait.
    if (v == cameraButton) {
      SoundManager.getInstance(getActivity()).playClickSound();
      showArAlertDialog();
    } else
      super.onClick(v);
  }

  @Override
  protected void onBackButtonClicked() {
    if (puzzleActivity == null)
      return;
    puzzleActivity.showScreen(MainActivity.Screen.Home, true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The local rootLayout shadows the field. Inflation goes into the field when the superclass
    // set it, otherwise into the view super returned, and that returned view is what this method
    // hands back.
    RelativeLayout rootLayout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);

    // With attachToRoot true, inflate returns the parent, so the lookups below search the whole
    // root.
    View view = inflater.inflate(R.layout.ar_intro_fragment, this.rootLayout == null ? rootLayout : this.rootLayout, true);

    backgroundView = (ImageView) view.findViewById(R.id.background);
    backButtonLayout = (LinearLayout) view.findViewById(R.id.back_button_layout);
    tutorialTextLayout = (LinearLayout) view.findViewById(R.id.tutorial_text_layout);
    // Tutorial text, back button and camera button start hidden; switchToArView, showContent and
    // hideRunnable reveal them.
    tutorialTextLayout.setVisibility(View.INVISIBLE);
    backButton = (ImageView) view.findViewById(R.id.back_button);
    backButton.setVisibility(View.INVISIBLE);
    errorLayout = (LinearLayout) view.findViewById(R.id.error_layout);
    cameraButton = (ImageView) view.findViewById(R.id.camera_button);
    cameraButton.setVisibility(View.INVISIBLE);
    cameraButton.setOnClickListener(this);
    arBar = (ARBarView) view.findViewById(R.id.arbar_layout);
    // Reapplies the texture index chosen before the view was recreated.
    if (barBackgroundIndex != -1)
      arBar.setBackgroundIndex(barBackgroundIndex);

    arBar.setVisibility(View.GONE);
    arBar.setDelegate(this);
    barViewBg = (ImageView) view.findViewById(R.id.barViewBg);
    barLayout = (RelativeLayout) view.findViewById(R.id.barView);

    emitterParentView = view.findViewById(R.id.emitterParentView);

    errorBg = (ImageView) view.findViewById(R.id.error_bg);

    // Once AR has started, a recreated view goes straight to the bar. Otherwise the root stays
    // hidden until showContent while the intro and error backgrounds load.
    if (arShown) {
      arBar.setVisibility(View.VISIBLE);
    } else {
      this.rootLayout.setVisibility(View.INVISIBLE);

      loadDefaultImage(R.drawable.bg_ar);

      RequestCreator request = Picasso.with(getActivity()).load(R.drawable.bg_blu);
      // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory, and it
      // has no alpha.
      request.config(Bitmap.Config.RGB_565);
      request.noFade();
      request.into(errorBg);
    }

    return rootLayout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Handler() binds to the calling thread's looper, here the main thread, so hideRunnable runs
    // where it can touch views.
    handler = new Handler();

    // With left padding, the bar is sized to the full screen and shifted right by that padding.
    if (puzzleActivity.getGamePaddingLeft() > 0) {
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(puzzleActivity.getScreenWidth(), puzzleActivity.getScreenHeight());
      layoutParams.leftMargin = puzzleActivity.getGamePaddingLeft();
      arBar.setLayoutParams(layoutParams);
    }

    // Bar column width is 8.178% of screen width, truncated by intValue: 1280 px gives 104.68, so
    // 104.
    Float size = puzzleActivity.getScreenWidth() * 0.08178f;
    int w = size.intValue();

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
    barViewBg.setLayoutParams(params);

    params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
    barLayout.setLayoutParams(params);

    // Back button area is 6.9% of screen width, offset by the side margin: 1280 px gives 88.32, so
    // 88.
    size = puzzleActivity.getScreenWidth() * 0.069f;
    w = size.intValue();
    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
    relParams.leftMargin = puzzleActivity.getSideMargin();
    backButtonLayout.setLayoutParams(relParams);
  }

  @Override
  public void onTrackingFailed(Fragment fragment) {

  }

  @Override
  public void onTargetLost(Fragment fragment) {
    // Emitters get cancel() but stay in the list, unlike effect 0, which also clears it.
    arBar.hideBars();
    if (emitters != null)
      for (int i = 0; i < emitters.size(); i++) {
        ParticleSystem emitter = emitters.get(i);
        emitter.cancel();
      }
  }

  @Override
  public void onTargetFound(Fragment fragment) {
    // A found target cancels the pending error reveal, so the overlay shows only if no target is
    // found within 7000 ms.
    if (handler != null && hideRunnable != null)
      handler.removeCallbacks(hideRunnable);

    // The intro background and back button fade out and are removed from rootLayout when the fade
    // ends. Setting them INVISIBLE first keeps repeated calls from animating them again.
    if (backgroundView != null && backgroundView.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      fadeOut.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          backgroundView.clearAnimation();
          rootLayout.removeView(backgroundView);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      backgroundView.setVisibility(View.INVISIBLE);
      backgroundView.startAnimation(fadeOut);
    }
    if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      fadeOut.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          backButton.clearAnimation();
          rootLayout.removeView(backButton);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      backButton.setVisibility(View.INVISIBLE);
      backButton.startAnimation(fadeOut);
    }
    if (cameraButton != null && cameraButton.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      cameraButton.setVisibility(View.INVISIBLE);
      cameraButton.startAnimation(fadeOut);
    }
    // The AR bar fades in while the camera button, error overlay and tutorial text fade out.
    if (arBar != null && arBar.getVisibility() != View.VISIBLE) {
      Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setInterpolator(new LinearInterpolator());
      fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      arBar.setVisibility(View.VISIBLE);
      arBar.startAnimation(fadeIn);
    }
    if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      errorLayout.setVisibility(View.INVISIBLE);
      errorLayout.startAnimation(fadeOut);
    }
    if (tutorialTextLayout != null && tutorialTextLayout.getVisibility() == View.VISIBLE) {
      Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new LinearInterpolator());
      fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      tutorialTextLayout.setVisibility(View.INVISIBLE);
      tutorialTextLayout.startAnimation(fadeOut);
    }
  }

  @Override
  public void onTrackingStarted(Fragment fragment) {
    // Removing before posting keeps at most one run pending: two starts 3 s apart give one run 7 s
    // after the second.
    if (handler == null) return;
    if (hideRunnable == null) return;
    handler.removeCallbacks(hideRunnable);
    handler.postDelayed(hideRunnable, 7000);
  }

  @Override
  public void onArBarSelectedAt(ARBarView arBarView, int value) {
    // 0 clears the effect, 1 builds the slow one and 2 the fast one; any other value is ignored.
    if (value < 0 || value > 2)
      return;

    if (value == 0) {
      if (emitters != null) {
        for (int i = 0; i < emitters.size(); i++) {
          ParticleSystem emitter = emitters.get(i);
          emitter.cancel();
        }
        emitters.clear();
      }
      return;
    }

    // Existing emitters are stopped with stopEmitting() before being replaced.
    if (emitters != null) {
      for (int i = 0; i < emitters.size(); i++) {
        ParticleSystem emitter = emitters.get(i);
        emitter.stopEmitting();
      }
      emitters.clear();
    }
    int emitterResId;
    // The scale fits emitter1 to a tenth of the parent width, dividing the width as an integer
    // first and capping the result at 1. A 1005 px parent gives 100, so a 200 px drawable gets
    // 0.5, while a 40 px drawable gets 2.5, capped to 1.
    if (emitterScale == -1) {
      String pictureName = String.format("drawable/emitter%d", 1);
      emitterResId = getResources().getIdentifier(pictureName, null, getActivity().getPackageName());

      Drawable drawable = getActivity().getResources().getDrawable(emitterResId);

      emitterScale = ((emitterParentView.getWidth() / 10) * 1.0f) / (drawable.getIntrinsicWidth() * 1.0f);
      if (emitterScale > 1)
        emitterScale = 1;
    }

    if (emitters == null)
      emitters = new ArrayList<ParticleSystem>();
    emitters.clear();
    // Builds one particle system per drawable emitter1 to emitterN, with N from
    // R.integer.emitterCount; all share the scale computed from emitter1.
    int emitterCount = getActivity().getResources().getInteger(R.integer.emitterCount);
    if (value == 1) {
      for (int i = 0; i < emitterCount; i++) {
        String pictureName = String.format("drawable/emitter%d", i + 1);
        emitterResId = getResources().getIdentifier(pictureName, null, getActivity().getPackageName());

        ParticleSystem emitter = PuzzleConfig.buildSlowAnimation(getActivity(), emitterResId, R.id.emitterLayout, emitterParentView, emitterScale);

        emitters.add(emitter);
      }
    } else if (value == 2) {
      for (int i = 0; i < emitterCount; i++) {
        String pictureName = String.format("drawable/emitter%d", i + 1);
        emitterResId = getResources().getIdentifier(pictureName, null, getActivity().getPackageName());

        ParticleSystem emitter = PuzzleConfig.buildFastAnimation(getActivity(), emitterResId, R.id.emitterLayout, emitterParentView, emitterScale);

        emitters.add(emitter);
      }
    }
  }

  @Override
  public void onArBarDeselectedAt(ARBarView arBarView, int value) {
    // Negative values are ignored. Any call before the AR child exists is also ignored, and then
    // the index is not stored either.
    if (value < 0)
      return;

    Fragment fragment = this.getChildFragmentManager().findFragmentById(R.id.ar_layout);
    if (!(fragment instanceof ArglFragment))
      return;

    // 0 is stored as -1 so onCreateView does not reapply it, while the child still receives 0.
    barBackgroundIndex = value;
    if (value == 0)
      barBackgroundIndex = -1;

    ((ArglFragment) fragment).setBackgroundTextureIndex(value);
  }

  /**
   * Goes to Home after a click sound, only while puzzleActivity is set; onArBarDeselected does the
   * same for Bios.
   */
  @Override
  public void onArBarSelected(ARBarView arBarView) {
    if (puzzleActivity == null)
      return;
    SoundManager.getInstance(getActivity()).playClickSound();
    puzzleActivity.showScreen(MainActivity.Screen.Home, true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode and data are ignored; the alert sends RESULT_OK only when OK is tapped.
    if (requestCode == REQUEST_CODE_AR_ALERT)
      switchToArView();
  }

  @Override
  public void onArBarDeselected(ARBarView arBarView) {
    if (puzzleActivity == null)
      return;
    SoundManager.getInstance(getActivity()).playClickSound();
    puzzleActivity.showScreen(MainActivity.Screen.Bios, false);
  }
}
