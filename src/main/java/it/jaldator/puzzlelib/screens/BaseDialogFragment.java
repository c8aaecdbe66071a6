/*
 * Base for full-screen borderless dialogs. onCreateView builds a tinted RelativeLayout root with a
 * centred contentLayout that subclasses inflate into after calling super, and it hides the system
 * bars. Subclasses call setBackgroundImage, and its Picasso callback leads to onImageLoaded, where
 * they reveal their content. The activity must implement FragmentHost, because onCreateView sizes
 * the content from host.
 */
package it.jaldator.puzzlelib.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.FragmentHost;

/**
 * Implements Callback so the dialog itself receives the background load result.
 */
public abstract class BaseDialogFragment extends DialogFragment implements Callback {
  protected RelativeLayout rootLayout;
  protected ImageView backgroundView;
  protected LinearLayout contentLayout;

  /**
   * Below KitKat the bars are only dimmed with LOW_PROFILE. From KitKat on, navigation and status
   * bars are hidden in sticky immersive mode.
   */
  @SuppressLint("InlinedApi")
  private void hideSystemUi(View decorView) {
    // Set the IMMERSIVE flag. Set the content to appear under the system bars
    // so that the content doesn't
    // resize when the system bars hide and show.

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    } else {
      decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | // hide nav bar
              View.SYSTEM_UI_FLAG_FULLSCREEN
              | // hide status bar
              View.SYSTEM_UI_FLAG_IMMERSIVE
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  @Override
  public void onDestroyView() {
    Picasso.with(getActivity()).cancelTag(getActivity());
    super.onDestroyView();
  }

  protected FragmentHost host;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    if (!(activity instanceof FragmentHost))
      return;

    // If the activity is not a FragmentHost, host stays null and onCreateView cannot size the
    // content.
    host = (FragmentHost) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // STYLE_NO_FRAME drops the dialog frame and title; the Holo Light theme supplies the rest.
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
  }

  protected void setBackgroundImage(int imageId) {
    // Does nothing unless the subclass assigned backgroundView before calling; ArAlertFragment
    // does so first.
    if (backgroundView == null) return;

    RequestCreator request = Picasso.with(getActivity()).load(imageId);
    request.config(Bitmap.Config.RGB_565);
    request.noFade();
    // On success onImageLoaded runs. onError is empty, so a failed load never reaches the subclass
    // hook.
    request.into(backgroundView, this);
  }

  @Override
  public void onSuccess() {
    onImageLoaded();
  }

  protected abstract void onImageLoaded();

  @Override
  public void onError() {

  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // A second show with the same tag is ignored while the first dialog is still registered, so
    // repeated taps do not stack dialogs.
    if (manager.findFragmentByTag(tag) == null)
      super.show(manager, tag);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootLayout = new RelativeLayout(getActivity());
    rootLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.lock_screen_color));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    rootLayout.setLayoutParams(params);
    rootLayout.setId(R.id.root_layout);
    hideSystemUi(rootLayout);

    // Content is 57.8% by 63% of the screen, truncated: 1280 by 720 gives 739.84 and 453.6, so 739
    // by 453.
    int w = Float.valueOf(host.getScreenWidth() * 0.578f).intValue();

    int h = Float.valueOf(host.getScreenHeight() * 0.63f).intValue();

    contentLayout = new LinearLayout(getActivity());
    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(w, h);
    contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    rootLayout.addView(contentLayout, contentParams);

    // FLAG_NOT_FOCUSABLE is set until the dialog shows and cleared in onShow. Meanwhile the decor
    // copies the activity's system UI flags, so showing keeps the same bar state.
    getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    getDialog().getWindow().getDecorView()
        .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
    // Only rootLayout's colour is drawn.
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Clearing the flag lets the dialog take input again, and updateViewLayout applies the
        // changed window attributes.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(
            getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
      }
    });

    return rootLayout;
  }
}
