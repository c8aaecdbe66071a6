/*
 * Splash screen that shows a background and an optional logo, then replaces itself in the fragment
 * container with HomeFragment two seconds after each resume. Pausing cancels the pending switch,
 * and resuming starts the full delay again. The logo layout stays hidden until showContent has
 * been called targetLoadCount times. That count is 2 when the logo layout exists and
 * PuzzleConfig.zeroInset() returns a non-zero resource id, otherwise 1.
 */
package it.jaldator.puzzlelib.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.store.PuzzleConfig;

public class SplashFragment extends BaseImageFragment 
{
	private ImageView logoImage;
	
	/**
	 * Bound to the looper of the thread that creates the fragment; showHomeTask runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	
	private LinearLayout logoLayout;
	
	/**
	 * showContent must run targetLoadCount times before the logo layout appears: once for the
	 * background, twice when a logo is loaded too.
	 */
	private int loadCount = 0, targetLoadCount = 1;

	private Runnable showHomeTask = new Runnable() {
		
		@Override
		public void run() {
			HomeFragment homeFragment = new HomeFragment();
			// Replaces whatever sits in fragment_container with a new HomeFragment.
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, homeFragment);
			transaction.commit();
		}
	};
	
	@Override 
	public void onDestroyView() 
	{		
		Picasso.with(getActivity()).cancelTag(getActivity());	
		super.onDestroyView();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Drops the pending switch to home. onResume() posts it again with a full 2000 ms delay.
		handler.removeCallbacks(showHomeTask);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Example: a pause 1.5 s in, followed by a resume, posts the task again, so home appears 2
		// s after the resume, 3.5 s after the first start.
		handler.postDelayed(showHomeTask, 2000);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RelativeLayout parent = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.splash_fragment, rootLayout == null ? parent : rootLayout, true);

		backgroundView = (ImageView) view.findViewById(R.id.background);
		logoLayout = (LinearLayout) view.findViewById(R.id.logo_layout);
		logoImage = (ImageView) view.findViewById(R.id.logo);
		
		int zeroInsetResourceId = PuzzleConfig.zeroInset();
		
		// With no logo layout or a zero resource id, no logo is requested, so the background load
		// alone completes the count.
		if(logoLayout == null || zeroInsetResourceId == 0)
		{
			targetLoadCount = 1;
		}
		else
		{
			// Wait for both the background and the logo before showing the logo layout
			targetLoadCount = 2;
			logoLayout.setVisibility(View.INVISIBLE);
			
			RequestCreator request = Picasso.with(getActivity()).load(zeroInsetResourceId);
			request.config(Bitmap.Config.RGB_565);
			request.noFade();
			// This fragment is the Picasso callback for the logo load.
			request.into(logoImage, this);
		}
		
		loadDefaultImage(R.drawable.bg_home);
		
		return parent;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Keeps the logo hidden until showContent reaches the target count.
		setLogoVisible(false);
		
		if(logoLayout != null)
		{
			// The width comes from PuzzleConfig.zeroSpacing for the screen width, and the left
			// margin is the activity's horizontal offset.
			int zeroWidth = PuzzleConfig.zeroSpacing(puzzleActivity.getScreenWidth());
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(zeroWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.leftMargin = puzzleActivity.getHorizontalOffset();
			logoLayout.setLayoutParams(lp);
		}
	}
	
	private void setLogoVisible(boolean visible)
	{
		if(logoLayout != null)
		{
			logoLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	protected void showContent() 
	{
		loadCount++;
		
		// Because the test is equality and not >=, the layout is made visible only on the call
		// that reaches the target; later calls change nothing.
		if(loadCount == targetLoadCount && logoLayout != null)
		{
			logoLayout.setVisibility(View.VISIBLE);
		}
	}
}
