/*
 * Runs a bottom toolbar for the puzzle screen: two stamp buttons each open a VerticalPopup of
 * three items with a matching color picker layout, and opening one side closes the other. The
 * back, erase and save buttons close any open popup and then call the PuzzleBarListener delegate.
 * Every child is looked up and wired in onFinishInflate, so clicks and color changes only work
 * after inflation. Popups are built on click, placed above their button, and removed after an exit
 * animation. The last item position and color for each side are kept here and handed to each new
 * popup, while the fragment reports piece counts through onViewEvent to enable back and erase.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.ItemPlacement;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.screens.PuzzleBarListener;
import it.jaldator.puzzlelib.screens.PuzzleFragment;
import it.jaldator.puzzlelib.screens.PuzzleItemListener;
import it.jaldator.puzzlelib.screens.ViewEventListener;

/**
 * Listens to its own buttons, both color pickers, item picks from either popup and view events
 * from the fragment, and tells them apart by comparing the sender with the fields below.
 */
public class PuzzleBarView extends RelativeLayout implements View.OnClickListener,
    GradientView.ColorChangeListener, PuzzleItemListener, ViewEventListener
{
    /**
     * Receives item picks and the back, erase and save actions; each of those button actions
     * returns early while this is null.
     */
    private PuzzleBarListener delegate;

    private RelativeLayout barView;
    private LinearLayout barLayout;

    private ImageView rightStampButton;
    private ImageView leftStampButton;
    private ImageView eraseButton;
    private ImageView backButton;
    private ImageView saveButton;
    private VerticalPopup rightStickerBar;
    private VerticalPopup leftStickerBar;

    /**
     * Item position last picked in each popup, -1 meaning none; picking on one side resets the
     * other to -1, and the value is passed into every new popup built for that side.
     */
    private int leftSelection = -1;
    private int rightSelection = -1;

    private LinearLayout leftColorLayout;
    private LinearLayout rightColorLayout;

    private GradientView leftColorPicker;
    private GradientView rightColorPicker;

    /**
     * Last color per side, applied to a popup when it is built; the left one stays null when the
     * resource flag turns the left color picker off.
     */
    private Integer leftSelectedColor;
    private Integer rightSelectedColor;

    /**
     * Builds a fresh popup sized from the stamp button and adds it as a child of this view; it
     * must run after layout, since it reads widths, heights and offsets.
     */
    private void createRightBar() {
        int width = rightStampButton.getWidth();
        int height = rightStampButton.getHeight();

        // The last argument is 5% of the bar height, truncated: a 400px bar gives 20.
        rightStickerBar = new VerticalPopup(getContext(), width, height, rightSelection,Float.valueOf((barView.getHeight() * 0.05f)).intValue());
        rightStickerBar.setDelegate(this);

        rightStickerBar.addItem(R.drawable.button_stamp_right1, 0);
        rightStickerBar.addItem(R.drawable.button_stamp_right2, 1);
        rightStickerBar.addItem(R.drawable.button_stamp_right3, 2);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Centers the popup horizontally over the button and puts its bottom at this view's
        // bottom. Example: button left 40 inside a parent at 200, button width 80 and popup width
        // 120 give 240 - 20 = 220; a 600px view with a 350px popup gives a top margin of 250.
        layoutParams.setMargins(
                rightStampButton.getLeft() +
                        ((LinearLayout) rightStampButton.getParent()).getLeft()
                        - Float.valueOf((rightStickerBar.getPreferredWidth()-rightStampButton.getWidth())/2.0f).intValue(),
                getHeight() - rightStickerBar.getPreferredHeight(),
                0,0
        );

        addView(rightStickerBar, layoutParams);
        // Picks up a color chosen before this popup existed.
        if (rightSelectedColor!=null) {
            rightStickerBar.setSelectedColor(rightSelectedColor);
        }
    }

    /**
     * Mirror of createRightBar for the left side.
     */
    private void createLeftBar() {
        int width = leftStampButton.getWidth();
        int height = leftStampButton.getHeight();

        leftStickerBar = new VerticalPopup(getContext(), width,height, leftSelection,Float.valueOf((barView.getHeight() * 0.05f)).intValue());
        leftStickerBar.setDelegate(this);

        leftStickerBar.addItem(R.drawable.button_stamp_left1, 0);
        leftStickerBar.addItem(R.drawable.button_stamp_left2, 1);
        leftStickerBar.addItem(R.drawable.button_stamp_left3, 2);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(
                leftStampButton.getLeft() +
                        ((LinearLayout) leftStampButton.getParent()).getLeft()
                        - Float.valueOf((leftStickerBar.getPreferredWidth()-leftStampButton.getWidth())/2.0f).intValue(),
                getHeight() - leftStickerBar.getPreferredHeight(),
                0,0
        );

        addView(leftStickerBar, layoutParams);
        if (leftSelectedColor!=null) {
            leftStickerBar.setSelectedColor(leftSelectedColor);
        }
    }

    /**
     * Does nothing unless a left popup exists, is enabled and is visible, so repeated calls and
     * calls during an exit animation have no effect.
     */
    public void hideLeftBar() {
        if (leftStickerBar == null) {
            return;
        }

        if (!leftStickerBar.isEnabled()) {
            return;
        }

        if (leftStickerBar.getVisibility()!=View.VISIBLE) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.exit_from_top);
        // Kept in a final local because the field can be replaced by a new popup before the
        // animation ends.
        final VerticalPopup leaving = leftStickerBar;
        // Disabling marks the popup as leaving, which onClick checks to build a new one instead of
        // reusing this one.
        leftStickerBar.setVisibility(GONE);
        leftStickerBar.setEnabled(false);
        leftStickerBar.setOnClickListener(null);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted rather than done inside the animation callback, and the field
                // is cleared only if no replacement popup was created in the meantime.
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(leaving);
                        if (leftStickerBar == leaving)
                            leftStickerBar = null;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        leftStickerBar.startAnimation(anim);

        // The left color layout fades out along with the popup.
        fadeOut(leftColorLayout);
    }

    /**
     * Same teardown as hideLeftBar, for the right popup and the right color layout.
     */
    public void hideRightBar() {
        if (rightStickerBar == null) {
            return;
        }

        if (!rightStickerBar.isEnabled()) {
            return;
        }

        if (rightStickerBar.getVisibility()!=View.VISIBLE) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.exit_from_top);
        final VerticalPopup leaving = rightStickerBar;
        rightStickerBar.setVisibility(GONE);
        rightStickerBar.setEnabled(false);
        rightStickerBar.setOnClickListener(null);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(leaving);
                        if (rightStickerBar == leaving)
                            rightStickerBar = null;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rightStickerBar.startAnimation(anim);

        fadeOut(rightColorLayout);
    }

    /**
     * Each stamp button builds its popup if needed, closes the other side's popup and shows its
     * own; the other three buttons close both popups and then call the delegate.
     */
    @Override
    public void onClick(View v) {
        if (v==rightStampButton) {
            SoundManager.getInstance(getContext()).playClickSound();

            // A popup still leaving is disabled: a new one takes its place.
            if (rightStickerBar == null || !rightStickerBar.isEnabled()) {
                createRightBar();
            }
            hideLeftBar();
            showLayout(rightStickerBar);
            // Keeps the button row drawn above the newly added popup.
            barLayout.bringToFront();
        } else if (v == leftStampButton) {
            SoundManager.getInstance(getContext()).playClickSound();

            // A popup still leaving is disabled: a new one takes its place.
            if (leftStickerBar == null || !leftStickerBar.isEnabled()) {
                createLeftBar();
            }
            hideRightBar();

            showLayout(leftStickerBar);
            barLayout.bringToFront();
        } else if (v == backButton) {
            // Without a delegate these buttons also leave the popups open.
            if (delegate == null) {
                return;
            }
            hideBars();
            delegate.onPuzzleBarShown(this);
        } else if (v == eraseButton) {
            if (delegate == null) {
                return;
            }
            hideBars();
            delegate.onPuzzleBarHidden(this);
        } else if (v == saveButton) {
            if (delegate == null) {
                return;
            }
            hideBars();
            delegate.onPuzzleBarReset(this);
        }
    }

    /**
     * Looks up every child by id; a missing id makes findViewById return null and the listener
     * call right after it throws a NullPointerException.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        rightStampButton = (ImageView) findViewById(R.id.button_stamp_right);
        rightStampButton.setOnClickListener(this);

        leftStampButton = (ImageView) findViewById(R.id.button_stamp_left_sticker);
        leftStampButton.setOnClickListener(this);

        eraseButton = (ImageView) findViewById(R.id.button_erase_sticker);
        eraseButton.setOnClickListener(this);
        // Back and erase stay disabled until onViewEvent reports at least one piece.
        eraseButton.setEnabled(false);

        backButton = (ImageView) findViewById(R.id.button_back_sticker);
        backButton.setOnClickListener(this);
        backButton.setEnabled(false);

        saveButton = (ImageView) findViewById(R.id.button_save);
        saveButton.setOnClickListener(this);

        barLayout = (LinearLayout) findViewById(R.id.barViewLayout);

        barView = (RelativeLayout) findViewById(R.id.barView);

        rightColorLayout = (LinearLayout) findViewById(R.id.stamp_right_color_picker_view_layout);
        rightColorPicker = (GradientView) findViewById(R.id.stamp_right_color_picker_view);
        rightColorPicker.setOnColorChangedListener(this);

        leftColorLayout = (LinearLayout) findViewById(R.id.stamp_left_color_picker_view_layout);
        leftColorPicker = (GradientView) findViewById(R.id.stamp_left_color_picker_view);
        // Without the left picker no color listener is set, and the left color stays null.
        boolean hasLeftColorPicker = getResources().getBoolean(R.bool.has_left_stamp_color_picker);
        if (hasLeftColorPicker) {
            leftSelectedColor = getResources().getColor(R.color.sticker_default_color);
            leftColorPicker.setOnColorChangedListener(this);
        } else {
            leftSelectedColor = null; // No left color picker
        }
        rightSelectedColor = getResources().getColor(R.color.sticker_default_color);
    }

    public PuzzleBarView(Context context) {
        super (context);
    }

    public PuzzleBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PuzzleBarView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setDelegate(PuzzleBarListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Sets VISIBLE before animating alpha from 0 to 1, so the view stays shown after its animation
     * is cleared at the end.
     */
    private void fadeIn(final View target) {
        if (target == null) {
            return;
        }

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.clearAnimation();
                target.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        target.setVisibility(VISIBLE);
        target.startAnimation(anim);
    }

    /**
     * Returns the color of whichever side alone has a selection: a right selection of 2 with left
     * at -1 gives rightSelectedColor. With no selection on either side it returns null, and a left
     * result is null when the left picker is off.
     */
    public Integer getSelectedColor() {
        Integer result = null;
        if (leftSelection == -1 && rightSelection != -1) {
            result = rightSelectedColor;
        } else {
            if (leftSelection != -1 && rightSelection == -1) {
                result = leftSelectedColor;
            }
        }
        return result;
    }

    /**
     * Skipped for views that are not visible; otherwise sets INVISIBLE first so the view stays
     * hidden once the fade ends while still keeping its space in the layout.
     */
    private void fadeOut(final View target) {
        if (target == null) {
            return;
        }

        if (target.getVisibility()!=View.VISIBLE) {
            return;
        }

        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.clearAnimation();
                target.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        target.setVisibility(INVISIBLE);
        target.startAnimation(anim);
    }

    public void hideBars() {
        hideLeftBar();
        hideRightBar();
    }

    /**
     * Does nothing for null or already visible popups, so a shown popup is not animated again;
     * otherwise it slides the popup in and fades in the matching color layout, the left one only
     * when the resource flag enables it.
     */
    public void showLayout(final RelativeLayout popup) {
        if (popup == null) {
            return;
        }

        if (popup.getVisibility() == VISIBLE) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_bottom);
        popup.setVisibility(VISIBLE);
        popup.startAnimation(anim);

        if (popup == leftStickerBar) {
            boolean hasLeftColorPicker = getResources().getBoolean(R.bool.has_left_stamp_color_picker);
            if (hasLeftColorPicker) {
                fadeIn(leftColorLayout);
            }
        } else if (popup == rightStickerBar) {
            fadeIn(rightColorLayout);
        }
    }

    /**
     * Stores the color even when no popup is open, so createRightBar or createLeftBar can apply it
     * later.
     */
    @Override
    public void onColorChanged(GradientView gradientView, int color) {
        if (gradientView == rightColorPicker) {
            rightSelectedColor = color;
            if (rightStickerBar != null) {
                rightStickerBar.setSelectedColor(color);
            }
        } else if (gradientView == leftColorPicker) {
            leftSelectedColor = color;
            if (leftStickerBar != null) {
                leftStickerBar.setSelectedColor(color);
            }
        }
    }

    /**
     * Keeps the selection exclusive across sides; a popup matching neither field leaves both
     * positions unchanged, but the delegate is still told.
     */
    @Override
    public void onPuzzleItemSelected(VerticalPopup verticalPopup,
                                     ItemPlacement itemPlacement, int position) {
        if (verticalPopup == rightStickerBar) {
            leftSelection = -1;
            rightSelection = position;
        } else if (verticalPopup == leftStickerBar) {
            rightSelection = -1;
            leftSelection = position;
        }
        if (delegate != null) {
            delegate.onPuzzleBarItemSelected(this, itemPlacement);
        }
    }

    /**
     * Back and erase are enabled exactly when the fragment has at least one piece.
     */
    @Override
    public void onViewEvent(PuzzleFragment sender) {
        backButton.setEnabled(sender.getPieceCount()>0);
        eraseButton.setEnabled(sender.getPieceCount()>0);
    }

}
