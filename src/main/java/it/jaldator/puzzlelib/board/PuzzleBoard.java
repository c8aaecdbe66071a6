/*
 * Cuts a bitmap-backed puzzle area into a grid of jigsaw pieces, lays them out as views in a
 * container, scatters them around the board and lets the player drag each one back into place.
 * startGame stores the level and runs GenerateTask, whose background step calls generatePieces to
 * build random tabbed cuts, split them where they cross, trace one Path per Piece and shuffle the
 * list; its UI-thread step creates a PuzzlePieceView per piece and posts scatterPieces 1500 ms
 * later. The pieces and pieceViews lists are the shared state, and a piece's status moves from
 * kPuzzleStatusDisposing while it flies out, to kPuzzleStatusDisposed once placePiece lands it, to
 * kPuzzleStatusCompleted after animateDrop snaps it home. onTouch only drags disposed pieces, and
 * a release that covers the piece's solved point hands it to animateDrop, which plays sounds and
 * notifies the ToggleListener.
 */
package it.jaldator.puzzlelib.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.Contour;
import it.jaldator.puzzlelib.core.Curve;
import it.jaldator.puzzlelib.core.CurveHit;
import it.jaldator.puzzlelib.core.DeviceUtils;
import it.jaldator.puzzlelib.core.Intersection;
import it.jaldator.puzzlelib.core.Piece;
import it.jaldator.puzzlelib.core.PuzzleSize;
import it.jaldator.puzzlelib.core.SoundManager;
import it.jaldator.puzzlelib.screens.ToggleListener;
import it.jaldator.puzzlelib.view.PuzzleContainerView;
import it.jaldator.puzzlelib.view.PuzzlePieceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A single instance is registered as the touch listener of every piece view in onPostExecute, so
 * the drag state in the fields below is shared and describes at most one drag at a time.
 */
public class PuzzleBoard implements View.OnTouchListener {

    /**
     * Chooses the grid in GenerateTask: easy is 3 columns by 2 rows, medium 4 by 3, and hard reads
     * both counts from integer resources. Only the hard level makes reportProgress call the
     * listener.
     */
    public enum PuzzleLevel {
        PuzzleLevelEasy,
        PuzzleLevelMedium,
        PuzzleLevelHard
    }

    /**
     * Starts as easy and is overwritten by startGame before generation; reportProgress reads it
     * each time a piece is completed.
     */
    private PuzzleLevel level;
    private Context context;
    /**
     * Filled in onPostExecute in the same order as pieces, one view per piece; scatterPieces,
     * reportProgress and animateDrop walk this list rather than pieces.
     */
    private List<PuzzlePieceView> pieceViews;
    /**
     * Cleared by startGame and filled by generatePieces, which refuses to run while the list is
     * non-empty; after the final shuffle its order no longer matches grid position.
     */
    private List<Piece> pieces;
    private Random random;
    private PuzzleSize puzzleSize;
    private Bitmap image;
    private PuzzleContainerView container;
    /**
     * Mean of one column's width and one row's height, set in generatePieces; the tab dimensions
     * are fractions of it.
     */
    private float pieceSize;
    private Handler handler;
    /**
     * Puzzle size plus the device padding on every side, centred in the boardW by boardH area
     * given to the constructor. onTouch uses it only to decide whether a missed drop plays the
     * fail sound; scatterPieces builds its own local rectangle with the same name instead.
     */
    private Rect boardRect;
    /**
     * 36 dp converted to pixels; scatterPieces treats the square of this side at a piece's centre
     * as the part that must stay on screen and off the puzzle.
     */
    private int pieceMargin;
    /**
     * May be null, and both callers check. It hears onToggle(true) when every piece is completed
     * and onToggleAt with a percentage on the hard level.
     */
    private ToggleListener listener;

    /**
     * placePiece calls this after landing a piece when allDisposed holds, and onPiecePlaced
     * otherwise.
     */
    private void onPuzzleSolved(boolean createSnapShot) {
    }

    private void onPiecePlaced(boolean createSnapShot) {
    }

    /**
     * Only prepares state and geometry; no pieces exist until startGame runs the generation task.
     * Worked example for boardRect: with padding 10, a 300 by 200 puzzle and a 400 by 300 board, W
     * is 320, H is 220, ox and oy are both 40, giving the rectangle 40,40 to 360,260.
     */
    public PuzzleBoard(Context context, Bitmap image, PuzzleSize puzzleSize, int numberOfPieces, PuzzleContainerView container, int boardW, int boardH, ToggleListener listener) {
        level = PuzzleLevel.PuzzleLevelEasy;
        random = new Random();
        this.context = context;
        handler = new Handler();
        pieces = new ArrayList<Piece>();
        pieceViews = new ArrayList<PuzzlePieceView>();
        this.puzzleSize = puzzleSize;
        this.container = container;
        this.listener = listener;
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0 the value is
        // 72.5, which truncates to 72; at density 1.5 it is 54.5, giving 54.
        pieceMargin = (int) (36 * scale + 0.5f);
        this.image = image;

        // Math.ceil rounds a fractional puzzle size up, so the padded rectangle never comes out
        // smaller than the puzzle plus padding.
        int W = Double.valueOf(Math.ceil(puzzleSize.width + (DeviceUtils.getPadding(context) * 2))).intValue();
        int H = Double.valueOf(Math.ceil(puzzleSize.height + (DeviceUtils.getPadding(context) * 2))).intValue();
        // Half the spare room, rounded up: a spare of 81 pixels gives 41. If the board is smaller
        // than W or H the offset is negative and the rectangle starts beyond the left or top edge.
        int ox = Double.valueOf(Math.ceil((boardW - W) / 2.0f)).intValue();
        int oy = Double.valueOf(Math.ceil((boardH - H) / 2.0f)).intValue();
        this.boardRect = new Rect(ox, oy, W + ox, H + oy);
    }

    /**
     * animateDrop calls this once per snapped piece, except for the piece that completes the
     * puzzle, which returns before reaching it.
     */
    private void notifyChanged(boolean createSnapShot) {
        SoundManager.getInstance(context).playSuccessSound();
    }

    /**
     * Set on ACTION_DOWN only when the touch lands inside a disposed piece's outline, and cleared
     * by every ACTION_DOWN; MOVE and UP do nothing while it is false.
     */
    private boolean dragging = false;
    /**
     * Distance from the raw touch point to the view's left and top margins at ACTION_DOWN, so the
     * grabbed spot stays under the finger. Example: raw X 500 with leftMargin 420 gives 80; a
     * later move to raw X 530 sets leftMargin 450.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    /**
     * Positions use raw screen coordinates because the view itself moves under the finger during a
     * drag, while the outline test uses view-local getX and getY. A DOWN that misses the outline
     * returns false so this listener leaves the gesture unconsumed; other events end by
     * invalidating the container and returning true, including DOWNs on pieces that cannot be
     * dragged.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {

        final int X = (int) motionEvent.getRawX();
        final int Y = (int) motionEvent.getRawY();

        // ACTION_MASK strips the pointer index bits so the comparison works for multi-touch events
        // too; only DOWN, MOVE and UP are acted on, and any other action falls through to the
        // invalidate.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                dragging = false;

                if (view instanceof PuzzlePieceView) {

                    PuzzlePieceView pieceView = (PuzzlePieceView) view;
                    // Pieces still flying out (kPuzzleStatusDisposing) or already completed cannot
                    // be grabbed; the event is still consumed.
                    if (pieceView.getPiece().getStatus() != Piece.PieceStatus.kPuzzleStatusDisposed)
                        break;

                    // Only touches inside the piece outline start a drag
                    RectF bounds = new RectF();
                    // Region.setPath needs a clip region, so the path's own bounds are used; the
                    // resulting region is the filled outline, so touches on the transparent area
                    // around a tab do not start a drag.
                    pieceView.getPiecePath().computeBounds(bounds, true);
                    Region region = new Region();
                    region.setPath(pieceView.getPiecePath(), new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

                    // The test uses view-local getX and getY, not the raw values read above.
                    if (!region.contains(Float.valueOf(motionEvent.getX()).intValue(), Float.valueOf(motionEvent.getY()).intValue())) {
                        dragging = false;
                        return false;
                    }

                    // bringToFront here and again on every MOVE keeps the dragged piece drawn
                    // above the others.
                    pieceView.bringToFront();
                    dragging = true;

                    RelativeLayout.LayoutParams boundsIn = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    this.dragOffsetX = X - boundsIn.leftMargin;
                    this.dragOffsetY = Y - boundsIn.topMargin;

                }

                break;

            case MotionEvent.ACTION_MOVE:

                // A move is applied only while dragging, so a gesture that began on a locked piece
                // or outside an outline never moves anything.
                if (dragging) {
                    view.bringToFront();
                    if (view instanceof PuzzlePieceView) {
                        PuzzlePieceView pieceView = (PuzzlePieceView) view;
                        if (pieceView == null)
                            return false;

                        int x = X - dragOffsetX;
                        int y = Y - dragOffsetY;
                        Rect newRect = new Rect(x, y, x + pieceView.getWidth(), y + pieceView.getHeight());
                        // The new margins are accepted only while the piece's centre stays within
                        // the container, edges inclusive; otherwise the view keeps its last
                        // position. Example: in an 800-pixel-wide container a 100-pixel piece at x
                        // 760 has centre 810 and the move is dropped.
                        if ((newRect.centerX() <= container.getWidth() && newRect.centerX() >= 0) &&
                                (newRect.centerY() <= container.getHeight() && newRect.centerY() >= 0)) {
                            RelativeLayout.LayoutParams boundsIn = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            boundsIn.leftMargin = X - dragOffsetX;
                            boundsIn.topMargin = Y - dragOffsetY;
                            view.setLayoutParams(boundsIn);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // A release only matters after a drag started; it either snaps the piece or, on a
                // miss, may play the fail sound and leaves the piece where it was dropped.
                if (dragging) {
                    if (view instanceof PuzzlePieceView) {
                        PuzzlePieceView pieceView = (PuzzlePieceView) view;
                        if (pieceView == null)
                            return false;

                        int x = X - dragOffsetX;
                        int y = Y - dragOffsetY;

                        // The puzzle offset.
                        int ox = centerOffsetX();
                        int oy = centerOffsetY();

                        // The bounds of dragged instance
                        Rect newRect = new Rect(x, y, x + pieceView.getWidth(), y + pieceView.getHeight());
                        boolean dropped = false;

                        // The list is scanned for this view's own Piece and only its solved point
                        // is tested, so dropping over another piece's slot never counts.
                        for (Piece p : pieces) {
                            if (p != pieceView.getPiece())
                                continue;
                            // The drop succeeds when the dragged rectangle contains the solved
                            // point shifted by the centring offset, so the tolerance is the whole
                            // view. Example: solved point 100,50 with offsets 50,40 gives 150,90;
                            // an 80 by 60 view dropped at 120,70 spans 120 to 200 by 70 to 130 and
                            // contains it, so animateDrop runs.
                            if (newRect.contains(p.getSolvedX() + ox, p.getSolvedY() + oy)) {
                                this.animateDrop(pieceView, x, y);
                                dropped = true;
                                break;
                            }
                        }

                        if (!dropped) {
                            // A missed drop plays the fail sound only if the release point, in
                            // the container's coordinates, lies in the padded boardRect; a
                            // release elsewhere is silent.
                            int[] origin = new int[2];
                            // getLocationOnScreen gives the container's screen origin, which is
                            // subtracted from the raw release point before the boardRect test.
                            container.getLocationOnScreen(origin);
                            if (this.boardRect.contains(X - origin[0], Y - origin[1])) {
                                SoundManager.getInstance(context).playFailSound();
                            }
                        }
                    }
                }

                break;
        }

        // Runs for every event that reaches here, whether or not anything moved, so the container
        // redraws after each touch.
        container.invalidate();
        return true;
    }

    /**
     * Left offset that centres the puzzle in the container: half the spare width, rounded up, so
     * an 800-pixel container and a 601-pixel puzzle give ceil(99.5) = 100. Piece creation,
     * scattering and the drop test all call it, so they agree only while the container keeps its
     * size. Returns 0 without a container.
     */
    private int centerOffsetX() {

        if (container == null)
            return 0;

        return Double.valueOf(Math.ceil((container.getWidth() - puzzleSize.width) / 2.0f)).intValue();
    }

    /**
     * Vertical counterpart of centerOffsetX, using the container and puzzle heights.
     */
    private int centerOffsetY() {

        if (container == null)
            return 0;

        return Double.valueOf(Math.ceil((container.getHeight() - puzzleSize.height) / 2.0f)).intValue();
    }

    /**
     * Uniform value in [from, to), since nextFloat is in [0, 1); it is boxed to Float and unboxed
     * by the callers.
     */
    Float randomFloat(float from, float to) {
        return random.nextFloat() * (to - from) + from;
    }

    /**
     * The four quarter-bands give -1, 1, -1, 1, so each sign comes up half the time; the sign
     * decides which side of a cut each tab bulges toward.
     */
    private float randomSign() {
        float v = randomFloat(0.0f, 100.0f);
        if (v < 25.0f)
            return -1.0f;
        else if (v < 50.0f) {
            return 1.0f;
        } else if (v < 75.0f) {
            return -1.0f;
        }
        return 1.0f;
    }

    /**
     * Returns true for an empty list, so before generation both this and allDisposed pass
     * trivially.
     */
    public boolean allCompleted() {

        for (Piece p : pieces) {
            if (p.getStatus() != Piece.PieceStatus.kPuzzleStatusCompleted)
                return false;
        }

        return true;
    }

    /**
     * True only when no piece is still disposing or already completed, so once any piece is
     * completed this returns false for the rest of the game.
     */
    public boolean allDisposed() {

        for (Piece p : pieces) {
            if (p.getStatus() != Piece.PieceStatus.kPuzzleStatusDisposed)
                return false;
        }

        return true;
    }

    /**
     * Reports the completed share of pieceViews as a whole percent, truncated: 7 of 24 gives 700 /
     * 24 = 29.17, reported as 29. Acts only on the hard level, only with a listener, and stays
     * silent while nothing is completed.
     */
    private void reportProgress(boolean createSnapShot) {
        if (level != PuzzleLevel.PuzzleLevelHard)
            return;

        if (listener == null)
            return;

        int total = 0;

        for (int n = 0; n < pieceViews.size(); n++) {
            if (pieceViews.get(n).getPiece().getStatus() == Piece.PieceStatus.kPuzzleStatusCompleted)
                total++;
        }

        if (total == 0)
            return;

        int percent = Float.valueOf((((float) total * 100) / (pieceViews.size() * 1.0f))).intValue();
        this.listener.onToggleAt(percent, createSnapShot);
    }

    /**
     * Builds one vertical cut at x = start.x from the top of the puzzle down: each of the steps
     * rows gets a lead-in curve plus three curves forming a tab, then a last curve runs to the
     * bottom edge, so the contour holds 4 * steps + 1 curves and those at indices 0, 4, 8 and so
     * on run between tabs. step is the row height; PieceHsize sets the tab size and PieceVsize the
     * random wobble.
     */
    public Contour buildVerticalEdge(PointF start,
                                     float step,
                                     int steps,
                                     float PieceHsize,
                                     float PieceVsize) {

        Contour contour = new Contour();
        Curve keyCurve;
        Curve curve;

        keyCurve = new Curve(new PointF(start.x, start.y));
        keyCurve.control1 = new PointF(start.x, start.y);

        float sign;
        float linearSize;

        // The tab for row n is centred at start.y + step * (n - 0.5), since (n * step) / 2 + (step
        // / 2) * (n - 1) simplifies to that; with step 200 the second row's tab sits at start.y +
        // 300.
        for (int n = 1; n <= steps; n++) {

            sign = randomSign();

            linearSize = PieceVsize / 3.0f;

            PointF pp[] = new PointF[4];

            // pp[0] and pp[3] are the tab's neck points, a quarter of PieceHsize toward the +sign
            // side and PieceHsize above and below the row's middle; pp[1] and pp[2] are the head,
            // a full PieceHsize toward the -sign side. Each point is moved a fixed distance in a
            // random direction, PieceVsize / 3 for three of them and PieceVsize for pp[1].
            pp[0] = randomPointOnCircle(new PointF(start.x + PieceHsize / 4.0f * sign,
                            start.y - PieceHsize +
                                    (n * step) / 2.0f +
                                    (step / 2.0f) * (n - 1)),
                    linearSize, false);
            pp[1] = randomPointOnCircle(new PointF(start.x - (PieceHsize * sign),
                            start.y - PieceHsize +
                                    (n * step) / 2.0f +
                                    (step / 2.0f) * (n - 1)),
                    PieceVsize, false);
            pp[2] = randomPointOnCircle(new PointF(start.x - (PieceHsize * sign),
                            start.y + PieceHsize +
                                    (n * step) / 2.0f +
                                    (step / 2.0f) * (n - 1)),
                    linearSize, false);
            pp[3] = randomPointOnCircle(new PointF(start.x + PieceHsize / 4.0f * sign,
                            start.y + PieceHsize +
                                    (n * step) / 2.0f +
                                    (step / 2.0f) * (n - 1)),
                    linearSize, false);

            // Handle jitter: both components of each jitter lie in [0, PieceVsize / 4] because
            // randomPointOnCircle folds them to absolute values; with PieceVsize 10 that is at
            // most 2.5 pixels on each axis.
            float curveSize = PieceVsize / 4.0f;

            PointF jitter0 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            PointF jitter1 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            PointF jitter2 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            PointF jitter3 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);

            // handle0 sets the tangent at the neck; dividing by 1.2 and 3.0 makes handle lengths
            // fractions of PieceHsize, about 27.8 and 11.1 pixels when PieceHsize is 33.3.
            PointF handle0 = new PointF(-PieceHsize / 3.0f, PieceHsize / 1.2f);

            // Handles around each joint are mirrored. control2 of the incoming curve is the joint
            // minus an offset, and control1 of the outgoing curve is the joint plus the same
            // offset, so the cut turns smoothly through pp[0]. The same pairing holds for jitter1
            // at pp[1], jitter2 at pp[2] and jitter3 at pp[3]. Changing only one side puts a kink
            // in the cut.
            keyCurve.control2 = new PointF(pp[0].x - handle0.x * sign + jitter0.x * sign,
                    pp[0].y - handle0.y - jitter0.y);
            keyCurve.end = pp[0];

            contour.curves.add(keyCurve);
            curve = new Curve(keyCurve.end);

            curve.control1 = new PointF(pp[0].x + handle0.x * sign - jitter0.x * sign,
                    pp[0].y + handle0.y + jitter0.y);
            PointF handle1 = new PointF(-PieceHsize / 1.2f, 0.0f);

            curve.control2 = new PointF(pp[1].x - handle1.x * sign + jitter1.x * sign,
                    pp[1].y + handle1.y - jitter1.y);
            curve.end = pp[1];
            contour.curves.add(curve);

            Curve last = new Curve(curve.end);

            last.control1 = new PointF(pp[1].x + handle1.x * sign - jitter1.x * sign,
                    pp[1].y - handle1.y + jitter1.y);
            PointF handle2 = new PointF(PieceHsize / 1.2f, 0.0f);

            last.control2 = new PointF(pp[2].x - handle2.x * sign + jitter2.x * sign,
                    pp[2].y + handle2.y - jitter2.y);
            last.end = pp[2];
            contour.curves.add(last);

            curve = new Curve(last.end);
            curve.control1 = new PointF(pp[2].x + handle2.x * sign - jitter2.x * sign,
                    pp[2].y - handle2.y + jitter2.y);
            PointF handle3 = new PointF(PieceHsize / 3.0f, PieceHsize / 1.2f);

            curve.control2 = new PointF((pp[3].x) - handle3.x * sign - jitter3.x * sign,
                    (pp[3].y) - handle3.y + jitter3.y);
            curve.end = pp[3];
            contour.curves.add(curve);

            keyCurve = new Curve(curve.end);
            keyCurve.control1 = new PointF(pp[3].x + handle3.x * sign + jitter3.x * sign,
                    pp[3].y + handle3.y - jitter3.y);

        }

        // The closing curve ignores start.y and ends on the puzzle's bottom edge at the cut's x,
        // with its second handle on that end point.
        keyCurve.control2 = new PointF(start.x, puzzleSize.height);
        keyCurve.end = new PointF(start.x, puzzleSize.height);
        contour.curves.add(keyCurve);

        return contour;

    }

    /**
     * Horizontal counterpart of buildVerticalEdge: the cut runs at y = start.y from the left edge
     * to the right, step is the column width, and tabs bulge up or down with the sign. The same
     * layout of 4 * steps + 1 curves holds, with inter-tab curves at indices 0, 4, 8 and so on.
     */
    public Contour buildHorizontalEdge(PointF start,
                                       float step,
                                       int steps,
                                       float PieceHsize,
                                       float PieceVsize) {

        Contour contour = new Contour();
        Curve keyCurve;
        Curve curve;

        keyCurve = new Curve(new PointF(start.x, start.y));
        keyCurve.control1 = new PointF(start.x, start.y);

        float sign;
        float linearSize;

        for (int n = 1; n <= steps; n++) {

            sign = randomSign();

            linearSize = PieceVsize / 3.0f;

            PointF pp[] = new PointF[4];

            // Here all four tab points, pp[1] included, are jittered by PieceVsize / 3. The tab
            // for column n is centred at start.x + step * (n - 0.5).
            pp[0] = randomPointOnCircle(new PointF(start.x - PieceHsize + (n * step) / 2.0f
                            + (step / 2.0f) * (n - 1),
                    start.y + PieceHsize / 4.0f * sign),
                    linearSize, false);
            pp[1] = randomPointOnCircle(new PointF(start.x - PieceHsize + (n * step) / 2.0f
                            + (step / 2.0f) * (n - 1),
                    start.y - (PieceHsize * sign)),
                    linearSize, false);
            pp[2] = randomPointOnCircle(new PointF(start.x + PieceHsize + (n * step) / 2.0f
                            + (step / 2.0f) * (n - 1),
                    start.y - (PieceHsize * sign)),
                    linearSize, false);
            pp[3] = randomPointOnCircle(new PointF(start.x + PieceHsize + (n * step) / 2.0f
                            + (step / 2.0f) * (n - 1),
                    start.y + PieceHsize / 4.0f * sign),
                    linearSize, false);

            float curveSize = PieceVsize / 4.0f;
            PointF jitter0 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            PointF jitter1 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            PointF jitter2 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            PointF jitter3 = randomPointOnCircle(new PointF(0.0f, 0.0f), curveSize, true);
            // The handles are the vertical cut's turned a quarter turn, so sign flips the y
            // components instead of the x ones; the mirrored pairing around each joint is the
            // same.
            PointF handle0 = new PointF(PieceHsize / 1.2f, -PieceHsize / 3.0f);

            keyCurve.control2 = new PointF(pp[0].x - handle0.x - jitter0.x,
                    pp[0].y - handle0.y * sign + jitter0.y * sign);
            keyCurve.end = pp[0];
            contour.curves.add(keyCurve);

            curve = new Curve(keyCurve.end);
            curve.control1 = new PointF(pp[0].x + handle0.x + jitter0.x,
                    pp[0].y + handle0.y * sign - jitter0.y * sign);
            PointF handle1 = new PointF(0.0f, -PieceHsize / 1.2f);

            curve.control2 = new PointF(pp[1].x + handle1.x - jitter1.x,
                    pp[1].y - handle1.y * sign + jitter1.y * sign);
            curve.end = pp[1];
            contour.curves.add(curve);

            Curve last = new Curve(curve.end);

            last.control1 = new PointF(pp[1].x - handle1.x + jitter1.x,
                    pp[1].y + handle1.y * sign - jitter1.y * sign);
            PointF handle2 = new PointF(0.0f, PieceHsize / 1.2f);

            last.control2 = new PointF(pp[2].x + handle2.x - jitter2.x,
                    pp[2].y - handle2.y * sign + jitter2.y * sign);
            last.end = pp[2];
            contour.curves.add(last);

            curve = new Curve(last.end);
            curve.control1 = new PointF(pp[2].x - handle2.x + jitter2.x,
                    pp[2].y + handle2.y * sign - jitter2.y * sign);
            PointF handle3 = new PointF(PieceHsize / 1.2f, PieceHsize / 3.0f);

            curve.control2 = new PointF((pp[3].x) - handle3.x + jitter3.x,
                    (pp[3].y) - handle3.y * sign - jitter3.y * sign);
            curve.end = pp[3];
            contour.curves.add(curve);

            keyCurve = new Curve(curve.end);
            keyCurve.control1 = new PointF(pp[3].x + handle3.x - jitter3.x,
                    pp[3].y + handle3.y * sign + jitter3.y * sign);

        }

        // Ends on the puzzle's right edge at the cut's y.
        keyCurve.control2 = new PointF(puzzleSize.width, start.y);
        keyCurve.end = new PointF(puzzleSize.width, start.y);
        contour.curves.add(keyCurve);

        return contour;

    }

    /**
     * Returns a point exactly radius away from center at a uniform random angle, on the circle
     * rather than inside it. With absolute set both coordinates are folded to non-negative values,
     * which is how the jitter offsets about the origin are made: radius 5 at an angle with cosine
     * -0.6 gives x = -3, returned as 3.
     */
    private PointF randomPointOnCircle(PointF center, float radius, boolean absolute) {
        float angle = randomFloat(0.0f, 2.0f * Double.valueOf(Math.PI).floatValue());
        PointF p = new PointF(center.x + radius * Double.valueOf(Math.cos(angle)).floatValue(),
                center.y + radius * Double.valueOf(Math.sin(angle)).floatValue());
        if (absolute)
            p = new PointF(Math.abs(p.x), Math.abs(p.y));
        return p;
    }

    /**
     * Appends a cubic from the path's current end point; a null path is ignored. Passing control2,
     * control1 and anchor instead of control1, control2 and end traces a curve backwards, which
     * lets neighbouring pieces share one cut in opposite directions.
     */
    private void addCurve(Path path, PointF ctrl1, PointF ctrl2, PointF to) {

        if (path == null)
            return;

        path.cubicTo(ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, to.x, to.y);
    }

    /**
     * Accepts the pair when the gaps in x and y are each no larger than the size, limits included,
     * and fills intersection with their midpoint and Manhattan distance. Example: points 10,20 and
     * 13,16 against a 5 by 5 size differ by 3 and 4, so they match with centre 11.5,18 and
     * distance 7.
     */
    public boolean matchPoints(PointF a, PointF b, PuzzleSize size, Intersection intersection) {

        if (Math.abs(a.x - b.x) > size.width)
            return false;

        if (Math.abs(a.y - b.y) > size.height)
            return false;

        if (intersection != null) {
            intersection.center = new PointF(Math.min(a.x, b.x) + (Math.abs(a.x - b.x) / 2),
                    Math.min(a.y, b.y) + (Math.abs(a.y - b.y) / 2));
            intersection.distance = Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
        }

        return true;
    }

    /**
     * Brute-force search: both curves are sampled at t steps of 0.01, about a hundred samples each
     * and so about ten thousand pairs, and the matching pair with the smallest Manhattan distance
     * wins. The result is that pair's midpoint with their parameters written to hit; when no pair
     * fits the window the result stays 0,0 and hit is untouched, which generatePieces treats as
     * failure.
     */
    public PointF findClosestPoint(Curve curve,
                                    Curve curve2,
                                    CurveHit hit) {

        Intersection intersection;
        PointF closest = new PointF(0, 0);
        float closestDistance = Float.MAX_VALUE;
        float t = 0.0f;

        // Adding 0.01 repeatedly accumulates float rounding, so whether t reaches exactly 1.0
        // depends on that drift.
        while (t <= 1.0f) {

            PointF p1 = curve.pointAt(t);
            float t2 = 0.0f;

            while (t2 <= 1.0f) {

                PointF p2 = curve2.pointAt(t2);

                intersection = new Intersection();
                intersection.distance = 0;
                intersection.center = new PointF(0, 0);

                PointF anchor1 = curve.anchor;
                PointF anchor2 = curve2.anchor;

                // The match window is 2% of the gap between the two anchors on each axis: anchors
                // 200 apart in x and 150 in y allow 4 by 3 pixels. When the anchors share an x or
                // a y, that side of the window is zero and only exact matches on that axis pass.
                float tolerance = 0.01f;
                float w = Math.abs(anchor1.x - anchor2.x) * tolerance * 2.0f;
                float h = Math.abs(anchor1.y - anchor2.y) * tolerance * 2.0f;

                if (matchPoints(p1, p2, new PuzzleSize(w, h), intersection)) {
                    // The strict comparison keeps the first pair found when distances tie.
                    if (intersection.distance < closestDistance) {
                        if (hit != null) {
                            hit.t1 = t;
                            hit.t2 = t2;
                        }
                        closest = intersection.center;
                        closestDistance = intersection.distance;
                    }
                }

                t2 += 0.01f;
            }

            t += 0.01f;
        }

        return closest;
    }

    public Bitmap getBitmap() {
        return image;
    }

    /**
     * doInBackground runs generatePieces off the UI thread; onPostExecute runs on the UI thread,
     * where views can be created and added to the container.
     */
    private class GenerateTask extends AsyncTask<PuzzleLevel, Void, Boolean> {
        protected void onPreExecute() {
        }

        /**
         * Only the first level argument is read; the easy counts are also the defaults if the
         * level matches none of the three branches.
         */
        protected Boolean doInBackground(final PuzzleLevel... levels) {

            PuzzleLevel level = levels[0];

            int numberOfVerticalPieces = 2;
            int numberOfHorizontalPieces = 3;
            if (level == PuzzleLevel.PuzzleLevelEasy) {
                numberOfVerticalPieces = 2;
                numberOfHorizontalPieces = 3;
            } else if (level == PuzzleLevel.PuzzleLevelMedium) {
                numberOfVerticalPieces = 3;
                numberOfHorizontalPieces = 4;
            } else if (level == PuzzleLevel.PuzzleLevelHard) {
                numberOfHorizontalPieces = context.getResources().getInteger(R.integer.hardHorizontalPieces);
                numberOfVerticalPieces = context.getResources().getInteger(R.integer.hardVerticalPieces);
            }
            // False when pieces was already filled or two cuts could not be matched at a crossing;
            // onPostExecute then builds nothing.
            return generatePieces(numberOfHorizontalPieces, numberOfVerticalPieces);
        }

        protected void onProgressUpdate(Void... values) {
        }

        protected void onPostExecute(final Boolean generated) {
            // Nothing is built if the task held in generateTask has been cancelled, as
            // cancelGeneration does.
            if (generateTask.isCancelled()) return;

            if (generated) {
                // Views are added in the shuffled order of pieces, so later entries draw on top of
                // earlier ones.
                pieceViews.clear();
                for (int i = 0; i < pieces.size(); i++) {
                    // Each view gets the same centring offsets and this board as its touch
                    // listener, and starts at its piece's scattered position through
                    // createPieceParams.
                    final PuzzlePieceView pieceView = new PuzzlePieceView(pieces.get(i), image, centerOffsetX(), centerOffsetY(), context);
                    pieceView.setOnTouchListener(PuzzleBoard.this);
                    container.addView(pieceView, createPieceParams(pieces.get(i)));
                    pieceViews.add(pieceView);
                }

                // scatterPieces reads each view's getWidth, getHeight, getLeft and getTop, which
                // only hold real values once the views have been laid out, so it runs from the
                // handler after a 1500 ms delay instead of here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scatterPieces(true);
                    }
                }, 1500);
            }
        }
    }

    /**
     * The margins are the piece's scattered position plus the centring offset.
     */
    private RelativeLayout.LayoutParams createPieceParams(Piece p) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        params.leftMargin = p.getScatteredX() + centerOffsetX();
        params.topMargin = p.getScatteredY() + centerOffsetY();

        return params;
    }

    /**
     * Rectangle of at most margin by margin centred on bounds; a side shorter than margin is kept
     * whole. Example: bounds 0,0,100,60 with margin 72 give w 72 and h 60, so 14,0,86,60.
     */
    private Rect centeredRect(Rect bounds, int margin) {
        int w = Math.min(margin, bounds.width());
        int h = Math.min(margin, bounds.height());
        return new Rect(bounds.centerX() - (w / 2),
                bounds.centerY() - (h / 2),
                bounds.centerX() - (w / 2) + w,
                bounds.centerY() - (h / 2) + h);
    }

    /**
     * Holds the most recently started task; startGame replaces it and cancelGeneration cancels it.
     */
    public GenerateTask generateTask;

    /**
     * Returns false without a container, otherwise true as soon as the task has started, before
     * any piece exists.
     */
    public boolean startGame(PuzzleLevel level) {

        if (container == null)
            return false;

        this.level = level;

        // Must come before the task starts, since generatePieces returns false while the list
        // holds anything.
        pieces.clear();

        generateTask = new PuzzleBoard.GenerateTask();
        generateTask.execute(level);

        return  true;
    }

    /**
     * For each view, picks a random spot in one of four strips around the centred puzzle
     * rectangle, then flies the piece there or places it at once. A spot is rejected when its
     * central pieceMargin square leaves the container or touches the puzzle, and for the first 249
     * tries also when it touches the 100-pixel centre square of a piece that already has bounds.
     */
    public void scatterPieces(boolean createSnapShot) {
        int offsetX = centerOffsetX();
        int offsetY = centerOffsetY();
        Rect screenRect = new Rect(0, 0, container.getWidth(), container.getHeight());

        // Local puzzle rectangle in container coordinates, with no padding; it hides the boardRect
        // field for the rest of this method. Example: an 800 by 1200 container and a 600 by 400
        // puzzle give offsets 100,400 and the rectangle 100,400 to 700,800.
        Rect boardRect = new Rect(offsetX,
                                  offsetY,
                offsetX + Double.valueOf(Math.ceil(puzzleSize.width)).intValue(),
                offsetY + Double.valueOf(Math.ceil(puzzleSize.height)).intValue());
        int side = 0;
        int count = 0;

        for (int n = 0; n < pieceViews.size(); n++) {

            final PuzzlePieceView p = pieceViews.get(n);
            Rect bounds = new Rect(0, 0, 0, 0);

            int tries = 0;
            while (bounds.isEmpty()) {

                tries++;

                // Free area around the board: 0 below, 1 right, 2 above, 3 left
                float x;
                float y;
                float width;
                float height;

                // The strip above spans the band over the puzzle and starts 1.5 times
                // boardRect.top from the left; the left strip likewise starts 1.5 times
                // boardRect.left from the top.
                if (side == 2) {
                    x = boardRect.top * 1.5f;
                    width = screenRect.width() - x;
                    height = boardRect.top;
                    y = 0.0f;
                } else if (side == 3) {
                    y = 1.5f * boardRect.left;
                    height = screenRect.height() - y;
                    x = 0.0f;
                    width = boardRect.left;
                } else if (side == 1) {
                    x = boardRect.right;
                    width = screenRect.width() - boardRect.right;
                    height = screenRect.height();
                    y = 0.0f;
                } else {
                    // The strip below the puzzle runs the full container width: with the example
                    // above it starts at y 800 and is 400 high.
                    y = boardRect.bottom;
                    width = screenRect.width();
                    height = screenRect.height() - boardRect.bottom;
                    x = 0.0f;
                }

                // A strip narrower than the piece's core fails the tests below on every try, so the
                // next strip is taken.
                Rect core = centeredRect(new Rect(0, 0, p.getWidth(), p.getHeight()), pieceMargin);
                if (width < core.width() || height < core.height()) {
                    side = side < 3 ? side + 1 : 0;
                    continue;
                }

                // The strip size is truncated to whole pixels before a point in it is chosen.
                int maxX = Float.valueOf(width).intValue();
                int maxY = Float.valueOf(height).intValue();

                // Each random coordinate is clamped at the strip's width or height so the chosen
                // point cannot pass the strip's far edge.
                int randomX = DeviceUtils.randomInt(0, maxX);
                if (randomX > maxX)
                    randomX = maxX;

                int randomY = DeviceUtils.randomInt(0, maxY);
                if (randomY > maxY)
                    randomY = maxY;

                // The piece is centred on the chosen point, so up to half of it may lie outside
                // the strip; only its core square has to stay on screen and off the puzzle.
                int left = Float.valueOf(x + randomX - p.getWidth() / 2.0f).intValue();
                int top = Float.valueOf(y + randomY - p.getHeight() / 2.0f).intValue();

                Rect newBounds = new Rect(left, top, left + p.getWidth(), top + p.getHeight());
                Rect inner = centeredRect(newBounds, pieceMargin);

                // Rect.intersect shrinks inner to the overlap when it returns true; that is
                // harmless here and at the spacing test below only because every true result
                // abandons this spot.
                if (!screenRect.contains(inner) || inner.intersect(boardRect))
                    continue;

                // From the 250th try on the spacing test is skipped, so crowding among pieces
                // alone cannot keep this loop going, at the cost of possible overlaps.
                if (tries < 250) {
                    boolean overlaps = false;
                    for (PuzzlePieceView pv : pieceViews) {
                        if (pv == p)
                            continue;
                        if (pv.bounds == null || pv.bounds.isEmpty())
                            continue;
                        // Only pieces already given bounds, in this pass or an earlier one, are
                        // considered, using a 100-pixel square at their centre rather than their
                        // full size.
                        if (!inner.intersect(centeredRect(pv.bounds, 100)))
                            continue;
                        overlaps = true;
                        break;
                    }

                    if (overlaps)
                        continue;
                }

                // Past a strip too narrow, side advances only after a spot is accepted, so
                // consecutive pieces go round the four strips.
                side += 1;
                if (side > 3)
                    side = 0;

                bounds = newBounds;
            }

            // kPuzzleStatusDisposing keeps the piece from being grabbed until placePiece lands it;
            // bounds records the target for placePiece and for later spacing tests.
            p.getPiece().setStatus(Piece.PieceStatus.kPuzzleStatusDisposing);
            p.bounds = bounds;

            // Animated path: a 330 ms decelerating move from the view's current layout position by
            // the gap to its target, after which placePiece commits the same position to the
            // layout, so the view does not jump when the animation is cleared.
            if (createSnapShot) {

                int dX = p.bounds.left - p.getLeft();
                int dY = p.bounds.top - p.getTop();

                TranslateAnimation animation = new TranslateAnimation(0, (float) dX, 0, (float) dY);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(330);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        onPuzzleStarted(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        p.clearAnimation();
                        placePiece(p);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                count += 1;

                // Start times are staggered by count / size of a second, with count raised first:
                // with 12 pieces the first waits 83 ms and the last a full 1000 ms.
                float delay = ((count * 1.0f) / (pieceViews.size() * 1.0f) * 1000.0f);
                animation.setStartOffset(Float.valueOf(delay).intValue());
                p.startAnimation(animation);
            } else {
                onPuzzleStarted(true);
                this.placePiece(p);
            }
        }
    }

    private void onPuzzleStarted(boolean createSnapShot) {
    }

    /**
     * Commits p.bounds to the layout margins and marks the piece disposed, the status onTouch
     * requires before a drag; it depends on scatterPieces having set p.bounds first.
     */
    private void placePiece(final PuzzlePieceView p) {

        RelativeLayout.LayoutParams boundsIn = (RelativeLayout.LayoutParams) p.getLayoutParams();
        boundsIn.leftMargin = p.bounds.left;
        boundsIn.topMargin = p.bounds.top;

        p.setLayoutParams(boundsIn);
        p.getPiece().setStatus(Piece.PieceStatus.kPuzzleStatusDisposed);

        if (allDisposed()) {
            onPuzzleSolved(true);
        } else {
            onPiecePlaced(true);
        }
    }

    /**
     * Snaps a piece home in two stages: a 110 ms linear move from x,y to its anchor, then, once
     * the margins are set to the anchor, a scale pulse to 1.03 that plays forward and back for 220
     * ms. Only when the pulse ends does the piece become completed and trigger the sound, listener
     * and progress updates.
     */
    private void animateDrop(final PuzzlePieceView p, Integer x, Integer y) {

        p.placed = true;
        // The one call, in onTouch, passes the release position; a null falls back to the view's
        // current left and top.
        if (x == null) {
            x = p.getLeft();
        }
        if (y == null) {
            y = p.getTop();
        }

        // The move is relative to where the view is laid out, so the deltas are the anchor minus
        // the drop position.
        TranslateAnimation animate = new TranslateAnimation(0, p.getAnchorX() - (float) x, 0, p.getAnchorY() - (float) y);
        animate.setInterpolator(new LinearInterpolator());

        animate.setDuration(110);

        // 0.5 scales around the piece's centre.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.03f, 1.0f, 1.03f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(110);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        // REVERSE with one repeat plays the grow once and then shrinks back to 1.0, so the piece
        // ends at its normal size.
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnimation.setRepeatCount(1);

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                p.clearAnimation();
                p.placed = false;
                // Status changes only here, after both animations, so allCompleted cannot turn
                // true while a piece is still mid-snap.
                p.getPiece().setStatus(Piece.PieceStatus.kPuzzleStatusCompleted);
                p.invalidate();

                // When this piece completes the puzzle the listener hears onToggle(true) and the
                // method returns, so that piece plays no success sound and reportProgress is not
                // called for it.
                if (allCompleted()) {
                    if (listener != null) {
                        listener.onToggle(true);
                    }
                    return;
                }

                Rect pr = new Rect(p.getLeft(), p.getTop(), p.getRight(), p.getBottom());

                // Keep loose pieces lying over the placed one visible
                for (int n = 0; n < pieceViews.size(); n++) {
                    PuzzlePieceView v = pieceViews.get(n);
                    if (v == p || v.getPiece().getStatus() != Piece.PieceStatus.kPuzzleStatusDisposed)
                        continue;

                    Rect vr = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (vr.intersect(pr)) {
                        v.bringToFront();
                    }
                }


                // Success sound first, then the progress report, which only acts on the hard
                // level.
                notifyChanged(true);
                reportProgress(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the translation and moving the margins to the anchor happen together,
                // otherwise the view would show at its drop position before the pulse starts.
                p.clearAnimation();
                RelativeLayout.LayoutParams oldLayoutParams = (RelativeLayout.LayoutParams) p.getLayoutParams();
                oldLayoutParams.leftMargin = p.getAnchorX();
                oldLayoutParams.topMargin = p.getAnchorY();
                p.setLayoutParams(oldLayoutParams);
                p.startAnimation(scaleAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The touch listener is removed before animating, so a snapped piece cannot be grabbed
        // again; onTouch's status check would also reject it once it is completed.
        p.setOnTouchListener(null);
        p.startAnimation(animate);
    }

    /**
     * Recycles each view's bitmap; the views stay in pieceViews and in the container.
     */
    public void resetPieces() {
        for (int n = 0; n < pieceViews.size(); n++) {
            pieceViews.get(n).recycleBitmap();
        }
    }

    public void cancelGeneration() {

        if (generateTask == null)
            return;

        // cancel(true) may interrupt the background thread if generation is still running;
        // onPostExecute also checks the cancellation before building views.
        generateTask.cancel(true);
    }

    /**
     * hPieces counts columns and vPieces rows, and both must be at least 2, because the corner
     * branches below read hires.get(0) and vires.get(0). Returns false with pieces left empty when
     * the list was already filled or a crossing cannot be found; otherwise pieces ends with
     * hPieces * vPieces shuffled entries.
     */
    private boolean generatePieces(int hPieces, int vPieces) {
        if (pieces != null && !pieces.isEmpty())
            return false;

        // hRatio is one row's height and vRatio one column's width. Example: a 600 by 400 puzzle
        // cut into 3 columns and 2 rows gives a row height of 200 and a column width of 200.
        float hRatio = puzzleSize.height / vPieces;
        float vRatio = puzzleSize.width / hPieces;

        pieceSize = ((puzzleSize.width / hPieces) + (puzzleSize.height / vPieces)) / 2.0f;

        // With pieceSize 200, tabs reach PieceHsize = 33.3 pixels from the cut and wobble by
        // PieceVsize = 10.
        float PieceHsize = 0.5f * pieceSize / 3.0f;
        float PieceVsize = 0.25f * pieceSize / 5.0f;

        // One horizontal cut per inner row boundary, vPieces - 1 in all, each with hPieces tabs;
        // in the 3 by 2 example that is a single cut at y 200.
        List<Contour> hires = new ArrayList<Contour>();
        for (int n = 0; n < vPieces - 1; n++)
            hires.add(buildHorizontalEdge(new PointF(0, ((n + 1) * hRatio)), vRatio, hPieces, PieceHsize, PieceVsize));

        // One vertical cut per inner column boundary, each with vPieces tabs; in the example, cuts
        // at x 200 and 400 with two tabs each.
        List<Contour> vires = new ArrayList<Contour>();
        for (int n = 0; n < hPieces - 1; n++)
            vires.add(buildVerticalEdge(new PointF((n + 1) * vRatio, 0), hRatio, vPieces, PieceHsize, PieceVsize));

        // Split the horizontal and vertical edges where they cross
        for (int w = 0; w < hires.size(); w++) {

            Contour wContour = hires.get(w);
            // Index (w + 1) * 4 in a vertical cut, and (h + 1) * 4 in a horizontal one, is the
            // curve between two tabs, which is where it crosses the cut running the other way: the
            // boundary k steps along falls between tab k, centred at k - 0.5 steps, and tab k + 1.
            int X = (w + 1) * 4;

            for (int h = 0; h < vires.size(); h++) {
                Contour hContour = vires.get(h);
                int Y = (h + 1) * 4;

                // wCurve comes from the vertical cut and hCurve from the horizontal one;
                // findClosestPoint gets hCurve first, so hit.t1 belongs to hCurve and hit.t2 to
                // wCurve.
                Curve wCurve = hContour.curves.get(X);
                Curve hCurve = wContour.curves.get(Y);

                CurveHit hit = new CurveHit();
                hit.t1 = 0.0f;
                hit.t2 = 0.0f;

                PointF closest = findClosestPoint(hCurve, wCurve, hit);

                // A 0,0 result means no sampled pair fell inside the match window, and generation
                // gives up.
                if (closest.equals(0, 0))
                    return false;

                // Both splits are given the same found point, so the two cuts are joined at one
                // shared crossing.
                wCurve.splitAt(hit.t2, closest);
                hCurve.splitAt(hit.t1, closest);
            }
        }

        for (int n = 0; n < hires.size(); n++) {
            Contour c = hires.get(n);
            c.close();
        }

        for (int n = 0; n < vires.size(); n++) {
            Contour v = vires.get(n);
            v.close();
        }

        pieces.clear();

        // Each edge holds five curves per piece side
        for (int v = 0; v < hires.size() + 1; v++) {
            for (int h = 0; h < vires.size() + 1; h++) {

                // Room for an inner piece's four sides of five curves; edge pieces fill only the
                // first ten or fifteen slots.
                Curve curve[] = new Curve[20];
                Contour top;
                Contour bottom;
                Contour left;
                Contour right;

                Piece p = new Piece();
                pieces.add(p);

                // The nine branches below cover corner, edge and inner pieces: straight puzzle
                // edges are drawn with lineTo, and each cut is walked forwards or backwards as the
                // trip round the piece needs.
                if (h == 0) {
                    // Top-left corner: along the bottom cut from the left edge, up the right cut
                    // to the top edge, then straight to 0,0 and back down to the start.
                    if (v == 0) {
                        bottom = hires.get(v);
                        right = vires.get(h);

                        curve[0] = bottom.getCurve((h * 5) + 0);
                        curve[1] = bottom.getCurve((h * 5) + 1);
                        curve[2] = bottom.getCurve((h * 5) + 2);
                        curve[3] = bottom.getCurve((h * 5) + 3);
                        curve[4] = bottom.getCurve((h * 5) + 4);

                        curve[5] = right.getCurve((v * 5) + 0);
                        curve[6] = right.getCurve((v * 5) + 1);
                        curve[7] = right.getCurve((v * 5) + 2);
                        curve[8] = right.getCurve((v * 5) + 3);
                        curve[9] = right.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        addCurve(path, curve[9].control2, curve[9].control1, curve[9].anchor);
                        addCurve(path, curve[8].control2, curve[8].control1, curve[8].anchor);
                        addCurve(path, curve[7].control2, curve[7].control1, curve[7].anchor);
                        addCurve(path, curve[6].control2, curve[6].control1, curve[6].anchor);
                        addCurve(path, curve[5].control2, curve[5].control1, curve[5].anchor);

                        path.lineTo(0, 0);

                        path.lineTo(curve[0].anchor.x, curve[0].anchor.y);

                        p.setPath(path);

                    } else if (v < hires.size()) {
                        // Left-edge piece: bottom cut rightwards, right cut upwards, top cut back
                        // leftwards, then a straight line down the left edge to the start.
                        top = hires.get(v - 1);
                        bottom = hires.get(v);
                        right = vires.get(h);

                        curve[0] = bottom.getCurve((h * 5) + 0);
                        curve[1] = bottom.getCurve((h * 5) + 1);
                        curve[2] = bottom.getCurve((h * 5) + 2);
                        curve[3] = bottom.getCurve((h * 5) + 3);
                        curve[4] = bottom.getCurve((h * 5) + 4);

                        curve[5] = top.getCurve((h * 5) + 0);
                        curve[6] = top.getCurve((h * 5) + 1);
                        curve[7] = top.getCurve((h * 5) + 2);
                        curve[8] = top.getCurve((h * 5) + 3);
                        curve[9] = top.getCurve((h * 5) + 4);

                        curve[10] = right.getCurve((v * 5) + 0);
                        curve[11] = right.getCurve((v * 5) + 1);
                        curve[12] = right.getCurve((v * 5) + 2);
                        curve[13] = right.getCurve((v * 5) + 3);
                        curve[14] = right.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        addCurve(path, curve[14].control2, curve[14].control1, curve[14].anchor);
                        addCurve(path, curve[13].control2, curve[13].control1, curve[13].anchor);
                        addCurve(path, curve[12].control2, curve[12].control1, curve[12].anchor);
                        addCurve(path, curve[11].control2, curve[11].control1, curve[11].anchor);
                        addCurve(path, curve[10].control2, curve[10].control1, curve[10].anchor);

                        addCurve(path, curve[9].control2, curve[9].control1, curve[9].anchor);
                        addCurve(path, curve[8].control2, curve[8].control1, curve[8].anchor);
                        addCurve(path, curve[7].control2, curve[7].control1, curve[7].anchor);
                        addCurve(path, curve[6].control2, curve[6].control1, curve[6].anchor);
                        addCurve(path, curve[5].control2, curve[5].control1, curve[5].anchor);

                        path.lineTo(curve[0].anchor.x, curve[0].anchor.y);

                        p.setPath(path);

                    } else {
                        // Bottom-left corner: top cut rightwards, right cut down to the bottom
                        // edge, straight to 0,height and up to the start.
                        top = hires.get(v - 1);
                        right = vires.get(h);

                        curve[0] = top.getCurve((h * 5) + 0);
                        curve[1] = top.getCurve((h * 5) + 1);
                        curve[2] = top.getCurve((h * 5) + 2);
                        curve[3] = top.getCurve((h * 5) + 3);
                        curve[4] = top.getCurve((h * 5) + 4);

                        curve[5] = right.getCurve((v * 5) + 0);
                        curve[6] = right.getCurve((v * 5) + 1);
                        curve[7] = right.getCurve((v * 5) + 2);
                        curve[8] = right.getCurve((v * 5) + 3);
                        curve[9] = right.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        addCurve(path, curve[5].control1, curve[5].control2, curve[5].end);
                        addCurve(path, curve[6].control1, curve[6].control2, curve[6].end);
                        addCurve(path, curve[7].control1, curve[7].control2, curve[7].end);
                        addCurve(path, curve[8].control1, curve[8].control2, curve[8].end);
                        addCurve(path, curve[9].control1, curve[9].control2, curve[9].end);

                        path.lineTo(0, puzzleSize.height);

                        path.lineTo(curve[0].anchor.x, curve[0].anchor.y);

                        p.setPath(path);
                    }
                } else if (h < vires.size()) {
                    // Top-edge piece: down the left cut from the top, right along the bottom cut,
                    // back up the right cut, then a straight line along the top edge to the start.
                    if (v == 0) {
                        left = vires.get(h - 1);
                        bottom = hires.get(v);
                        right = vires.get(h);

                        curve[0] = left.getCurve((v * 5) + 0);
                        curve[1] = left.getCurve((v * 5) + 1);
                        curve[2] = left.getCurve((v * 5) + 2);
                        curve[3] = left.getCurve((v * 5) + 3);
                        curve[4] = left.getCurve((v * 5) + 4);

                        curve[5] = bottom.getCurve((h * 5) + 0);
                        curve[6] = bottom.getCurve((h * 5) + 1);
                        curve[7] = bottom.getCurve((h * 5) + 2);
                        curve[8] = bottom.getCurve((h * 5) + 3);
                        curve[9] = bottom.getCurve((h * 5) + 4);

                        curve[10] = right.getCurve((v * 5) + 0);
                        curve[11] = right.getCurve((v * 5) + 1);
                        curve[12] = right.getCurve((v * 5) + 2);
                        curve[13] = right.getCurve((v * 5) + 3);
                        curve[14] = right.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        addCurve(path, curve[5].control1, curve[5].control2, curve[5].end);
                        addCurve(path, curve[6].control1, curve[6].control2, curve[6].end);
                        addCurve(path, curve[7].control1, curve[7].control2, curve[7].end);
                        addCurve(path, curve[8].control1, curve[8].control2, curve[8].end);
                        addCurve(path, curve[9].control1, curve[9].control2, curve[9].end);

                        addCurve(path, curve[14].control2, curve[14].control1, curve[14].anchor);
                        addCurve(path, curve[13].control2, curve[13].control1, curve[13].anchor);
                        addCurve(path, curve[12].control2, curve[12].control1, curve[12].anchor);
                        addCurve(path, curve[11].control2, curve[11].control1, curve[11].anchor);
                        addCurve(path, curve[10].control2, curve[10].control1, curve[10].anchor);

                        path.lineTo(curve[0].anchor.x, curve[0].anchor.y);

                        p.setPath(path);

                    } else if (v < hires.size()) {
                        // Inner piece, bounded by four cuts and no straight lines: down the left
                        // cut, right along the bottom, up the right cut and back left along the
                        // top.
                        top = hires.get(v - 1);
                        left = vires.get(h - 1);
                        bottom = hires.get(v);
                        right = vires.get(h);

                        curve[0] = top.getCurve((h * 5) + 0);
                        curve[1] = top.getCurve((h * 5) + 1);
                        curve[2] = top.getCurve((h * 5) + 2);
                        curve[3] = top.getCurve((h * 5) + 3);
                        curve[4] = top.getCurve((h * 5) + 4);

                        curve[5] = left.getCurve((v * 5) + 0);
                        curve[6] = left.getCurve((v * 5) + 1);
                        curve[7] = left.getCurve((v * 5) + 2);
                        curve[8] = left.getCurve((v * 5) + 3);
                        curve[9] = left.getCurve((v * 5) + 4);

                        curve[10] = bottom.getCurve((h * 5) + 0);
                        curve[11] = bottom.getCurve((h * 5) + 1);
                        curve[12] = bottom.getCurve((h * 5) + 2);
                        curve[13] = bottom.getCurve((h * 5) + 3);
                        curve[14] = bottom.getCurve((h * 5) + 4);

                        curve[15] = right.getCurve((v * 5) + 0);
                        curve[16] = right.getCurve((v * 5) + 1);
                        curve[17] = right.getCurve((v * 5) + 2);
                        curve[18] = right.getCurve((v * 5) + 3);
                        curve[19] = right.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[5].anchor.x, curve[5].anchor.y);

                        addCurve(path, curve[5].control1, curve[5].control2, curve[5].end);
                        addCurve(path, curve[6].control1, curve[6].control2, curve[6].end);
                        addCurve(path, curve[7].control1, curve[7].control2, curve[7].end);
                        addCurve(path, curve[8].control1, curve[8].control2, curve[8].end);
                        addCurve(path, curve[9].control1, curve[9].control2, curve[9].end);

                        addCurve(path, curve[10].control1, curve[10].control2, curve[10].end);
                        addCurve(path, curve[11].control1, curve[11].control2, curve[11].end);
                        addCurve(path, curve[12].control1, curve[12].control2, curve[12].end);
                        addCurve(path, curve[13].control1, curve[13].control2, curve[13].end);
                        addCurve(path, curve[14].control1, curve[14].control2, curve[14].end);

                        addCurve(path, curve[19].control2, curve[19].control1, curve[19].anchor);
                        addCurve(path, curve[18].control2, curve[18].control1, curve[18].anchor);
                        addCurve(path, curve[17].control2, curve[17].control1, curve[17].anchor);
                        addCurve(path, curve[16].control2, curve[16].control1, curve[16].anchor);
                        addCurve(path, curve[15].control2, curve[15].control1, curve[15].anchor);

                        addCurve(path, curve[4].control2, curve[4].control1, curve[4].anchor);
                        addCurve(path, curve[3].control2, curve[3].control1, curve[3].anchor);
                        addCurve(path, curve[2].control2, curve[2].control1, curve[2].anchor);
                        addCurve(path, curve[1].control2, curve[1].control1, curve[1].anchor);
                        addCurve(path, curve[0].control2, curve[0].control1, curve[0].anchor);

                        p.setPath(path);
                    } else {
                        // Bottom-edge piece: top cut rightwards, right cut down, a straight line
                        // back along the bottom edge to the left cut's end, then up the left cut.
                        top = hires.get(v - 1);
                        left = vires.get(h - 1);
                        right = vires.get(h);

                        curve[0] = top.getCurve((h * 5) + 0);
                        curve[1] = top.getCurve((h * 5) + 1);
                        curve[2] = top.getCurve((h * 5) + 2);
                        curve[3] = top.getCurve((h * 5) + 3);
                        curve[4] = top.getCurve((h * 5) + 4);

                        curve[5] = left.getCurve((v * 5) + 0);
                        curve[6] = left.getCurve((v * 5) + 1);
                        curve[7] = left.getCurve((v * 5) + 2);
                        curve[8] = left.getCurve((v * 5) + 3);
                        curve[9] = left.getCurve((v * 5) + 4);

                        curve[10] = right.getCurve((v * 5) + 0);
                        curve[11] = right.getCurve((v * 5) + 1);
                        curve[12] = right.getCurve((v * 5) + 2);
                        curve[13] = right.getCurve((v * 5) + 3);
                        curve[14] = right.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        addCurve(path, curve[10].control1, curve[10].control2, curve[10].end);
                        addCurve(path, curve[11].control1, curve[11].control2, curve[11].end);
                        addCurve(path, curve[12].control1, curve[12].control2, curve[12].end);
                        addCurve(path, curve[13].control1, curve[13].control2, curve[13].end);
                        addCurve(path, curve[14].control1, curve[14].control2, curve[14].end);

                        path.lineTo(curve[9].end.x, curve[9].end.y);

                        addCurve(path, curve[9].control2, curve[9].control1, curve[9].anchor);
                        addCurve(path, curve[8].control2, curve[8].control1, curve[8].anchor);
                        addCurve(path, curve[7].control2, curve[7].control1, curve[7].anchor);
                        addCurve(path, curve[6].control2, curve[6].control1, curve[6].anchor);
                        addCurve(path, curve[5].control2, curve[5].control1, curve[5].anchor);

                        p.setPath(path);
                    }

                } else {

                    // Top-right corner: down the left cut, right along the bottom cut to the right
                    // edge, straight to width,0 and back along the top edge.
                    if (v == 0) {
                        left = vires.get(h - 1);
                        bottom = hires.get(v);

                        curve[0] = left.getCurve((v * 5) + 0);
                        curve[1] = left.getCurve((v * 5) + 1);
                        curve[2] = left.getCurve((v * 5) + 2);
                        curve[3] = left.getCurve((v * 5) + 3);
                        curve[4] = left.getCurve((v * 5) + 4);

                        curve[5] = bottom.getCurve((h * 5) + 0);
                        curve[6] = bottom.getCurve((h * 5) + 1);
                        curve[7] = bottom.getCurve((h * 5) + 2);
                        curve[8] = bottom.getCurve((h * 5) + 3);
                        curve[9] = bottom.getCurve((h * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        addCurve(path, curve[5].control1, curve[5].control2, curve[5].end);
                        addCurve(path, curve[6].control1, curve[6].control2, curve[6].end);
                        addCurve(path, curve[7].control1, curve[7].control2, curve[7].end);
                        addCurve(path, curve[8].control1, curve[8].control2, curve[8].end);
                        addCurve(path, curve[9].control1, curve[9].control2, curve[9].end);

                        path.lineTo(puzzleSize.width, 0);

                        path.lineTo(curve[0].anchor.x, curve[0].anchor.y);

                        p.setPath(path);

                    } else if (v < hires.size()) {
                        // Right-edge piece: down the left cut, along the bottom cut, straight up
                        // the right edge to the top cut's end, then back left along the top cut.
                        top = hires.get(v - 1);
                        left = vires.get(h - 1);
                        bottom = hires.get(v);

                        curve[0] = top.getCurve((h * 5) + 0);
                        curve[1] = top.getCurve((h * 5) + 1);
                        curve[2] = top.getCurve((h * 5) + 2);
                        curve[3] = top.getCurve((h * 5) + 3);
                        curve[4] = top.getCurve((h * 5) + 4);

                        curve[5] = left.getCurve((v * 5) + 0);
                        curve[6] = left.getCurve((v * 5) + 1);
                        curve[7] = left.getCurve((v * 5) + 2);
                        curve[8] = left.getCurve((v * 5) + 3);
                        curve[9] = left.getCurve((v * 5) + 4);

                        curve[10] = bottom.getCurve((h * 5) + 0);
                        curve[11] = bottom.getCurve((h * 5) + 1);
                        curve[12] = bottom.getCurve((h * 5) + 2);
                        curve[13] = bottom.getCurve((h * 5) + 3);
                        curve[14] = bottom.getCurve((h * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[5].anchor.x, curve[5].anchor.y);

                        addCurve(path, curve[5].control1, curve[5].control2, curve[5].end);
                        addCurve(path, curve[6].control1, curve[6].control2, curve[6].end);
                        addCurve(path, curve[7].control1, curve[7].control2, curve[7].end);
                        addCurve(path, curve[8].control1, curve[8].control2, curve[8].end);
                        addCurve(path, curve[9].control1, curve[9].control2, curve[9].end);

                        addCurve(path, curve[10].control1, curve[10].control2, curve[10].end);
                        addCurve(path, curve[11].control1, curve[11].control2, curve[11].end);
                        addCurve(path, curve[12].control1, curve[12].control2, curve[12].end);
                        addCurve(path, curve[13].control1, curve[13].control2, curve[13].end);
                        addCurve(path, curve[14].control1, curve[14].control2, curve[14].end);

                        path.lineTo(curve[4].end.x, curve[4].end.y);

                        addCurve(path, curve[4].control2, curve[4].control1, curve[4].anchor);
                        addCurve(path, curve[3].control2, curve[3].control1, curve[3].anchor);
                        addCurve(path, curve[2].control2, curve[2].control1, curve[2].anchor);
                        addCurve(path, curve[1].control2, curve[1].control1, curve[1].anchor);
                        addCurve(path, curve[0].control2, curve[0].control1, curve[0].anchor);

                        p.setPath(path);
                    } else {
                        // Bottom-right corner: top cut to the right edge, straight to
                        // width,height, along the bottom edge to the left cut's end, then up the
                        // left cut.
                        top = hires.get(v - 1);
                        left = vires.get(h - 1);

                        curve[0] = top.getCurve((h * 5) + 0);
                        curve[1] = top.getCurve((h * 5) + 1);
                        curve[2] = top.getCurve((h * 5) + 2);
                        curve[3] = top.getCurve((h * 5) + 3);
                        curve[4] = top.getCurve((h * 5) + 4);

                        curve[5] = left.getCurve((v * 5) + 0);
                        curve[6] = left.getCurve((v * 5) + 1);
                        curve[7] = left.getCurve((v * 5) + 2);
                        curve[8] = left.getCurve((v * 5) + 3);
                        curve[9] = left.getCurve((v * 5) + 4);

                        Path path = new Path();

                        path.moveTo(curve[0].anchor.x, curve[0].anchor.y);

                        addCurve(path, curve[0].control1, curve[0].control2, curve[0].end);
                        addCurve(path, curve[1].control1, curve[1].control2, curve[1].end);
                        addCurve(path, curve[2].control1, curve[2].control2, curve[2].end);
                        addCurve(path, curve[3].control1, curve[3].control2, curve[3].end);
                        addCurve(path, curve[4].control1, curve[4].control2, curve[4].end);

                        path.lineTo(puzzleSize.width, puzzleSize.height);

                        path.lineTo(curve[9].end.x, curve[9].end.y);

                        addCurve(path, curve[9].control2, curve[9].control1, curve[9].anchor);
                        addCurve(path, curve[8].control2, curve[8].control1, curve[8].anchor);
                        addCurve(path, curve[7].control2, curve[7].control1, curve[7].anchor);
                        addCurve(path, curve[6].control2, curve[6].control1, curve[6].anchor);
                        addCurve(path, curve[5].control2, curve[5].control1, curve[5].anchor);

                        p.setPath(path);
                    }

                }
            }
        }

        // Fisher-Yates shuffle with a fresh Random: each n from the end swaps with a random index
        // in 0..n, so every ordering is equally likely. Grid position lives in each Piece's path,
        // so only list order changes, which sets the order in which views are added and scattered.
        int size = pieces.size();

        // Shuffle the pieces
        if (size > 0) {
            int n1;
            Piece tmp;
            Random rnd = new Random();

            for (int n = size - 1; n > 0; n--) {
                n1 = rnd.nextInt(n + 1);
                tmp = pieces.get(n1);
                pieces.set(n1, pieces.get(n));
                pieces.set(n, tmp);
            }
        }

        return true;
    }
}
