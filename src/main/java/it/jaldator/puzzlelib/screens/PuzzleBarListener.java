/*
 * Callbacks from a PuzzleBarView when it is shown, hidden or reset, and when one of its item
 * placements is selected.
 */
package it.jaldator.puzzlelib.screens;

import it.jaldator.puzzlelib.core.ItemPlacement;
import it.jaldator.puzzlelib.view.PuzzleBarView;

public interface PuzzleBarListener {
    public void onPuzzleBarShown(PuzzleBarView view);
    public void onPuzzleBarItemSelected(PuzzleBarView view, ItemPlacement placement);
    public void onPuzzleBarHidden(PuzzleBarView view);
    public void onPuzzleBarReset(PuzzleBarView view);
}
