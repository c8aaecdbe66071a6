/*
 * Confirmation popup for clearing stickers that reuses the parent alert fragment's whole view and
 * only replaces its message with the confirm_clear_stickers string.
 */
package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.jaldator.frozen.R;

public class ClearStickersFragment extends PopupAlertFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // alertText is used right after super.onCreateView, which must have set it.
        alertText.setText(getResources().getString(R.string.confirm_clear_stickers));
        return v;
    }
}
