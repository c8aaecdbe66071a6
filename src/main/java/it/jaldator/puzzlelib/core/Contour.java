/*
 * Builds one cut as an ordered, mutable list of Curve segments, and when building ends expands
 * every curve marked by splitAt into two curves that meet at the given point.
 */
package it.jaldator.puzzlelib.core;

import java.util.ArrayList;
import java.util.List;

/** One cut through the puzzle: its curves in order, each starting where the one before ends. */
public class Contour {
    public List<Curve> curves = new ArrayList<Curve>();

    public Curve getCurve(int index) {
        return curves.get(index);
    }

    /**
     * Ends the cut's building: every curve given a split by splitAt is replaced by its two halves.
     * Indices read before this stay valid until it runs.
     */
    public void close() {
        // A new list is built instead of editing curves while looping over it. A second call adds
        // nothing, because the halves are new Curves whose splitPoint is null.
        List<Curve> closed = new ArrayList<Curve>();
        for (Curve curve : curves) {
            if (curve.splitPoint == null) {
                closed.add(curve);
                continue;
            }
            Curve[] halves = curve.split();
            closed.add(halves[0]);
            closed.add(halves[1]);
        }
        // Indices shift from here on: splitting index 1 of three curves gives four, and the old
        // index 2 becomes 3.
        curves = closed;
    }
}
