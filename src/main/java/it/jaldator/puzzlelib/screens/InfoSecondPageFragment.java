/*
 * Mirrors the first learn-more page but has a previous-page button instead of a forward one: it
 * inflates into rootLayout when present, hides both buttons until showContent, and loads
 * bg_learnmore02 by name when that drawable exists. Only the home button panel is sized in
 * onActivityCreated, and clicks pass through the base class before the previous-page check.
 */
package it.jaldator.puzzlelib.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.core.SoundManager;

/**
 * Second learn-more page. previousPageButton returns to the first page, and the home button is
 * handled by the base class.
 */
public class InfoSecondPageFragment extends HomeButtonFragment {
    private LinearLayout homeButtonLayout;
    private ImageView previousPageButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout group = rootLayout != null ? rootLayout : layout;

        View v = inflater.inflate(R.layout.info_second_page_fragment, group, true);

        backgroundView = (ImageView)v.findViewById(R.id.background);
        homeButtonLayout = (LinearLayout)v.findViewById(R.id.home_button_layout);
        backButton = (ImageView)v.findViewById(R.id.home_button);
        backButton.setVisibility(View.INVISIBLE);
        // This view comes from R.id.back_button, not from the home_button id used for backButton.
        previousPageButton = (ImageView)v.findViewById(R.id.back_button);
        previousPageButton.setVisibility(View.INVISIBLE);
        previousPageButton.setOnClickListener(this);

        // Without an activity the resource lookup cannot run, so the view is returned without a
        // background being loaded.
        if (getActivity() == null) {
            return layout;
        }
        int id = getActivity().getResources().getIdentifier("bg_learnmore02", "drawable", getActivity().getPackageName());
        if (id != 0) {
            loadImageNoCache(id);
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 6.9% of the screen width, truncated: a 1920-pixel width gives 132.
        int width = Float.valueOf(puzzleActivity.getScreenWidth() * 0.069f).intValue();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = puzzleActivity.getSideMargin();
        homeButtonLayout.setLayoutParams(lp);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the field nulled, showContent's null check skips the button once the view is
        // destroyed.
        previousPageButton = null;
    }

    @Override
    protected void showContent() {
        super.showContent();
        if (previousPageButton != null) {
            previousPageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == previousPageButton) {
            SoundManager.getInstance(getActivity()).playClickSound();
            if (puzzleActivity == null) return;
            // Returns to InfoPage with the same true flag that the first page passes when going
            // forward.
            puzzleActivity.showScreen(MainActivity.Screen.InfoPage, true);
            return;
        }
    }
}
