/*
 * Reports a new on/off status, either overall or for one position.
 */
package it.jaldator.puzzlelib.screens;

public interface ToggleListener {
    void onToggle(boolean status);
    void onToggleAt(int position, boolean status);
}
