/*
 * Adds a back button to an image screen: once the activity is created it listens to the button's
 * clicks, shows it together with the content, and on a click plays the click sound and switches to
 * the Home screen with back set.
 */
package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.core.SoundManager;

public abstract class HomeButtonFragment extends BaseImageFragment implements View.OnClickListener
{
	protected ImageView backButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Subclasses assign backButton while building their view; if none was assigned, no
		// listener is attached.
		if (backButton == null) {
			return;
		}

		backButton.setOnClickListener(this);
	}

	@Override
	protected void showContent() {
		// backButton must be assigned before any load calls showContent(), or this throws.
		backButton.setVisibility(ImageView.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view that reach this listener end here, without sound or navigation.
		if (v != backButton) {
			return;
		}

		SoundManager.getInstance(getActivity()).playClickSound();
		returnHome();
	}

	protected void returnHome() {
		if (puzzleActivity == null) {
			return;
		}
		puzzleActivity.showScreen(MainActivity.Screen.Home, true);
	}
}
