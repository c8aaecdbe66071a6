/*
 * Base for screens with a back button. The subclass assigns backButton, and onActivityCreated
 * wires it to onClick, which plays a click and calls onBackButtonClicked; showContent makes the
 * button visible.
 */
package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import it.jaldator.puzzlelib.core.SoundManager;

abstract public class BackButtonFragment extends BaseImageFragment implements View.OnClickListener {
  protected ImageView backButton;

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    backButton = null;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Subclasses that leave backButton null get no listener.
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
      SoundManager.getInstance(getActivity()).playClickSound();
      onBackButtonClicked();
    }
  }
}
