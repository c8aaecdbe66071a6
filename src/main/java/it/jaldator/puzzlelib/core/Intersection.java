/*
 * Holds a mutable result with public fields, filled in by whoever matches the points.
 */
package it.jaldator.puzzlelib.core;

import android.graphics.PointF;

/** A matched pair of points: their midpoint and how far apart they are. */
public class Intersection {
    public PointF center;
    public float distance;
}
