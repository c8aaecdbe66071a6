/*
 * Receives the position of an item clicked in a horizontal popup.
 */
package it.jaldator.puzzlelib.screens;

import it.jaldator.puzzlelib.view.AbstractHorizontalPopup;

public interface BarViewListener {
    void onItemClick(AbstractHorizontalPopup view, int position);
}
