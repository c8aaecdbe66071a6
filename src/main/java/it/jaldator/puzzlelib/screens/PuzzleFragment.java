/*
 * Loads a drawable resource as a puzzle image, fits it to the game area and hands it to a
 * PuzzleBoard. Later it moves the image onto a board where the user stamps tinted sticker icons by
 * tapping. onCreate reads the image and level from the arguments, and onCreateView inflates the
 * layout and wires the puzzle bar. showContent starts a Picasso load whose Target calls
 * showPuzzle, which builds the game and its shadow grid. onToggle recomputes the size from the
 * real bar height and calls animatePuzzleIn, which creates the stamp board that onTouch adds
 * pieces to. Bar callbacks undo the last piece, clear all pieces after a dialog (request 20), or
 * save a screenshot after a permission check (12) and a dialog (30).
 */
package it.jaldator.puzzlelib.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.board.PuzzleBoard;
import it.jaldator.puzzlelib.board.PuzzleBoard.PuzzleLevel;
import it.jaldator.puzzlelib.core.DeviceUtils;
import it.jaldator.puzzlelib.core.ItemPlacement;
import it.jaldator.puzzlelib.core.PuzzleSize;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.view.CenteredBitmapLayout;
import it.jaldator.puzzlelib.view.FixedSizeImageView;
import it.jaldator.puzzlelib.view.PuzzleBarView;
import it.jaldator.puzzlelib.view.PuzzleContainerView;
import it.jaldator.puzzlelib.view.ShadowView;

import java.util.ArrayList;
import java.util.List;

public class PuzzleFragment extends BackButtonFragment implements ToggleListener, View.OnTouchListener, PuzzleBarListener {

    /**
     * Holds the puzzle game and its shadow grid. onCreateView makes it invisible, showContent
     * shows it, and animatePuzzleIn hides it again once the stamp board takes over.
     */
    private PuzzleContainerView containerView;
    private RelativeLayout puzzleRootLayout;
    private PuzzleBarView puzzleBar;
    /**
     * Set to the puzzle bar in onCreateView and notified after every piece is added or removed, so
     * the bar can react to the current count.
     */
    private ViewEventListener puzzleListener;

    /**
     * -1 means no image was given, and loadPuzzleImage then does nothing.
     */
    private int resourceId = -1;
    /**
     * Replaced in onCreate by the ordinal stored under "level" in the arguments.
     */
    private PuzzleLevel level = PuzzleLevel.PuzzleLevelEasy;
    private PuzzleBoard puzzleGame;
    /**
     * True only while a press that began inside the padded area of the stamp board is in progress.
     * ACTION_UP stamps only when it is set.
     */
    private boolean touching = false;
    /**
     * The stamp board. It stays null until animatePuzzleIn creates it, which is why removePieces,
     * takeScreenshot and onPuzzleBarShown check it first.
     */
    private RelativeLayout puzzleBoard;
    /**
     * Set by onPuzzleBarItemSelected. While it is null, ACTION_UP places nothing.
     */
    private ItemPlacement selectedPiece = null;
    /**
     * Pieces in the order they were placed. The last element is the one removed by
     * onPuzzleBarShown.
     */
    private List<ImageView> pieces = new ArrayList<>();

    private LinearLayout backButtonLayout;

    private RelativeLayout barView;
    private ImageView barViewBg;
    private ShadowView gridView;

    /**
     * Kept in a field so the Target stays strongly reachable during the load, because Picasso
     * holds targets only through weak references.
     */
    private Target bitmapTarget = null;

    /**
     * Returns the image's natural size fitted into the game area minus the padding and a bar
     * estimate, or null with no activity. Both loadPuzzleImage and animatePuzzleIn use it, so the
     * estimate also sets the starting scale of the animation.
     */
    private PuzzleSize computeScaledSize(int resourceId) {
        if (getActivity() == null) return null;

        // Width is the game width minus the inset on both sides; for a game width of 1000 and an
        // inset of 10 that is 980.
        int puzzleWidth = Float.valueOf(puzzleActivity.getGameWidth() - DeviceUtils.getPadding(getActivity()) * 2).intValue();
        // Height also reserves 20% of getGameHeight() for the bar. For getGameHeight() = 1000 and DeviceUtils.getPadding(getActivity()) = 10,
        // this gives 1000 - (200 + 20) = 780.
        int puzzleHeight = Float.valueOf(puzzleActivity.getGameHeight() - (Float.valueOf(puzzleActivity.getGameHeight() * .2f).intValue() + DeviceUtils.getPadding(getActivity()) * 2)).intValue();

        // inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels, so reading
        // the size stays cheap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resourceId, options);
        int width = options.outWidth;
        int height = options.outHeight;

        return DeviceUtils.fitSize(new PuzzleSize(puzzleWidth, puzzleHeight), new PuzzleSize(width, height), false);
    }

    /**
     * Removes every placed piece from the board and empties the list, then notifies the listener.
     * With no pieces or no board it returns early and sends no notification. Runs when the clear
     * dialog returns RESULT_OK.
     */
    private void removePieces() {
        if (pieces.isEmpty() || puzzleBoard == null) {
            return;
        }
        for(ImageView p: pieces) {
            puzzleBoard.removeView(p);
        }
        pieces.clear();
        if(puzzleListener != null) {
            puzzleListener.onViewEvent(this);
        }
    }

    /**
     * Asks Picasso to decode the resource resized to the fitted size. When the load succeeds it
     * calls showPuzzle with the same size.
     */
    private void loadPuzzleImage() {
        if (resourceId == -1) return;
        final PuzzleSize size = computeScaledSize(resourceId);
        bitmapTarget = new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                showPuzzle(bitmap, size);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

        };

        RequestCreator request = Picasso.with(getActivity()).load(resourceId);
        // The resize truncates the fitted size to whole pixels, so 480.7 becomes 480, while
        // showPuzzle still receives the unrounded size.
        request.resize(Float.valueOf(size.width).intValue(), Float.valueOf(size.height).intValue());
        request.into(bitmapTarget);
    }

    /**
     * Plays a sound and shows ConfirmSaveFragment with this fragment as target under request code
     * 30; onActivityResult takes the screenshot when that code comes back with RESULT_OK.
     */
    private void showSaveDialog() {
        SoundManager.getInstance(getActivity()).playSaveSound();
        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ConfirmSaveFragment fragment = new ConfirmSaveFragment();
        fragment.setTargetFragment(this, 30);
        fragment.show(fragmentManager, "ConfirmSaveFragment");
    }

    /**
     * Shows a white overlay that fades out over 50 ms as a camera flash. It then renders the stamp
     * board, with its image and pieces, into an ARGB_8888 bitmap and passes it to saveImage.
     */
    private void takeScreenshot() {

        if (puzzleBoard == null) return;

        //FLASH EFFECT
        final View flashView = new View(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        flashView.setBackgroundResource(android.R.color.white);
        flashView.setVisibility(View.VISIBLE);
        puzzleRootLayout.addView(flashView, params);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(50);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                flashView.clearAnimation();
                flashView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        flashView.startAnimation(anim);

        //END FLASH EFFECT
        Bitmap bitmap = null;
        try {
            // If the bitmap cannot be allocated, the method returns after the flash and nothing is
            // saved.
            bitmap = Bitmap.createBitmap(puzzleBoard.getWidth(), puzzleBoard.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return;
        }

        Canvas canvas = new Canvas(bitmap);

        // Lays the board out at the origin with its declared width and height so that its drawing
        // lines up with the bitmap's top-left corner.
        puzzleBoard.layout(0, 0, puzzleBoard.getLayoutParams().width, puzzleBoard.getLayoutParams().height);
        puzzleBoard.draw(canvas);
        if (puzzleActivity != null && bitmap != null) {
            puzzleActivity.saveImage(bitmap);
        }
    }

    /**
     * Before the view is torn down, cancels Picasso requests tagged with the activity and stops
     * any puzzle generation in progress.
     */
    @Override
    public void onDestroyView() {
        Picasso.with(getActivity()).cancelTag(getActivity());
        if (puzzleGame != null) {
            puzzleGame.cancelGeneration();
        }

        super.onDestroyView();
    }

    /**
     * Reveals the container hidden in onCreateView, then starts loading the puzzle image.
     */
    @Override
    protected void showContent() {
        super.showContent();
        containerView.setVisibility(View.VISIBLE);

        loadPuzzleImage();
    }

    /**
     * Returning true consumes ACTION_DOWN, so later events of the same gesture, including
     * ACTION_UP, reach this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A press counts only inside an inset of DeviceUtils.getPadding(getActivity()) from every edge. With
                // a 500 px wide board and an inset of 10, x must lie in 10..490.
                if (v == puzzleBoard && event.getX() >= DeviceUtils.getPadding(getActivity()) && event.getX() <= puzzleBoard.getWidth() - DeviceUtils.getPadding(getActivity()) && event.getY() >= DeviceUtils.getPadding(getActivity()) && event.getY() <= puzzleBoard.getHeight() - DeviceUtils.getPadding(getActivity())) {
                    touching = true;
                    // The bars are hidden at the start of every valid press on the board.
                    if (puzzleBar != null) {
                        puzzleBar.hideBars();
                    }
                } else {
                    touching = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // With no piece chosen the event is declined, and the method returns before
                // touching is reset.
                if (selectedPiece == null) {
                    return false;
                }

                if (v == puzzleBoard && touching) {
                    // Positions off the board are rejected here. The DOWN check bounded the start
                    // point only.
                    if (event.getX() < 0 || event.getY() < 0 || event.getX() > puzzleBoard.getWidth() || event.getY() > puzzleBoard.getHeight()) {
                        return false;
                    }
                    SoundManager.getInstance(getActivity()).playStampSound();
                    // The stamp is sized from the selected piece's width and height.
                    FixedSizeImageView img = new FixedSizeImageView(selectedPiece.width, selectedPiece.height, getActivity());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // Offsets the drop point by half of selectedPiece.width and selectedPiece.height so the
                    // stamp centres on the finger. For x = 300 and width = 80, the left margin is 260.
                    params.setMargins(Float.valueOf(event.getX() - (selectedPiece.width / 2.0f)).intValue(), Float.valueOf(event.getY() - (selectedPiece.height / 2.0f)).intValue(), 0, 0);
                    // mutate() gives this stamp its own drawable state, so the colour filter does
                    // not tint other uses of the same icon.
                    Drawable d = getResources().getDrawable(selectedPiece.iconId).mutate();
                    if (puzzleBar != null) {
                        Integer color = puzzleBar.getSelectedColor();
                        if (color != null) {
                            // SRC_ATOP paints the chosen colour only over the icon's opaque pixels
                            // and keeps its transparent areas.
                            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                    img.setImageDrawable(d);
                    // The list and the board gain the piece together, which keeps the undo in
                    // onPuzzleBarShown matched with what is on screen.
                    pieces.add(img);
                    puzzleBoard.addView(img, params);
                    if(puzzleListener != null) {
                        puzzleListener.onViewEvent(this);
                    }

                }
                // Reset after every release that gets this far, whether or not a piece was placed.
                touching = false;
                break;
        }

        return true;
    }

    @Override
    protected void onBackButtonClicked() {
        // Returns to the puzzle grid screen; nothing happens without an activity.
        if (puzzleActivity == null) return;

        puzzleActivity.showScreen(MainActivity.Screen.PuzzleGridView, true);
    }

    /**
     * Number of stamps currently on the board.
     */
    public int getPieceCount() {
        return pieces.size();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The back button takes 6.9% of getScreenWidth(). For getScreenWidth() = 1920, that is 132 px.
        int backButtonWidth = (Float.valueOf(puzzleActivity.getScreenWidth() * 0.069f).intValue());

        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(backButtonWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The back button sits the activity's side margin away from the left edge.
        backButtonParams.leftMargin = puzzleActivity.getSideMargin();
        backButtonLayout.setLayoutParams(backButtonParams);


        // The container is resized only when getGamePaddingLeft() is positive; otherwise the inflated layout is
        // kept.
        if (puzzleActivity != null && containerView != null && puzzleActivity.getGamePaddingLeft() > 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(puzzleActivity.getGameWidth(), puzzleActivity.getGameHeight());
            params.leftMargin = puzzleActivity.getGamePaddingLeft();
            containerView.setLayoutParams(params);
        }
        // Loads the puzzle background through the inherited loadImage.
        loadImage(R.drawable.bg_puzzle, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay: no image and the easy level.
        if (getArguments() == null) return;

        resourceId = getArguments().getInt("resourceId", -1);
        // The stored "level" must be a valid PuzzleLevel ordinal; any other value makes the array
        // lookup throw.
        level = PuzzleLevel.values()[getArguments().getInt("level", PuzzleLevel.PuzzleLevelEasy.ordinal())];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) super.onCreateView(inflater, container, savedInstanceState);
        // Inflates into the inherited rootLayout when one exists, otherwise into the root the
        // superclass created. The screen is kept on while this view is shown.
        RelativeLayout parent = rootLayout == null ? root : rootLayout;
        parent.setKeepScreenOn(true);
        View view = inflater.inflate(R.layout.puzzle_fragment, parent, true);

        backgroundView = view.findViewById(R.id.background);

        containerView = view.findViewById(R.id.containerView);
        containerView.setVisibility(View.INVISIBLE);
        puzzleRootLayout = view.findViewById(R.id.thisRootLayout);

        backButton = view.findViewById(R.id.back_button);
        // The back button starts hidden.
        backButton.setVisibility(View.INVISIBLE);
        puzzleBar = view.findViewById(R.id.puzzleBarView);
        // The bar is both the delegate that reports bar actions and the listener told about piece
        // changes.
        puzzleListener = puzzleBar;
        backButtonLayout = view.findViewById(R.id.back_button_layout);

        if(puzzleBar != null) {
            puzzleBar.setDelegate(this);
            barView = puzzleBar.findViewById(R.id.barView);
            barViewBg = puzzleBar.findViewById(R.id.barViewBg);
        }

        return root;
    }

    /**
     * Builds the puzzle game from the loaded bitmap inside containerView, passing itself as a
     * listener. It adds the shadow grid from the game's bitmap, which is why the game must exist
     * first, and starts the game at the level from the arguments.
     */
    private void showPuzzle(Bitmap bitmap, PuzzleSize size) {
        puzzleGame = new PuzzleBoard(getActivity(), bitmap, size, resourceId, containerView, puzzleActivity.getGameWidth(), puzzleActivity.getGameHeight(), this);
        addGridView(puzzleGame.getBitmap(), size);
        puzzleGame.startGame(level);
    }

    @Override
    public void onPuzzleBarReset(PuzzleBarView puzzleBarView) {

        if (getActivity() == null) return;

        // Saving needs WRITE_EXTERNAL_STORAGE. Without it, request code 12 is sent and
        // onRequestPermissionsResult opens the dialog once the permission is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
        } else {
            showSaveDialog();
        }
    }

    /**
     * Creates the stamp board at the position where the game was centred and puts a
     * CenteredBitmapLayout of the image inside it. It then animates the board to the centre of the
     * area above the bar while scaling it from the old size to the new one, and fades the bar in.
     */
    private void animatePuzzleIn(Bitmap bitmap, PuzzleSize size) {
        SoundManager.getInstance(getActivity()).playStickerModeSound();
        // Rounds up so the board never cuts off a fractional pixel. For size.width = 480.4 and an
        // inset of 10, the width is ceil(500.4) = 501.
        final int width = Double.valueOf(Math.ceil(size.width + (DeviceUtils.getPadding(getActivity()) * 2))).intValue();
        final int height = Double.valueOf(Math.ceil(size.height + (DeviceUtils.getPadding(getActivity()) * 2))).intValue();

        puzzleBoard = new RelativeLayout(getActivity());

        RelativeLayout.LayoutParams paramsPuzzleBoard = new RelativeLayout.LayoutParams(width, height);
        paramsPuzzleBoard.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsPuzzleBoard.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Centres the board in the getGameWidth() by getGameHeight() area, then shifts it by getGamePaddingLeft(). For getGameWidth() = 1000 and
        // width = 501, ceil(249.5) = 250 plus getGamePaddingLeft().
        final int fromX = Double.valueOf(Math.ceil((puzzleActivity.getGameWidth() - width) / 2f)).intValue() + puzzleActivity.getGamePaddingLeft();
        final int fromY = Double.valueOf(Math.ceil((puzzleActivity.getGameHeight() - height) / 2f)).intValue();
        paramsPuzzleBoard.setMargins(fromX, fromY, 0, 0);

        puzzleBoard.setOnTouchListener(this);
        CenteredBitmapLayout centeredView = new CenteredBitmapLayout(bitmap, size, getActivity());
        RelativeLayout.LayoutParams centerViewParams = new RelativeLayout.LayoutParams(width, height);
        centerViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        centerViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        puzzleBoard.addView(centeredView, centerViewParams);
        puzzleRootLayout.addView(puzzleBoard, paramsPuzzleBoard);
        // The game container is hidden so only the new board shows the image.
        containerView.setVisibility(View.INVISIBLE);
        // The back button and its layout are raised above the newly added board.
        puzzleRootLayout.bringChildToFront(backButton);
        backButtonLayout.bringToFront();
        puzzleBar.setVisibility(View.VISIBLE);

        // This size reserves 20% of getGameHeight() for the bar, while the size passed in reserves the bar's
        // height plus a third of it. The scale animates from their ratio back to 1. With height = 780
        // versus 700 and an inset of 10, it starts at 800 / 720 = 1.11.
        PuzzleSize computedSize = computeScaledSize(resourceId);

        float startScaleY = (computedSize.height + (DeviceUtils.getPadding(getActivity()) * 2))
                / (size.height + (DeviceUtils.getPadding(getActivity()) * 2));
        float startScaleX = (computedSize.width + (DeviceUtils.getPadding(getActivity()) * 2))
                / (size.width + (DeviceUtils.getPadding(getActivity()) * 2));

        final int toX = Float.valueOf(((puzzleActivity.getGameWidth() / 2f) - ((size.width + (DeviceUtils.getPadding(getActivity()) * 2)) / 2f))).intValue() + puzzleActivity.getGamePaddingLeft();
        // Centres vertically in the height left above the bar. For a game height of 1000, a bar of
        // 100 and a board of 720, toY is 450 - 360 = 90.
        final int toY = Float.valueOf((((puzzleActivity.getGameHeight() - barView.getHeight()) / 2f) - ((size.height + (DeviceUtils.getPadding(getActivity()) * 2)) / 2f))).intValue();

        // Scaling pivots on the board's centre, so it shrinks or grows in place while it moves.
        ScaleAnimation sa = new ScaleAnimation(startScaleX, 1.0f, startScaleY, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        sa.setDuration(500);

        // Moves by the absolute offset from the start margins to the target, for example toX -
        // fromX in x.
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, (toX - fromX), Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, (toY - fromY));
        ta.setDuration(500);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                puzzleBoard.clearAnimation();


                // View animations do not move the layout position, so the end margins are set to
                // toX and toY to keep the board where the animation left it.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) puzzleBoard.getLayoutParams();
                layoutParams.setMargins(
                        toX,
                        toY,
                        0,
                        0);
                puzzleBoard.setLayoutParams(layoutParams);

                puzzleBar.bringToFront();
                backButtonLayout.bringToFront();


                // Once the board is in place, the game's resetPieces is called.
                puzzleGame.resetPieces();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Passing true shares the set's linear interpolator with both the scale and the
        // translation.
        AnimationSet as = new AnimationSet(true);
        as.setInterpolator(new LinearInterpolator());
        as.addAnimation(sa);
        as.addAnimation(ta);

        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                puzzleBoard.clearAnimation();

                backButtonLayout.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        puzzleBoard.startAnimation(as);

        // The bar fades in while running the puzzle_bar_layout animation, and its background runs
        // the same animation without the fade. Both last 500 ms, like the board.
        AnimationSet as2 = new AnimationSet(true);
        as2.setInterpolator(new LinearInterpolator());
        as2.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.puzzle_bar_layout);
        anim.setDuration(500);
        as2.addAnimation(anim);
        barView.startAnimation(as2);
        Animation anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.puzzle_bar_layout);
        anim2.setDuration(500);
        barViewBg.startAnimation(anim2);


    }

    /**
     * Adds a ShadowView of the game's bitmap, sized to the rounded-up image plus the inset on each
     * side. It is centred in the game area the same way the board was placed. It does nothing if
     * there is no container.
     */
    private void addGridView(Bitmap bitmap, PuzzleSize size) {

        if (containerView == null) {
            return;
        }

        gridView = new ShadowView(bitmap, Float.valueOf((float) Math.ceil(size.width)).intValue(), Float.valueOf((float) Math.ceil(size.height)).intValue(), DeviceUtils.getPadding(getActivity()), getActivity());
        final int width = Double.valueOf(Math.ceil(size.width + (DeviceUtils.getPadding(getActivity()) * 2))).intValue();
        final int height = Double.valueOf(Math.ceil(size.height + (DeviceUtils.getPadding(getActivity()) * 2))).intValue();
        RelativeLayout.LayoutParams paramsGv = new RelativeLayout.LayoutParams(width, height);
        paramsGv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsGv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // These margins are inside containerView, which already carries the getGamePaddingLeft() left margin, so
        // getGamePaddingLeft() is not added here.
        paramsGv.setMargins(
                Double.valueOf(Math.ceil((puzzleActivity.getGameWidth() - width) / 2f)).intValue(),
                Double.valueOf(Math.ceil((puzzleActivity.getGameHeight() - height) / 2f)).intValue(),
                0,
                0);
        containerView.addView(gridView, paramsGv);
    }

    /**
     * Fits the image again, this time using the measured bar height instead of the 20% estimate in
     * computeScaledSize, and animates the stamp board in at that size. The expanded flag does not
     * change this path.
     */
    @Override
    public void onToggle(boolean expanded) {
        if (getActivity() == null) return;

        if (containerView == null) {
            return;
        }

        int puzzleWidth = Float.valueOf(puzzleActivity.getGameWidth() - DeviceUtils.getPadding(getActivity()) * 2).intValue();
        // Reserves the bar height plus a third of it, using integer division. A bar of 100 px
        // reserves 100 + 33, plus twice DeviceUtils.getPadding(getActivity()).
        int puzzleHeight = Float.valueOf(puzzleActivity.getGameHeight() - (barView.getHeight() + (barView.getHeight() / 3) * 1.0f + DeviceUtils.getPadding(getActivity()) * 2)).intValue();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the bounds are decoded, as in computeScaledSize.
        BitmapFactory.decodeResource(getActivity().getResources(), resourceId, options);
        int width = options.outWidth;
        int height = options.outHeight;

        PuzzleSize size = DeviceUtils.fitSize(new PuzzleSize(puzzleWidth, puzzleHeight), new PuzzleSize(width, height), false);

        animatePuzzleIn(puzzleGame.getBitmap(), size);
    }

    @Override
    public void onToggleAt(int percentage, boolean isUp) {
        // Nothing happens until addGridView has created the grid.
        if (gridView == null) return;

        // The grid fades twice as fast as the toggle progresses and reaches 0 at about 50%. For alpha
        // = 255 at 30%, alpha = 255 - 2 * 76 = 103.
        int currentPercentage = Math.round(Float.valueOf(gridView.alpha * percentage / 100.0f).intValue());
        int alpha = gridView.alpha - (currentPercentage * 2);
        // Clamped because larger percentages overshoot: with alpha 255 at 60%, 255 - 2 * 153 is
        // negative, so alpha becomes 0.
        if (alpha < 0) {
            alpha = 0;
        }
        gridView.setAlpha(alpha);
    }

    @Override
    public void onPuzzleBarItemSelected(PuzzleBarView puzzleBarView, ItemPlacement itemPlacement) {
        // Replaces the current choice; later releases stamp this piece.
        selectedPiece = itemPlacement;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 12: {
                // Only the first grant result is checked; if it is denied or empty, nothing is
                // shown.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSaveDialog();
                }
                return;
            }
        }

    }

    @Override
    public void onPuzzleBarShown(PuzzleBarView puzzleBarView) {
        // Removes the most recently placed piece, plays the erase sound and notifies the listener.
        // With no pieces or no board it returns silently.
        if (pieces.isEmpty() || puzzleBoard == null) {
            return;
        }
        SoundManager.getInstance(getActivity()).playEraseSound();

        puzzleBoard.removeView(pieces.get(pieces.size() - 1));
        pieces.remove(pieces.size() - 1);
        if(puzzleListener != null) {
            puzzleListener.onViewEvent(this);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 20: erase dialog, 30: save image dialog
        switch (requestCode) {
            // Any other code, or any result other than RESULT_OK, is ignored.
            case 20:
                if (resultCode == Activity.RESULT_OK) {
                    removePieces();
                }
                break;
            case 30:
                if (resultCode == Activity.RESULT_OK) {
                    takeScreenshot();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPuzzleBarHidden(PuzzleBarView puzzleBarView) {
        if (getActivity() == null) return;


        SoundManager.getInstance(getActivity()).playEraseSound();
        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Shows ClearStickersFragment with this fragment as target under request code 20; a
        // RESULT_OK for that code removes all pieces in onActivityResult.
        ClearStickersFragment fragment = new ClearStickersFragment();
        fragment.setTargetFragment(this, 20);
        fragment.show(fragmentManager, "ClearStickersFragment");
    }
}
