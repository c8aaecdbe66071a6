/*
 * Opens the puzzle screen through MainActivity with the puzzle1 drawable and a level, waits for
 * the pieces to scatter, then plays it by touch. solve drops every piece on its place, while
 * dropAt and tapBoard send touches through the window's decor view so that anything laid over the
 * board gets them first. After completion the tests work the sticker bar: picking stickers and
 * colours, stamping, undo, erase with confirmation, and save behind a storage permission request.
 * Sounds are checked by reading SoundManager's private SoundPool through its shadow, and Picasso
 * is reset after each test.
 */
package it.jaldator.puzzlelib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.RobolectricHost;
import it.jaldator.puzzlelib.MainActivity;
import it.jaldator.puzzlelib.MainActivity.Screen;
import it.jaldator.puzzlelib.board.PuzzleBoard.PuzzleLevel;
import it.jaldator.puzzlelib.core.DeviceUtils;
import it.jaldator.puzzlelib.core.Piece;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.view.CenteredBitmapLayout;
import it.jaldator.puzzlelib.view.GradientView;
import it.jaldator.puzzlelib.view.PuzzleBarView;
import it.jaldator.puzzlelib.view.PuzzlePieceView;
import it.jaldator.puzzlelib.view.VerticalPopup;

/** The puzzle screen as MainActivity opens it with a picture and a level, played to the end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleFragmentTest {
    private MainActivity activity;
    private PuzzleFragment fragment;

    @After
    public void tearDown() throws Exception {
        // Resets Picasso after every test so a later one starts from its initial state.
        RobolectricHost.resetPicasso();
    }

    private List<PuzzlePieceView> pieces() {
        List<PuzzlePieceView> list = new ArrayList<>();
        ViewGroup container = activity.findViewById(R.id.containerView);
        // The null check makes the list empty before the screen has laid out its container.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof PuzzlePieceView) {
                list.add((PuzzlePieceView) container.getChildAt(i));
            }
        }
        return list;
    }

    private boolean allScattered() {
        for (PuzzlePieceView view : pieces()) {
            if (view.getPiece().getStatus() != Piece.PieceStatus.kPuzzleStatusDisposed) return false;
        }
        // An empty list counts as not scattered, so the wait in open goes on until pieces exist.
        return !pieces().isEmpty();
    }

    /** Opens the puzzle screen and waits until its pieces lie scattered beside the board. */
    private void open(PuzzleLevel level) throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        // The screen reads the picture from resourceId and the level as its enum ordinal.
        args.putInt("resourceId", R.drawable.puzzle1);
        args.putInt("level", level.ordinal());
        activity.showScreen(Screen.Puzzle, args, false);
        // Up to 80 rounds of 250 ms, 20 s of looper time in all, after which the scatter must be
        // done.
        for (int i = 0; i < 80 && !allScattered(); i++) {
            RobolectricHost.idle(250);
        }
        assertTrue(allScattered());
        fragment = (PuzzleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A point inside the piece's outline, in the piece view's coordinates. */
    private static Point grabPoint(PuzzlePieceView view) {
        RectF bounds = new RectF();
        // The centre of the path's bounds can fall in a notch of the outline, so it is only a
        // starting point.
        view.getPiecePath().computeBounds(bounds, true);
        Region region = new Region();
        region.setPath(view.getPiecePath(), new Region(0, 0, view.getPieceWidth(), view.getPieceHeight()));
        Point grab = new Point(Math.round(bounds.centerX()), Math.round(bounds.centerY()));
        // Stepping right one pixel at a time until the region holds the point gives a point truly
        // inside the piece's outline.
        while (!region.contains(grab.x, grab.y)) {
            grab.x++;
        }
        return grab;
    }

    /** Drags every piece by a point inside its outline and lets go where it belongs. */
    private void solve() throws InterruptedException {
        for (PuzzlePieceView view : pieces()) {
            Point grab = grabPoint(view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // The board follows the finger by its screen position: the grab point keeps its offset.
            touch(view, MotionEvent.ACTION_DOWN, grab.x, grab.y);
            // Down is sent at the grab point in the view's own coordinates. Up is offset from it
            // by the anchor minus the current margin, so a board that moves the piece by the
            // finger's travel puts the corner on the anchor. For example, margin 50, anchor 300
            // and grab 40 give down at 40 and up at 290, a travel of 250 that moves the corner
            // from 50 to 300.
            touch(view, MotionEvent.ACTION_UP, view.getAnchorX() + grab.x - params.leftMargin,
                    view.getAnchorY() + grab.y - params.topMargin);
        }
        // 1.5 s let the snaps and the completion that follows them finish.
        RobolectricHost.idle(1500);
    }

    /** Whether the fail sound played since the last call. */
    private boolean failSoundPlayed() throws Exception {
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        // The shadow of the shared manager's pool records which resources were played.
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(SoundManager.getInstance(activity)));
        boolean played = sounds.wasResourcePlayed(R.raw.fail);
        // Clearing the record makes each call report only what played since the previous one,
        // which is why the test calls it once before its first drop.
        sounds.clearPlayed();
        return played;
    }

    /**
     * Grabs the piece where the window shows it and lets go at (x, y) of the pieces' container,
     * through everything the window lays over it.
     */
    private void dropAt(PuzzlePieceView view, int x, int y) throws InterruptedException {
        Point grab = grabPoint(view);
        int[] piece = new int[2];
        int[] container = new int[2];
        // Both locations are on screen, so the down point is where the window shows the grab
        // point, and the up point is (x, y) of the container converted to the screen.
        view.getLocationOnScreen(piece);
        activity.findViewById(R.id.containerView).getLocationOnScreen(container);
        View window = activity.getWindow().getDecorView();
        // Sending to the decor view rather than to the piece lets whatever the window lays on top
        // handle the touch first.
        touch(window, MotionEvent.ACTION_DOWN, piece[0] + grab.x, piece[1] + grab.y);
        touch(window, MotionEvent.ACTION_UP, container[0] + x, container[1] + y);
        RobolectricHost.idle(500);
    }

    /** The finished picture the stickers go on. */
    private RelativeLayout board() {
        ViewGroup root = activity.findViewById(R.id.thisRootLayout);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The finished picture is the RelativeLayout in the root whose first child is a
            // CenteredBitmapLayout; before completion there is none and this returns null.
            if (child instanceof RelativeLayout && ((RelativeLayout) child).getChildCount() > 0
                    && ((RelativeLayout) child).getChildAt(0) instanceof CenteredBitmapLayout) {
                return (RelativeLayout) child;
            }
        }
        return null;
    }

    /** A tap on the board where the window shows it, through everything drawn above it. */
    private void tapBoard(int x, int y) throws InterruptedException {
        int[] at = new int[2];
        // The board's window location turns (x, y) on the board into decor view coordinates for
        // the tap.
        board().getLocationInWindow(at);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
        RobolectricHost.idle(250);
    }

    private void click(int id) throws InterruptedException {
        assertTrue(activity.findViewById(id).performClick());
        RobolectricHost.idle(500);
    }

    private List<VerticalPopup> shownPopups() {
        PuzzleBarView bar = activity.findViewById(R.id.puzzleBarView);
        List<VerticalPopup> popups = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof VerticalPopup && bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                popups.add((VerticalPopup) bar.getChildAt(i));
            }
        }
        return popups;
    }

    /** Opens a stamp button's popup and picks its sticker at the given row. */
    private void pickSticker(int stampButton, int row) throws InterruptedException {
        click(stampButton);
        List<VerticalPopup> shown = shownPopups();
        // Exactly one popup must be open after the button, so the row is picked from that popup.
        assertEquals(1, shown.size());
        VerticalPopup popup = shown.get(0);
        // The popup's rows are the children of its tracks group, with row 0 the first sticker.
        assertTrue(((ViewGroup) popup.findViewById(R.id.tracks)).getChildAt(row).performClick());
        RobolectricHost.idle(250);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void everyPieceOnItsPlaceCompletesTheHardPuzzleAndOpensStickerMode() throws Exception {
        open(PuzzleLevel.PuzzleLevelHard);
        // The hard level cuts puzzle1 into 24 pieces; until the puzzle is solved the bar is hidden
        // and the finished board is absent.
        assertEquals(24, pieces().size());
        View bar = activity.findViewById(R.id.puzzleBarView);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertNull(board());

        solve();

        assertEquals(View.VISIBLE, bar.getVisibility());
        // After the last piece the bar shows and the pieces' container is hidden behind the
        // finished board.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.containerView).getVisibility());
        RelativeLayout board = board();
        assertNotNull(board);
        // The finished picture sits above the bar.
        int[] boardAt = new int[2];
        int[] barAt = new int[2];
        board.getLocationInWindow(boardAt);
        activity.findViewById(R.id.barView).getLocationInWindow(barAt);
        // The board's bottom edge, its window y plus its height, must not pass the top of barView.
        assertTrue(boardAt[1] + board.getHeight() <= barAt[1]);
        // Nothing is stamped yet, so undo and erase take no taps.
        assertFalse(activity.findViewById(R.id.button_back_sticker).isEnabled());
        assertFalse(activity.findViewById(R.id.button_erase_sticker).isEnabled());
    }

    @Test
    public void aWrongDropOnTheBoardPlaysTheFailSoundAndADropBesideItDoesNot() throws Exception {
        open(PuzzleLevel.PuzzleLevelEasy);
        PuzzlePieceView view = null;
        for (PuzzlePieceView each : pieces()) {
            // The piece whose place is the picture's top left corner, so its anchor is that corner
            // itself.
            if (each.getPieceLeft() == 0 && each.getPieceTop() == 0) {
                view = each;
            }
        }
        Piece piece = view.getPiece();
        Point grab = grabPoint(view);
        // The picture's top left corner in the container; the board is the picture and its padding.
        int left = view.getAnchorX();
        int top = view.getAnchorY();
        // This call only clears any sound played while opening.
        failSoundPlayed();

        // On the board, one piece width right of its place.
        dropAt(view, left + piece.getWidth() + grab.x, top + grab.y);
        // The first drop puts the corner one piece width right of the place, still on the board,
        // so the piece stays Disposed and the fail sound plays.
        assertEquals(Piece.PieceStatus.kPuzzleStatusDisposed, piece.getStatus());
        assertTrue(failSoundPlayed());

        // Just left of the board.
        dropAt(view, left - DeviceUtils.getPadding(activity) - 5, top + grab.y);
        // Padding plus 5 px left of the picture corner lies off the board, so a drop there plays
        // no sound.
        assertFalse(failSoundPlayed());
    }

    @Test
    public void aTapStampsThePickedStickerInThePickedColourAndUndoRemovesIt() throws Exception {
        open(PuzzleLevel.PuzzleLevelEasy);
        solve();
        pickSticker(R.id.button_stamp_left_sticker, 1);
        GradientView picker = activity.findViewById(R.id.stamp_left_color_picker_view);
        assertEquals(View.VISIBLE, ((View) picker.getParent()).getVisibility());
        // A touch at the picker's centre picks a colour that must differ from the default sticker
        // colour.
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f);
        Integer color = ((PuzzleBarView) activity.findViewById(R.id.puzzleBarView)).getSelectedColor();
        assertNotEquals(activity.getResources().getColor(R.color.sticker_default_color), (int) color);

        tapBoard(200, 150);

        // Here getPieceCount counts the stamped stickers.
        assertEquals(1, fragment.getPieceCount());
        ImageView sticker = (ImageView) board().getChildAt(board().getChildCount() - 1);
        // Row 1 of the left stamp popup picks the button_stamp_left2 drawable, and the sticker's
        // bitmap must match it pixel for pixel.
        Bitmap picked = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.button_stamp_left2)).getBitmap();
        assertTrue(((BitmapDrawable) sticker.getDrawable()).getBitmap().sameAs(picked));
        // The picked colour is applied as a SRC_ATOP filter, which tints only where the sticker
        // has pixels and keeps their alpha.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), sticker.getDrawable().getColorFilter());
        // The sticker is centred on the finger.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
        // The sticker's centre, its margin plus half its size, is within 1 px of the tap at (200,
        // 150).
        assertEquals(200, params.leftMargin + sticker.getWidth() / 2, 1);
        assertEquals(150, params.topMargin + sticker.getHeight() / 2, 1);
        assertTrue(activity.findViewById(R.id.button_back_sticker).isEnabled());

        // Undo removes the last sticker from the board and disables itself again once none is
        // left.
        click(R.id.button_back_sticker);

        assertEquals(0, fragment.getPieceCount());
        assertEquals(-1, board().indexOfChild(sticker));
        assertFalse(activity.findViewById(R.id.button_back_sticker).isEnabled());
    }

    @Test
    public void aStampButtonTappedWhileItsPopupLeavesOpensItAgainAndItStillCloses() throws Exception {
        open(PuzzleLevel.PuzzleLevelEasy);
        solve();
        click(R.id.button_stamp_right);
        // The left button sends the right popup out, and the right one is tapped before it is gone.
        activity.findViewById(R.id.button_stamp_left_sticker).performClick();
        // The left tap is not idled, so this tap on the right button comes while the right popup
        // is still leaving.
        click(R.id.button_stamp_right);
        RobolectricHost.idle(1000);
        // After the animations settle exactly one popup is visible: the right one, opened again.
        List<VerticalPopup> right = shownPopups();
        assertEquals(1, right.size());

        click(R.id.button_stamp_left_sticker);
        RobolectricHost.idle(1000);
        List<VerticalPopup> left = shownPopups();
        assertEquals(1, left.size());
        // The left popup is a different view from the right one, so the right one did close.
        assertNotEquals(right.get(0), left.get(0));
    }

    @Test
    public void eraseAsksFirstThenRemovesEverySticker() throws Exception {
        open(PuzzleLevel.PuzzleLevelEasy);
        solve();
        pickSticker(R.id.button_stamp_right, 0);
        tapBoard(100, 100);
        tapBoard(250, 120);
        assertEquals(2, fragment.getPieceCount());

        // Erase does not act at once: it opens ClearStickersFragment, and the count stays 2 until
        // OK is tapped.
        click(R.id.button_erase_sticker);
        RobolectricHost.idle(1000);

        DialogFragment ask = dialog("ClearStickersFragment");
        assertNotNull(ask);
        TextView question = ask.getView().findViewById(R.id.alert_text);
        assertEquals(View.VISIBLE, question.getVisibility());
        assertEquals(activity.getString(R.string.confirm_clear_stickers), question.getText().toString());
        assertEquals(2, fragment.getPieceCount());

        assertTrue(ask.getView().findViewById(R.id.ok).performClick());
        RobolectricHost.idle(500);

        assertEquals(0, fragment.getPieceCount());
        assertNull(dialog("ClearStickersFragment"));
    }

    @Test
    public void saveAsksForStorageThenConfirmsAndWritesThePictureAsPng() throws Exception {
        open(PuzzleLevel.PuzzleLevelEasy);
        solve();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        click(R.id.button_save);

        // Save first asks for WRITE_EXTERNAL_STORAGE and opens no confirmation yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(dialog("ConfirmSaveFragment"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is recorded, and then the result is handed to the activity with the request's
        // own code, as after the user accepted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        RobolectricHost.idle(1000);

        DialogFragment ask = dialog("ConfirmSaveFragment");
        assertNotNull(ask);
        assertEquals(activity.getString(R.string.confirm_save_image),
                ((TextView) ask.getView().findViewById(R.id.alert_text)).getText().toString());
        // Nothing is written before OK: the Pictures folder is missing or empty.
        assertTrue(!pictures.exists() || pictures.listFiles().length == 0);

        assertTrue(ask.getView().findViewById(R.id.ok).performClick());
        RobolectricHost.idle(500);

        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        // The first four bytes must be the start of the PNG signature.
        assertEquals("\u0089PNG", new String(png, 0, 4, "ISO-8859-1"));
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The decoded picture has the board's width and height, so the save captures the finished
        // board at its laid-out size.
        assertEquals(new Rect(0, 0, board().getWidth(), board().getHeight()),
                new Rect(0, 0, picture.getWidth(), picture.getHeight()));
    }
}
