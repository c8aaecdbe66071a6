/*
 * Holds one bios-screen entry whose fields are all final and set once by the constructor, so the
 * getters only hand them back.
 */
package it.jaldator.puzzlelib.core;

/** A character of the bios screen: its list icons, its picture, its name and its bio. */
public class CharacterItem {
    /**
     * The two list icons: normalResId for the plain state and selectedResId for the selected one,
     * returned by getNormalImageResId and getSelectedImageResId.
     */
    private final int normalResId;
    private final int selectedResId;
    private final int imageResId;
    private final String name;
    private final String text;

    public CharacterItem(int index, int normalResId, int selectedResId, int imageResId, String name, String text) {
        this.normalResId = normalResId;
        this.selectedResId = selectedResId;
        this.imageResId = imageResId;
        this.name = name;
        this.text = text;
    }

    public int getNormalImageResId() {
        return normalResId;
    }

    public int getSelectedImageResId() {
        return selectedResId;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
