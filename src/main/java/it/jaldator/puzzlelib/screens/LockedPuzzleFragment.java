/*
 * Dialog that gates a puzzle behind a tap count or, in wait mode, shows a timed waiting state.
 * onCreate reads the arguments, which choose the mode and the position to report back;
 * onCreateView builds the content and a separately placed back-button column, and
 * onActivityCreated starts the timer in wait mode. The content stays hidden until onImageLoaded
 * has been called twice, and a completed tap count sends the position to the target fragment
 * through onActivityResult before the dialog is dismissed.
 */
package it.jaldator.puzzlelib.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.DeviceUtils;
import it.jaldator.puzzlelib.core.SoundManager;

public class LockedPuzzleFragment extends BaseDialogFragment {
    private ImageView lockerImage;
    private ImageView backButton;
    private TextView unlockText;
    private LinearLayout contentLayout2;
    private ProgressBar progressBar;

    private boolean waitMode = false;
    private int requiredTaps = 0;
    private int tapCount = 0;
    /**
     * Position sent back in the result; it stays -1 when the arguments carry none.
     */
    private int resultPosition = -1;
    /**
     * Counts onImageLoaded calls; the content appears on the second one.
     */
    private int stepCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            return;
        }

        Bundle extras = getArguments();
        resultPosition = extras.getInt("position", -1);
        waitMode = extras.getBoolean("wait", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The back column starts at 20.1% of the screen width minus the side margin and is 6.9%
        // wide: with 1920 pixels and a 40-pixel margin that is 385 − 40 = 345 from the left and
        // 132 wide.
        int leftMargin = Float.valueOf(host.getScreenWidth() * 0.201f).intValue() - host.getSideMargin();
        int backWidth = Float.valueOf(host.getScreenWidth() * 0.069f).intValue();

        inflater.inflate(R.layout.locked_puzzle_fragment_layout, contentLayout, true);
        LinearLayout layout = new LinearLayout(getActivity());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(backWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = leftMargin;

        rootLayout.addView(layout, lp);
        inflater.inflate(R.layout.locked_puzzle_fragment_back_layout, layout, true);

        backgroundView = (ImageView)rootLayout.findViewById(R.id.back);
        unlockText = (TextView)rootLayout.findViewById(R.id.unlock_text);
        progressBar = (ProgressBar)rootLayout.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The target is drawn again each time the view is created, and the unlock text shows it
        // through String.format.
        requiredTaps = DeviceUtils.randomInt(4, 8);
        unlockText.setVisibility(View.INVISIBLE);

        lockerImage = (ImageView)rootLayout.findViewById(R.id.locker);
        // shield and lockerImage are the same R.id.locker view under two names.
        ImageView shield = (ImageView)rootLayout.findViewById(R.id.locker);
        if (waitMode) {
            // In wait mode the locker is hidden and gets no tap listener, so no result can be sent
            // from it.
            shield.setVisibility(View.INVISIBLE);
        } else {
            String txt = getResources().getString(R.string.unlock_text);
            unlockText.setText(String.format(txt, requiredTaps));

            shield.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundManager.getInstance(getActivity()).playClickSound();
                    tapCount++;
                    // Only the tap that reaches the target sends the result; the others are only
                    // counted.
                    if (tapCount != requiredTaps) {
                        return;
                    }

                    // With requiredTaps at 5, taps one to four return above, the fifth posts the
                    // result, and a sixth finds 6 ≠ 5 and sends nothing.
                    final Handler hnd = new Handler();

                    hnd.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("position", resultPosition);
                            // The result carries the position under "position", the same key that
                            // onCreate reads from the arguments.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            dismiss();
                        }
                    }, 500);
                }
            });
        }

        backButton = (ImageView)rootLayout.findViewById(R.id.back_button);
        backButton.setVisibility(View.INVISIBLE);
        // The back button closes the dialog without sending any result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        contentLayout2 = (LinearLayout)rootLayout.findViewById(R.id.thislayout);
        contentLayout2.setVisibility(View.INVISIBLE);

        RequestCreator request = Picasso.with(getActivity()).load(R.drawable.locker_big);
        request.config(Bitmap.Config.RGB_565);
        request.noFade();
        // The locker image is loaded as RGB_565 with no fade, and this fragment is its load
        // callback.
        request.into(lockerImage, this);
        setBackgroundImage(R.drawable.popup_parentalgate);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Closes at once when getActivity() or host is missing, because both are needed below.
        if (getActivity() == null || host == null) {
            dismiss();
            return;
        }

        // In wait mode the unlock text is cleared and host.beginWait runs, then the dialog closes
        // itself after 2 seconds when a network is connected or connecting, or after 4 seconds
        // otherwise.
        if (waitMode) {
            boolean connected = false;
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when there is no active network, which counts as
            // not connected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                connected = activeNetwork.isConnectedOrConnecting();
            }
            unlockText.setText("");

            host.beginWait();

            final Handler hnd = new Handler();
            hnd.postDelayed(new Runnable() {
                public void run() {
                    dismiss();
                }
            }, connected ? 2000 : 4000);
        }
    }

    @Override
    public void onImageLoaded() {
        stepCount++;
        // Equality makes the reveal run once even if more loads report; wait mode shows the
        // progress bar and keeps the back button hidden.
        if (stepCount == 2) {
            if (contentLayout2 != null) {
                contentLayout2.setVisibility(View.VISIBLE);
            }
            if (unlockText != null) {
                unlockText.setVisibility(View.VISIBLE);
            }
            if (waitMode) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (backButton != null) {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
