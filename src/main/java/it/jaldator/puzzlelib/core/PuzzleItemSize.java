/*
 * Holds a mutable whole-number width and height, set by the constructor.
 */
package it.jaldator.puzzlelib.core;

public class PuzzleItemSize {
    public int width;
    public int height;

    public PuzzleItemSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
