/*
 * Reuses the popup alert view built by its parent fragment and only swaps the alert text for the
 * confirm-save-image string once that view exists.
 */
package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.jaldator.frozen.R;

public class ConfirmSaveFragment extends PopupAlertFragment 
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		alertText.setText(getResources().getString(R.string.confirm_save_image));

		return view;
	}
	
}
