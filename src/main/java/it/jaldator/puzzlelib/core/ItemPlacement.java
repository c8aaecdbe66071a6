/*
 * Holds the chosen sticker's icon id and its stamping width and height as public fields that the
 * constructor sets and callers may change.
 */
package it.jaldator.puzzlelib.core;

/** The sticker picked in a popup: its icon and the size it is stamped at. */
public class ItemPlacement {
    public int iconId;
    public int width;
    public int height;

    public ItemPlacement(int iconId, int width, int height) {
        this.iconId = iconId;
        this.width = width;
        this.height = height;
    }
}
