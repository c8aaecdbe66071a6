/*
 * Holds one puzzle grid entry: two resource ids fixed at construction and a locked flag that
 * starts false unless given and can change later.
 */
package it.jaldator.puzzlelib.core;

/** A puzzle of the grid: its thumbnail, its picture and whether the upgrade locks it. */
public class PuzzleItem {
    private final int image;
    private final int resourceId;
    private boolean locked;

    public PuzzleItem(int image, int resourceId) {
        this(image, resourceId, false);
    }

    public PuzzleItem(int image, int resourceId, boolean locked) {
        this.image = image;
        this.resourceId = resourceId;
        this.locked = locked;
    }

    public int getImage() {
        return image;
    }

    public int getResourceId() {
        return resourceId;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The only mutable state, so an entry can be locked or unlocked in place.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
