/*
 * Callbacks an ARBarView raises when it is selected or deselected, either as a whole or at one
 * position.
 */
package it.jaldator.puzzlelib.screens;

import it.jaldator.puzzlelib.view.ARBarView;

public interface ArBarListener {
    public void onArBarSelected(ARBarView view);
    public void onArBarSelectedAt(ARBarView view, int position);
    public void onArBarDeselected(ARBarView view);
    public void onArBarDeselectedAt(ARBarView view, int position);
}
