/*
 * First learn-more page, which inflates its layout into the base class's rootLayout when present,
 * keeps both buttons hidden until showContent, and sizes the home and forward panels from the
 * screen width. Clicks go to the base class first, and then the forward button opens
 * InfoSecondPage.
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

public class InfoPageFragment extends HomeButtonFragment {
    private LinearLayout homeButtonLayout;
    private LinearLayout forwardButtonLayout;
    private ImageView forwardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout group = rootLayout != null ? rootLayout : layout;

        View v = inflater.inflate(R.layout.info_page_fragment, group, true);

        backgroundView = (ImageView)v.findViewById(R.id.background);
        homeButtonLayout = (LinearLayout)v.findViewById(R.id.home_button_layout);
        backButton = (ImageView)v.findViewById(R.id.home_button);
        // backButton is the base class's field, pointed here at this layout's home button and
        // hidden, like the forward button, until showContent runs.
        backButton.setVisibility(View.INVISIBLE);
        forwardButtonLayout = (LinearLayout)v.findViewById(R.id.forward_button_layout);
        forwardButton = (ImageView)v.findViewById(R.id.forward_button);
        forwardButton.setVisibility(View.INVISIBLE);
        forwardButton.setOnClickListener(this);

        if (getActivity() == null) {
            return layout;
        }
        // The background is looked up by name at runtime; getIdentifier returns 0 when no
        // bg_learnmore01 drawable is packaged, and then no image is loaded.
        int id = getActivity().getResources().getIdentifier("bg_learnmore01", "drawable", getActivity().getPackageName());
        if (id != 0) {
            loadImageNoCache(id);
        }

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both panels are 6.9% of the screen width, for example 1920 × 0.069 = 132.48, truncated
        // to 132 pixels, each inset by the side margin on its own edge.
        int width = Float.valueOf(puzzleActivity.getScreenWidth() * 0.069f).intValue();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = puzzleActivity.getSideMargin();
        homeButtonLayout.setLayoutParams(lp);

        width = Float.valueOf(puzzleActivity.getScreenWidth() * 0.069f).intValue();
        lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = puzzleActivity.getSideMargin();
        forwardButtonLayout.setLayoutParams(lp);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the field nulled, the null check in showContent skips the button once the view is
        // gone.
        forwardButton = null;
    }

    @Override
    protected void showContent() {
        super.showContent();
        if (forwardButton != null) {
            forwardButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own buttons first, and the forward-button check runs after it
        // returns.
        super.onClick(v);
        if (v == forwardButton) {
            SoundManager.getInstance(getActivity()).playClickSound();
            if (puzzleActivity == null) return;
            puzzleActivity.showScreen(MainActivity.Screen.InfoSecondPage, true);
            return;
        }
    }
}
