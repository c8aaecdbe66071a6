/*
 * Holds one piece's outline and placement. setPath moves the outline to the piece's own origin and
 * records the whole-pixel box it came from, and the getters derive the solved centre and the
 * starting place from that box. A status enum records the piece's state.
 */
package it.jaldator.puzzlelib.core;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * One puzzle piece: its outline in its own coordinates from (0, 0), and where that outline lies
 * in the picture (left, top, width, height in whole pixels).
 */
public class Piece {

    public enum PieceStatus {
        kPuzzleStatusNone,
        kPuzzleStatusDisposing,
        kPuzzleStatusDisposed,
        kPuzzleStatusCompleted
    }

    private Path path;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Every piece starts as kPuzzleStatusNone; only setStatus changes it.
     */
    private PieceStatus status = PieceStatus.kPuzzleStatusNone;

    /**
     * Takes an outline in picture coordinates and moves it to the piece's own: the bounds are
     * widened to whole pixels, so the shift is whole too and neighbours keep sharing their cut.
     */
    public void setPath(Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        left = (int) Math.floor(bounds.left);
        top = (int) Math.floor(bounds.top);
        // Flooring the start and ceiling the end covers every partly covered pixel: bounds from
        // 10.3 to 52.7 give left 10 and width 53 - 10 = 43.
        width = (int) Math.ceil(bounds.right) - left;
        height = (int) Math.ceil(bounds.bottom) - top;
        // A translation matrix rather than Path.offset, which Robolectric's legacy Path mis-shifts.
        Matrix shift = new Matrix();
        shift.setTranslate(-left, -top);
        // The Path is changed in place and then kept, so the caller's Path object now holds the
        // piece's own coordinates.
        path.transform(shift);
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The piece's centre in the picture: a drop counts when the piece covers it. */
    public int getSolvedX() {
        // Integer halving rounds down: a width of 43 puts the centre at left + 21.
        return left + width / 2;
    }

    public int getSolvedY() {
        return top + height / 2;
    }

    /** Where the piece lies before the board scatters it: its own place, so the picture shows whole. */
    public int getScatteredX() {
        return left;
    }

    public int getScatteredY() {
        return top;
    }

    public PieceStatus getStatus() {
        return status;
    }

    public void setStatus(PieceStatus status) {
        this.status = status;
    }
}
