/*
 * Groups a callback interface; the private constructor keeps the class from being instantiated.
 */
package it.jaldator.puzzlelib.util;

public final class Recycling {
    private Recycling() {
    }

    /** A drawable told whether an image view shows it. */
    public interface RecyclableDrawable {
        void setDisplayed(boolean displayed);
    }
}
