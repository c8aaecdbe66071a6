/*
 * Builds the home screen on top of the base image fragment's layout, wires its buttons to screen
 * changes on the hosting activity, and sizes the side panels from the screen width once the
 * activity exists. onCreateView must run first because it looks up every view that
 * onActivityCreated, showContent and onClick use later, and it fixes how many showContent calls
 * are needed before the controls appear. Once they appear, showContent starts the learn-more fade
 * loop, which onDestroyView stops. Camera permission gates the AR entry, and
 * onRequestPermissionsResult resumes that path after a grant.
 */
package it.jaldator.puzzlelib.screens;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.store.PuzzleConfig;

import java.io.File;

/**
 * Home screen. Controls start invisible and appear only once showContent has been called
 * targetLoadCount times. The AR entry is enabled only when the native AR library is packaged.
 */
public class HomeFragment extends BaseImageFragment implements View.OnClickListener {
    private ImageView puzzleButton;
    private ImageView arButton;
    private Button puzzleTextButton;
    private Button arTextButton;
    private ImageView infoButton;
    private TextView infoText;
    private ImageView learnMoreButton;
    private ImageView musicButton;
    private ImageView logo;
    private LinearLayout arParentLayout;
    private LinearLayout puzzleParentLayout;
    private RelativeLayout learnMoreLayout;
    private LinearLayout infoLayout;
    private LinearLayout musicButtonLayout;
    private LinearLayout logoLayout;
    /**
     * Counts showContent calls. targetLoadCount is 2 when a logo resource is configured, so one
     * extra call is awaited; otherwise it is 1.
     */
    private int loadCount = 0;
    private int targetLoadCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resetting the counter here makes a recreated view wait for the full count again instead
        // of inheriting calls made for the previous view.
        loadCount = 0;
        RelativeLayout layout = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        // The content goes into the base class's rootLayout when there is one, else straight into
        // the outer layout; either way the outer layout is what the method returns.
        RelativeLayout group = rootLayout != null ? rootLayout : layout;

        View v = inflater.inflate(R.layout.home_fragment, group, true);

        backgroundView = (ImageView)v.findViewById(R.id.background);
        puzzleButton = (ImageView)v.findViewById(R.id.button_puzzle);
        if (puzzleButton != null) {
            puzzleButton.setVisibility(View.INVISIBLE);
        }
        arButton = (ImageView)v.findViewById(R.id.button_ar);
        if (arButton != null) {
            arButton.setVisibility(View.INVISIBLE);
        }
        infoLayout = (LinearLayout)v.findViewById(R.id.info_layout);
        arParentLayout = (LinearLayout) v.findViewById(R.id.ar_parent_layout);
        if (arParentLayout != null) {
            // Controlla la presenza della libreria in libs
            boolean devicesupported = false;
            // nativeLibraryDir is the directory the app's native .so libraries are installed into,
            // so AR support is decided by whether the file is there, with the name compared
            // case-insensitively.
            File libsdir = new File(getContext().getApplicationInfo().nativeLibraryDir);
            String[] contents = libsdir.list();
            // File.list returns null when the directory is missing or cannot be read, and AR then
            // stays unsupported instead of failing.
            if (contents != null) {
                for (String f : contents) {
                    if (f.compareToIgnoreCase("libVuforia.so") == 0) {
                        devicesupported = true;
                        break;
                    }
                }
            }

            if (devicesupported) {
                arParentLayout.setEnabled(true);
                arParentLayout.setOnClickListener(this);
            } else {
                // The disabled layout also gets no click listener, so on devices without the
                // library onClick never receives arParentLayout.
                arParentLayout.setEnabled(false);
            }
        }
        puzzleParentLayout = (LinearLayout) v.findViewById(R.id.puzzle_parent_layout);
        if (puzzleParentLayout != null) {
            puzzleParentLayout.setOnClickListener(this);
        }
        learnMoreButton = (ImageView)v.findViewById(R.id.learn_more_button);
        learnMoreLayout = (RelativeLayout)v.findViewById(R.id.learn_more_layout);
        if (learnMoreLayout != null) {
            learnMoreLayout.setVisibility(View.INVISIBLE);
        }
        if (learnMoreButton != null) {
            learnMoreButton.setOnClickListener(this);
        }
        infoButton = (ImageView)v.findViewById(R.id.button_info);
        if (infoButton != null) {
            infoButton.setVisibility(View.INVISIBLE);
            infoButton.setOnClickListener(this);
        }
        infoText = (TextView)v.findViewById(R.id.info_text);
        puzzleTextButton = (Button)v.findViewById(R.id.puzzle_text_button);
        if (puzzleTextButton != null) {
            puzzleTextButton.setVisibility(View.INVISIBLE);
        }
        arTextButton = (Button)v.findViewById(R.id.ar_text_button);
        if (arTextButton != null) {
            arTextButton.setVisibility(View.INVISIBLE);
        }
        // Unlike the optional views above, the music views are used without a null check, so
        // home_fragment must contain music_button_layout and music_button.
        musicButtonLayout = (LinearLayout)v.findViewById(R.id.music_button_layout);
        musicButtonLayout.setVisibility(View.INVISIBLE);
        musicButton = (ImageView)v.findViewById(R.id.music_button);
        musicButton.setOnClickListener(this);
        if (puzzleActivity != null) {
            musicButton.setImageResource(puzzleActivity.isMusicOff() ? R.drawable.music_off : R.drawable.music_on);
        }

        logoLayout = (LinearLayout)v.findViewById(R.id.logo_layout);
        logo = (ImageView)v.findViewById(R.id.logo);

        // A logo id of 0 means no logo, so targetLoadCount stays 1.
        int logoId = PuzzleConfig.zeroInset();
        if ((logoLayout != null) && (logoId != 0)) {
            // The target is set before the logo load starts, so it is already in place when any
            // load finishes.
            targetLoadCount = 2;
            logoLayout.setVisibility(View.INVISIBLE);

            // The fragment itself is passed as the load callback. RGB_565 stores two bytes per
            // pixel instead of four, and noFade skips Picasso's fade-in.
            RequestCreator request = Picasso.with(getActivity()).load(logoId);
            request.config(Bitmap.Config.RGB_565);
            request.noFade();
            request.into(logo, this);
        } else {
            targetLoadCount = 1;
        }

        loadDefaultImage(R.drawable.bg_home);

        return layout;
    }

    /**
     * Panels are sized as fractions of the screen width, truncated by intValue: for a 1920-pixel
     * width the music panel is 1920 × 0.0625 = 120, the learn-more panel 296 (from 296.832) and
     * the info panel 560 (from 560.64).
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);

        // The logo width is PuzzleConfig.zeroSpacing of the screen width, placed after the left
        // side margin.
        if (logoLayout != null) {
            int logoWidth = PuzzleConfig.zeroSpacing(puzzleActivity.getScreenWidth());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(logoWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = puzzleActivity.getSideMargin();
            logoLayout.setLayoutParams(lp);
        }

        int width = Float.valueOf(puzzleActivity.getScreenWidth() * 0.0625f).intValue();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The music and learn-more panels align to their parent's right edge inside the right side
        // margin, while the logo and info panels use the left margin.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = puzzleActivity.getSideMargin();
        musicButtonLayout.setLayoutParams(lp);

        if (learnMoreLayout != null) {
            int learnMoreWidth = Float.valueOf(puzzleActivity.getScreenWidth() * 0.1546f).intValue();
            lp = new RelativeLayout.LayoutParams(learnMoreWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin = puzzleActivity.getSideMargin();
            learnMoreLayout.setLayoutParams(lp);
        }

        if (infoLayout != null) {
            int infoWidth = Float.valueOf(puzzleActivity.getScreenWidth() * 0.292f).intValue();
            lp = new RelativeLayout.LayoutParams(infoWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = puzzleActivity.getSideMargin();
            infoLayout.setLayoutParams(lp);
        }
    }

    @Override
    public void onDestroyView() {
        // Requests tagged with the activity are cancelled before the base class tears the view
        // down.
        Picasso.with(getActivity()).cancelTag(getActivity());
        super.onDestroyView();
        if (learnMoreButton != null) {
            // The animation is cleared while the field still points at the button; nulling the
            // field afterwards makes startInfoAnimation return at once.
            learnMoreButton.clearAnimation();
        }
        learnMoreButton = null;
    }

    @Override
    protected void showContent() {
        loadCount++;
        // Equality makes the reveal run once: with a logo the first call only brings loadCount to
        // 1 and the second shows everything, while any later call passes the target and does
        // nothing.
        if (loadCount == targetLoadCount) {
            puzzleButton.setVisibility(View.VISIBLE);
            if (arButton != null) {
                arButton.setVisibility(View.VISIBLE);
            }

            puzzleTextButton.setVisibility(View.VISIBLE);
            if (arTextButton != null) {
                arTextButton.setVisibility(View.VISIBLE);
            }

            if (infoButton != null) {
                infoButton.setVisibility(View.VISIBLE);
            }
            musicButtonLayout.setVisibility(View.VISIBLE);
            if (learnMoreLayout != null) {
                learnMoreLayout.setVisibility(View.VISIBLE);
            }
            if (logoLayout != null) {
                logoLayout.setVisibility(View.VISIBLE);
            }
            startInfoAnimation();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the stored views, and each branch returns after
        // its action, so one click runs at most one action.
        if (learnMoreButton != null && v == learnMoreButton) {
            if (puzzleActivity == null) return;
            SoundManager.getInstance(getActivity()).playClickSound();
            puzzleActivity.showScreen(MainActivity.Screen.InfoPage);
            return;
        }
        if (v == puzzleParentLayout) {
            SoundManager.getInstance(getActivity()).playStartSound();
            puzzleActivity.showScreen(MainActivity.Screen.PuzzleGridView);
            return;
        }
        if (v == arParentLayout) {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request code 18 must match the case handled in onRequestPermissionsResult(int, String[], int[]), which
                // opens the AR intro after a grant.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 18);
                return;
            }
            // With the permission already held, the AR intro opens at once through the same method
            // the permission result uses.
            openArIntro();
            return;
        }
        if (v == infoButton) {
            SoundManager.getInstance(getActivity()).playClickSound();
            toggleInfoText();
            return;
        }
        if (v == musicButton) {
            if (puzzleActivity == null) return;
            SoundManager.getInstance(getActivity()).playClickSound();
            puzzleActivity.toggleMusic();
            // The icon is read back from isMusicOff after the toggle, so it shows the resulting
            // state rather than assuming a flip.
            musicButton.setImageResource(puzzleActivity.isMusicOff() ? R.drawable.music_off : R.drawable.music_on);
            return;
        }
    }

    /**
     * Starts an endless loop in which each fade's end starts the other fade, until clearAnimation
     * in onDestroyView(). It does nothing if the button is gone or getActivity() is null.
     */
    public void startInfoAnimation() {
        if (learnMoreButton == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // Both animations are loaded once per call and then passed back and forth, so the loop
        // keeps reusing the same two objects.
        final Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.info_fade_out);
        final Animation animationFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.info_fade_in);

        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                learnMoreButton.startAnimation(animationFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }
        });
        animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                learnMoreButton.startAnimation(animationFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }
        });
        // Beginning with the fade-out makes the button dim first and then return, since the
        // fade-out's end starts the fade-in.
        learnMoreButton.startAnimation(animationFadeOut);
    }

    private void toggleInfoText() {
        // Any visibility other than VISIBLE, including the INVISIBLE set below, counts as hidden:
        // showing plays the puzzle_bar_layout animation at 300 ms, and hiding plays a 100 ms
        // accelerating fade from opacity 1 to 0.
        if (infoText.getVisibility() != View.VISIBLE) {
            Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.puzzle_bar_layout);
            slideIn.setDuration(300);
            infoText.setVisibility(View.VISIBLE);
            infoText.startAnimation(slideIn);
        } else {
            Animation fadeOutInfo = new AlphaAnimation(1, 0);
            fadeOutInfo.setInterpolator(new AccelerateInterpolator());
            fadeOutInfo.setDuration(100);
            // Visibility is set before the animation starts, so the view keeps its new state
            // without needing an animation listener.
            infoText.setVisibility(View.INVISIBLE);
            infoText.startAnimation(fadeOutInfo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 18: {
                // An empty grantResults array, which a cancelled request produces, leaves the user
                // on the home screen; other request codes fall through the switch with no effect.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openArIntro();
                }

                return;
            }
        }
    }

    /**
     * Shared by the direct click and the permission grant, so both paths play the start sound
     * before switching to ArIntro.
     */
    private void openArIntro() {
        SoundManager.getInstance(getActivity()).playStartSound();
        puzzleActivity.showScreen(MainActivity.Screen.ArIntro);
    }
}
