/*
 * Confirmation popup built on BaseDialogFragment. onCreateView inflates the alert layout into
 * contentLayout, sets the confirmation text, wires the two buttons and then starts loading the
 * popup background. Each button plays the click sound, passes its result to the target fragment's
 * onActivityResult with the target request code, and dismisses the dialog. A target fragment must
 * therefore be set before the popup is shown.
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
 * Confirmation popup. OK reports Activity.RESULT_OK and cancel reports RESULT_CANCELED, each with
 * an empty Intent.
 */
public class PopupAlertFragment extends BaseDialogFragment
{
    protected TextView alertText;
    protected LinearLayout buttonLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // setup custom view
        inflater.inflate(R.layout.alert_puzzle_fragment_layout, contentLayout, true);

        alertText = (TextView)rootLayout.findViewById(R.id.alert_text);
        // The text and buttons start hidden and become visible only in onImageLoaded().
        alertText.setVisibility(ImageView.INVISIBLE);
        alertText.setText(getResources().getString(R.string.confirm_clear_stickers));

        backgroundView = (ImageView)rootLayout.findViewById(R.id.back);

        buttonLayout = (LinearLayout)rootLayout.findViewById(R.id.button_layout);
        buttonLayout.setVisibility(ImageView.INVISIBLE);

        ((ImageView)rootLayout.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(getActivity()).playClickSound();

				Intent intent = new Intent();
				// dismiss() runs after the result is delivered, on both buttons.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				dismiss();
			}
		});

        ((ImageView)rootLayout.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(getActivity()).playClickSound();

				Intent intent = new Intent();
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
				dismiss();
			}
		});
        // The background is loaded only after alertText and buttonLayout are assigned, since
        // onImageLoaded() reveals them.
        setBackgroundImage(R.drawable.popup);
        return rootLayout;
    }

    @Override
    public void onImageLoaded() {
        alertText.setVisibility(ImageView.VISIBLE);
        buttonLayout.setVisibility(ImageView.VISIBLE);
    }
}
