/*
 * Loads a target's texture image through TextureImage when constructed and offers a one-slot array
 * for the GL texture name.
 */
package it.jaldator.puzzlelib.graphics;

import android.content.Context;

/**
 * A background texture for a target, read from the assets at once; the renderer uploads it and
 * keeps its GL name here (0 until then).
 */
public class ArTexture {
    /**
     * Null when the asset could not be read or decoded, as loadFromAssets then returns null.
     */
    public final TextureImage image;
    public final int[] textureId = new int[1];

    public ArTexture(Context context, String assetPath) {
        image = TextureImage.loadFromAssets(assetPath, context.getAssets());
    }
}
