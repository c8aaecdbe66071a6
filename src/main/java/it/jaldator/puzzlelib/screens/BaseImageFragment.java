/*
 * Base fragment for screens that draw a drawable resource behind a puzzle-sized content area.
 * onAttach keeps the host as a FragmentHost, and onCreateView builds a black screen-sized root
 * holding a centered rootLayout with the puzzle's width and height. Subclasses then inflate into
 * rootLayout, set backgroundView and call one of the load methods. Picasso reports each background
 * load back to this fragment, and both success and failure end in the subclass's showContent().
 * The load methods read sizes from puzzleActivity, so they depend on onAttach having received a
 * FragmentHost.
 */
package it.jaldator.puzzlelib.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.FragmentHost;

public abstract class BaseImageFragment extends android.support.v4.app.Fragment implements com.squareup.picasso.Callback
{
	/**
	 * Set in onAttach only when the activity implements FragmentHost; while it is null,
	 * onCreateView returns a bare black root and builds no rootLayout.
	 */
	protected FragmentHost puzzleActivity;
	protected RelativeLayout rootLayout;
	protected ImageView backgroundView;
	protected int shownCount = 0;

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The children are detached before the references are dropped. rootLayout is rebuilt only
		// by onCreateView(LayoutInflater, ...), so both fields stay null until then.
		if (rootLayout != null) {
			rootLayout.removeAllViews();
		}

		rootLayout = null;
		backgroundView = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof FragmentHost)) {
			return;
		}
		puzzleActivity = (FragmentHost) activity;
	}
	
	/**
	 * Picks the Picasso request from the puzzle size and the quality flag: RGB_565 halves bitmap
	 * memory, and resize is applied only below full HD. For example, a 1280x720 puzzle with the
	 * flag set decodes at 1280x720 in RGB_565, while 1920x1080 skips resizing; a 1920x1000 puzzle
	 * fails the height test and is resized.
	 */
	protected void loadImage(int id, boolean shouldUseLowerQuality) {

		if (puzzleActivity.getPuzzleWidth() >= 1920 && puzzleActivity.getPuzzleHeight() >= 1080) {
			if (shouldUseLowerQuality) {		// use half the memory per pixel
				com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(getActivity()).load(id);

				request.config(Bitmap.Config.RGB_565);
				request.into(backgroundView, this);
			}
			else {
				com.squareup.picasso.Picasso.with(getActivity()).load(id).into(backgroundView, this);
			}
		}
		else {
			if (shouldUseLowerQuality) 	{	// use half the memory per pixel
				com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(getActivity()).load(id);

				request.config(Bitmap.Config.RGB_565);
				request.resize(puzzleActivity.getPuzzleWidth(), puzzleActivity.getPuzzleHeight());
				request.into(backgroundView, this);
			}
			else {
				com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(getActivity()).load(id);

				request.resize(puzzleActivity.getPuzzleWidth(), puzzleActivity.getPuzzleHeight());
				request.into(backgroundView, this);
			}
		}
	}

	/**
	 * Full-quality load, with no RGB_565 config and the same size rule as loadImage.
	 */
	protected void loadDefaultImage(int id) {
		loadImage(id, false);
	}

	/**
	 * Always decodes in RGB_565 and uses MemoryPolicy.NO_CACHE, so Picasso skips its memory cache
	 * lookup; the resize rule matches loadImage.
	 */
	protected void loadImageNoCache(int id) {
		if (puzzleActivity.getPuzzleWidth() >= 1920 && puzzleActivity.getPuzzleHeight() >= 1080) {
			com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(getActivity()).load(id);

			request.config(Bitmap.Config.RGB_565);
			request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
			request.into(backgroundView, this);
		}
		else{
			com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(getActivity()).load(id);
			request.config(Bitmap.Config.RGB_565);
			request.resize(puzzleActivity.getPuzzleWidth(), puzzleActivity.getPuzzleHeight());
			request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
			request.into(backgroundView, this);
		}
	}
	
	@Override
	public void onSuccess() {
		// onSuccess() and onError() both end in showContent(), so subclasses reveal their views on either
		// outcome of a load started with this fragment as callback.
		onImageLoaded();
	}

	@Override
	public void onError() {
		onImageLoadFailed();
	}

	/**
	 * Hooks for subclasses; both defaults call showContent(), so an override that does not call
	 * super has to reveal the content itself.
	 */
	protected void onImageLoadFailed(){
		showContent();
	}

	protected void onImageLoaded() {
		showContent();
	}

	protected abstract void showContent();

	/**
	 * Uses the same full-HD size rule but passes no callback, so loading into another view never
	 * triggers showContent().
	 */
	protected void loadImageInto(int id, ImageView imageView) {
		if (puzzleActivity.getPuzzleWidth() >= 1920 && puzzleActivity.getPuzzleHeight() >= 1080) {
			com.squareup.picasso.Picasso.with(getActivity()).load(id).into(imageView);
		} else {
			com.squareup.picasso.RequestCreator request = com.squareup.picasso.Picasso.with(getActivity()).load(id);
			request.resize(puzzleActivity.getPuzzleWidth(), puzzleActivity.getPuzzleHeight());
			request.into(imageView);
		}
	}

	private void hideSystemUi(View rootView) {
		// Below KitKat only the low-profile flag is set; from KitKat on, sticky immersive mode
		// hides the status and navigation bars and lays content out behind them, and the bars
		// return only briefly on a swipe.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The black root is created before the host check, so the fragment returns a view even
		// without a FragmentHost.
		final RelativeLayout properRootView = new RelativeLayout(getActivity());
		properRootView.setBackgroundColor(getResources().getColor(android.R.color.black));

		if (puzzleActivity == null) {
			return properRootView;
		}

		// properRootView covers the whole screen, shifted left by the horizontal shownCount
		FrameLayout.LayoutParams properRootViewLayoutParams = new FrameLayout.LayoutParams(puzzleActivity.getScreenWidth(), puzzleActivity.getScreenHeight());
		// The root is wider than its parent by the shownCount, so a negative margin pulls it back to
		// cover the whole screen.
		properRootViewLayoutParams.leftMargin = -puzzleActivity.getHorizontalOffset();
		properRootView.setLayoutParams(properRootViewLayoutParams);

		// create the root layout centered in the screen with the puzzle size
		rootLayout = new RelativeLayout(getActivity());
		// The puzzle-sized rootLayout is centered in the screen-sized root, so any screen area
		// outside the puzzle shows the black background.
		RelativeLayout.LayoutParams rootLayoutLayoutParams = new RelativeLayout.LayoutParams(puzzleActivity.getPuzzleWidth(), puzzleActivity.getPuzzleHeight());
		rootLayoutLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// setId gives the container R.id.root_layout so it can be found with findViewById.
		rootLayout.setId(R.id.root_layout);
		hideSystemUi(properRootView);
		properRootView.addView(rootLayout, rootLayoutLayoutParams);

		return properRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
