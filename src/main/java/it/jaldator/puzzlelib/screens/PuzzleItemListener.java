/*
 * Notified when an item placement at a given position is chosen in a VerticalPopup.
 */
package it.jaldator.puzzlelib.screens;

import it.jaldator.puzzlelib.core.ItemPlacement;
import it.jaldator.puzzlelib.view.VerticalPopup;

public interface PuzzleItemListener {
    void onPuzzleItemSelected(VerticalPopup view, ItemPlacement placement, int position);
}
