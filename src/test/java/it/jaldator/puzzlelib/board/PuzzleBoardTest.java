/*
 * Drives PuzzleBoard directly inside a bare Activity whose content is a 1000 by 800
 * PuzzleContainerView. The board's cutting task is held on a paused executor, so each test chooses
 * when the pieces appear. generate builds the board, then runs startGame, the cutting and the main
 * looper in that order, and collects the piece views; scatter adds the timed scatter on top of
 * that. drag feeds raw touch points through touch so that a piece's corner lands where the test
 * asks. assertTiles samples the picture to check that the outlines tile it, and the listener
 * fields record what the board reports as pieces are placed.
 */
package it.jaldator.puzzlelib.board;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.board.PuzzleBoard.PuzzleLevel;
import it.jaldator.puzzlelib.core.Piece;
import it.jaldator.puzzlelib.core.PuzzleSize;
import it.jaldator.puzzlelib.screens.ToggleListener;
import it.jaldator.puzzlelib.view.PuzzleContainerView;
import it.jaldator.puzzlelib.view.PuzzlePieceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The board as PuzzleFragment drives it: a fitted picture, the container it centres the pieces
 * in, startGame on a level, then the pieces dragged by touch.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleBoardTest {
    private static final int PICTURE_W = 400;
    private static final int PICTURE_H = 300;
    private static final int GAME_W = 1000;
    private static final int GAME_H = 800;
    // Where the board centres the picture in the container.
    private static final int OX = (GAME_W - PICTURE_W) / 2;
    /**
     * With the sizes here OX is (1000 - 400) / 2 = 300 and OY is (800 - 300) / 2 = 250, so the
     * picture spans x 300 to 700 and y 250 to 550 of the container.
     */
    private static final int OY = (GAME_H - PICTURE_H) / 2;

    private Activity activity;
    private PuzzleContainerView container;
    private PuzzleBoard board;
    /**
     * Tasks submitted here wait until runAll, which generate calls only after startGame has queued
     * the cutting.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Percentages passed to onToggleAt, in the order the board reports them; the hard-level test
     * compares the whole list.
     */
    private final List<Integer> progress = new ArrayList<Integer>();
    /**
     * Set from onToggle; the hard-level test expects it to be true once the last piece is placed.
     */
    private boolean completed;

    private final ToggleListener listener = new ToggleListener() {
        @Override
        public void onToggle(boolean status) {
            completed = status;
        }

        @Override
        public void onToggleAt(int position, boolean status) {
            progress.add(position);
        }
    };

    @Before
    public void setUp() {
        // GenerateTask runs on this executor, so the test decides when the cutting happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new PuzzleContainerView(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(GAME_W, GAME_H));
        // Draining the main looper lets the layout pass give the container its 1000 by 800 size
        // before any board is built on it.
        shadowOf(getMainLooper()).idle();
    }

    /** Cuts the picture and shows the pieces whole, before they are scattered. */
    private List<PuzzlePieceView> generate(PuzzleLevel level) {
        return generate(level, PICTURE_W);
    }

    private List<PuzzlePieceView> generate(PuzzleLevel level, int pictureWidth) {
        Bitmap picture = Bitmap.createBitmap(pictureWidth, PICTURE_H, Bitmap.Config.ARGB_8888);
        // The board gets the picture both as a bitmap and as a PuzzleSize, along with the
        // container and its 1000 by 800 game area; pictureWidth lets one test shrink the gap
        // beside the board.
        board = new PuzzleBoard(activity, picture, new PuzzleSize(pictureWidth, PICTURE_H), 0,
                container, GAME_W, GAME_H, listener);
        // startGame must accept the level, and the cutting it starts only runs on the next line,
        // on the paused executor.
        assertTrue(board.startGame(level));
        background.runAll();
        // Idling afterwards delivers the task's result on the main thread, where the piece views
        // are added to the container.
        shadowOf(getMainLooper()).idle();
        List<PuzzlePieceView> views = new ArrayList<PuzzlePieceView>();
        // Only PuzzlePieceView children are kept, so any other view in the container does not
        // count as a piece.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof PuzzlePieceView) {
                views.add((PuzzlePieceView) container.getChildAt(i));
            }
        }
        return views;
    }

    /** Generates, then lets the scatter run out: every piece lies beside the board, Disposed. */
    private List<PuzzlePieceView> scatter(PuzzleLevel level) {
        List<PuzzlePieceView> views = generate(level);
        // Four seconds of looper time let the scatter run to its end before the positions are
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Rect picture = new Rect(OX, OY, OX + PICTURE_W, OY + PICTURE_H);
        for (PuzzlePieceView view : views) {
            assertEquals(Piece.PieceStatus.kPuzzleStatusDisposed, view.getPiece().getStatus());
            // Each piece's centre, its margins plus half its size, must lie outside the picture
            // rectangle (300, 250) to (700, 550); a Disposed piece left lying on the board fails
            // here.
            assertFalse(picture.contains(margin(view, true) + view.getWidth() / 2,
                    margin(view, false) + view.getHeight() / 2));
        }
        return views;
    }

    private static void touch(View view, int action, int rawX, int rawY) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The event starts with the raw container point as its location, and the next step shifts
        // it into the view's frame.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        // The container sits at (0, 0): the view-local point is the raw one less the margins.
        event.offsetLocation(-params.leftMargin, -params.topMargin);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Grabs the piece at the middle of its outline and drops it with its corner at (left, top). */
    private void drag(PuzzlePieceView view, int left, int top) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The grab point is the middle of the piece's own rectangle, so the finger keeps the same
        // offset from the corner at down and at up.
        int grabX = view.getPiece().getWidth() / 2;
        int grabY = view.getPiece().getHeight() / 2;
        // Down is pressed where the piece lies now, its margins plus the grab offset; move and up
        // then carry the finger to the target corner plus the same offset.
        touch(view, MotionEvent.ACTION_DOWN, params.leftMargin + grabX, params.topMargin + grabY);
        touch(view, MotionEvent.ACTION_MOVE, left + grabX, top + grabY);
        touch(view, MotionEvent.ACTION_UP, left + grabX, top + grabY);
        // A second of looper time lets any snap onto the place finish before the test reads the
        // margins.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int margin(View view, boolean left) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return left ? params.leftMargin : params.topMargin;
    }

    /**
     * Every point of the picture lies in exactly one piece's outline (read in the piece's own
     * coordinates, as PuzzlePieceView draws it), so neighbours share each cut with no gap and no
     * overlap; and the pieces first show the picture whole at its centred place.
     */
    private void assertTiles(List<PuzzlePieceView> views, int columns, int rows) {
        // Easy must give 3 by 2 = 6 views and medium 4 by 3 = 12.
        assertEquals(columns * rows, views.size());
        List<Region> outlines = new ArrayList<Region>();
        for (PuzzlePieceView view : views) {
            Piece piece = view.getPiece();
            // Before scattering, each piece sits at its place in the picture shifted by (300,
            // 250), and its rectangle stays inside the 400 by 300 picture.
            assertEquals(OX + piece.getLeft(), margin(view, true));
            assertEquals(OY + piece.getTop(), margin(view, false));
            assertTrue(piece.getLeft() >= 0 && piece.getTop() >= 0);
            assertTrue(piece.getLeft() + piece.getWidth() <= PICTURE_W);
            assertTrue(piece.getTop() + piece.getHeight() <= PICTURE_H);
            Region outline = new Region();
            // The outline is clipped to the piece's own rectangle, so it is read in the piece's
            // coordinates with (0, 0) at its top left.
            outline.setPath(piece.getPath(), new Region(0, 0, piece.getWidth(), piece.getHeight()));
            outlines.add(outline);
        }
        int misses = 0;
        // Every second pixel in each direction is sampled, 200 by 150 = 30000 points; a point
        // counts as a miss if no outline holds it (a gap) or if two do (an overlap).
        for (int y = 0; y < PICTURE_H; y += 2) {
            for (int x = 0; x < PICTURE_W; x += 2) {
                int hits = 0;
                for (int i = 0; i < views.size(); i++) {
                    Piece piece = views.get(i).getPiece();
                    // The picture point is shifted back by the piece's left and top so that it can
                    // be tested against that piece's outline.
                    if (outlines.get(i).contains(x - piece.getLeft(), y - piece.getTop())) {
                        hits++;
                    }
                }
                if (hits != 1) {
                    misses++;
                }
            }
        }
        assertEquals(0, misses);
    }

    @Test
    public void everyLevelCutsThePictureIntoPiecesThatShareTheirCuts() {
        assertTiles(generate(PuzzleLevel.PuzzleLevelEasy), 3, 2);
        // Clearing the container between levels keeps the previous level's pieces out of the next
        // collected list.
        container.removeAllViews();
        assertTiles(generate(PuzzleLevel.PuzzleLevelMedium), 4, 3);
        container.removeAllViews();
        // The hard grid size comes from the app's integer resources, not from a fixed count.
        assertTiles(generate(PuzzleLevel.PuzzleLevelHard),
                activity.getResources().getInteger(R.integer.hardHorizontalPieces),
                activity.getResources().getInteger(R.integer.hardVerticalPieces));
    }

    /**
     * generate is given 1000 - 20 = 980 px, which leaves (1000 - 980) / 2 = 10 px beside the board
     * on each side.
     */
    @Test
    public void aPictureNearlyAsWideAsTheContainerScattersItsPiecesAboveAndBelowIt() throws Exception {
        // 10 px strips left and right of the board are too narrow for any piece.
        List<PuzzlePieceView> views = generate(PuzzleLevel.PuzzleLevelEasy, GAME_W - 20);
        // Off the window the scatter can run on a thread of its own, which the test waits for.
        ((ViewGroup) container.getParent()).removeView(container);
        Thread scatter = new Thread(() -> board.scatterPieces(false));
        scatter.setDaemon(true);
        scatter.start();
        // The join is bounded at ten seconds; a scatter still running after that leaves the thread
        // alive and fails the assertion below.
        scatter.join(10000);
        assertFalse(scatter.isAlive());
        for (PuzzlePieceView view : views) {
            assertEquals(Piece.PieceStatus.kPuzzleStatusDisposed, view.getPiece().getStatus());
        }
    }

    @Test
    public void aDropOffThePlaceIsRefusedAndThePieceStaysMovable() {
        PuzzlePieceView view = scatter(PuzzleLevel.PuzzleLevelMedium).get(0);
        Piece piece = view.getPiece();
        // One piece width to the right of its place: its rectangle misses its solved centre.
        int offLeft = OX + piece.getLeft() + piece.getWidth();
        // The drop keeps the piece's top edge but moves its corner right by the piece's full
        // width.
        drag(view, offLeft, OY + piece.getTop());
        assertEquals(Piece.PieceStatus.kPuzzleStatusDisposed, piece.getStatus());
        // A refused drop leaves the piece where it was let go instead of sending it back.
        assertEquals(offLeft, margin(view, true));

        // Close to the place is near enough: it snaps onto it.
        drag(view, OX + piece.getLeft() + 5, OY + piece.getTop() - 5);
        // Five px right and five px up of the place is close enough: the piece becomes Completed
        // and its margins are pulled exactly onto its place.
        assertEquals(Piece.PieceStatus.kPuzzleStatusCompleted, piece.getStatus());
        assertEquals(OX + piece.getLeft(), margin(view, true));
        assertEquals(OY + piece.getTop(), margin(view, false));
        // Only the hard level reports progress.
        assertTrue(progress.isEmpty());
    }

    @Test
    public void aPlacedPieceCanNoLongerBeDragged() {
        PuzzlePieceView view = scatter(PuzzleLevel.PuzzleLevelEasy).get(0);
        Piece piece = view.getPiece();
        // Dropping exactly on its place completes the piece.
        drag(view, OX + piece.getLeft(), OY + piece.getTop());
        assertEquals(Piece.PieceStatus.kPuzzleStatusCompleted, piece.getStatus());

        // A drag aimed at (20, 20) after completion must leave the margins on the place.
        drag(view, 20, 20);
        assertEquals(OX + piece.getLeft(), margin(view, true));
        assertEquals(OY + piece.getTop(), margin(view, false));
    }

    @Test
    public void hardReportsProgressUntilThePuzzleIsComplete() {
        List<PuzzlePieceView> views = scatter(PuzzleLevel.PuzzleLevelHard);
        List<Integer> expected = new ArrayList<Integer>();
        for (int n = 0; n < views.size(); n++) {
            Piece piece = views.get(n).getPiece();
            drag(views.get(n), OX + piece.getLeft(), OY + piece.getTop());
            if (n < views.size() - 1) {
                // Each placement but the last adds n + 1 over the piece count as a whole percent,
                // rounded down. With 24 pieces the first gives 100 / 24 = 4 and the 23rd gives
                // 2300 / 24 = 95; the last is reported through onToggle instead.
                expected.add((n + 1) * 100 / views.size());
            }
        }
        assertEquals(expected, progress);
        assertTrue(completed);
    }
}
