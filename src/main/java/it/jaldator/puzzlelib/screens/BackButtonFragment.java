package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.jaldator.puzzlelib.common.SoundManager;

/**
 * Screens with a back button. Clicks on it play a sound and call onBackButtonClicked; subclasses
 * pass other views to super.onClick.
 */
abstract public class BackButtonFragment extends BaseImageFragment implements View.OnClickListener {
  protected ImageView backButton;

  @Override
  public void V() {
    super.V();
    backButton = null;
  }

  @Override
  public void b(Bundle savedInstanceState) {
    super.b(savedInstanceState);

    // backButton must be assigned in onCreateView before this runs, or it gets no listener.
    if (backButton == null)
      return;

    backButton.setOnClickListener(this);
  }

  @Override
  protected void showContent() {
    if (backButton != null)
      backButton.setVisibility(View.VISIBLE);
  }

  abstract protected void onBackButtonClicked();

  @Override
  public void onClick(View v) {
    if (v == backButton) {
      SoundManager.getInstance(l()).playClickSound();
      onBackButtonClicked();
    }
  }
}
