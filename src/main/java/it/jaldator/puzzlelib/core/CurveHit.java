/*
 * Holds a mutable pair of curve parameters for one crossing.
 */
package it.jaldator.puzzlelib.core;

/** Where two curves meet: the parameter on the first curve (t1) and on the second (t2). */
public class CurveHit {
    public float t1;
    public float t2;
}
