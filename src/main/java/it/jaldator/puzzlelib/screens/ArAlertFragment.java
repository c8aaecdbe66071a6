/*
 * Asks the user to confirm before AR starts and reports the answer to the fragment that opened it.
 * Tapping OK plays a click, sends RESULT_OK with the target request code to the target fragment,
 * and then dismisses the dialog.
 */
package it.jaldator.puzzlelib.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.SoundManager;

/**
 * Alert shown before AR starts. Its text and OK button stay hidden until onImageLoaded
 * reveals them.
 */
public class ArAlertFragment extends BaseDialogFragment {
  protected TextView alertText;
  protected LinearLayout buttonLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // This must follow the super call, which creates contentLayout as the parent for the inflated
    // layout.
    inflater.inflate(R.layout.ar_alert_fragment_layout, contentLayout, true);

    alertText = (TextView) rootLayout.findViewById(R.id.alert_text);
    alertText.setVisibility(View.INVISIBLE);
    alertText.setText(getResources().getString(R.string.ar_alert));

    backgroundView = (ImageView) rootLayout.findViewById(R.id.back);
    buttonLayout = (LinearLayout) rootLayout.findViewById(R.id.button_layout);
    buttonLayout.setVisibility(View.INVISIBLE);
    ImageView okButton = (ImageView) rootLayout.findViewById(R.id.ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SoundManager.getInstance(getActivity()).playClickSound();
        Intent intent = new Intent();
        // The opener must have called setTargetFragment; ArFragment does this and answers the
        // result by running switchToArView.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
      }
    });

    // Starts the Picasso load whose success callback runs onImageLoaded. onError does nothing, so
    // on a failed load the text and button keep their INVISIBLE state.
    setBackgroundImage(R.drawable.popup);

    return rootLayout;
  }

  @Override
  public void onImageLoaded() {
    alertText.setVisibility(View.VISIBLE);
    buttonLayout.setVisibility(View.VISIBLE);
  }
}
