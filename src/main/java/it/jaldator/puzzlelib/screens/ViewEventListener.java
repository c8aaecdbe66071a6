/*
 * Single callback that receives the PuzzleFragment where a view event happened.
 */
package it.jaldator.puzzlelib.screens;

public interface ViewEventListener {
    void onViewEvent(PuzzleFragment fragment);
}
