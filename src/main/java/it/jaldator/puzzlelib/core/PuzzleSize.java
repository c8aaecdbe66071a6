/*
 * Holds a mutable width and height in floats, the type that DeviceUtils.fitSize takes and returns.
 */
package it.jaldator.puzzlelib.core;

public class PuzzleSize {
    public float width;
    public float height;

    public PuzzleSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
