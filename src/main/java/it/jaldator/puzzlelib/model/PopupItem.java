/*
 * Holds one popup icon's resource id, a visibility flag that starts true, and a public drawable
 * slot that stays null until someone assigns it.
 */
package it.jaldator.puzzlelib.model;

import android.graphics.drawable.Drawable;

/** An icon of a popup bar. */
public class PopupItem {
    private final int iconId;
    private boolean visible = true;
    public Drawable drawable;

    public PopupItem(int iconId) {
        this.iconId = iconId;
    }

    public int getIconId() {
        return iconId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
