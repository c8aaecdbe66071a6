/*
 * Flags drawables as displayed or no longer displayed whenever this ImageView swaps its image, so
 * drawables that implement Recycling.RecyclableDrawable can track whether a view still shows them.
 * Detaching from the window clears the image, which flags the last drawable as no longer
 * displayed.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.jaldator.puzzlelib.util.Recycling;

public class RecyclingImageView extends ImageView {

    /**
     * Recurses into LayerDrawable layers so wrapped recyclable drawables are flagged too; null and
     * other drawables fail both instanceof checks and are left alone.
     */
    private static void setRecycling(Drawable drawable, boolean displayed) {
        if (drawable instanceof Recycling.RecyclableDrawable) {
            ((Recycling.RecyclableDrawable) drawable).setDisplayed(displayed);
        } else {
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                int layerCount = layerDrawable.getNumberOfLayers();
                for (int j = 0; j < layerCount; j++)
                    setRecycling(layerDrawable.getDrawable(j), displayed);
            }
        }
    }

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is flagged before the old one, so setting the same drawable again ends
        // with it marked as not displayed.
        setRecycling(drawable, true);
        setRecycling(previousDrawable, false);
    }
}
