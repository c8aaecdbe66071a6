package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.jaldator.puzzlelib.util.Recycling;

public class RecyclingImageView extends ImageView {

    /**
     * Flags a drawable as shown or not shown, and recurses into each layer of a LayerDrawable.
     * Other drawable types are left alone.
     */
    private static void setRecycling(Drawable paramDrawable, boolean paramBoolean) {
        if ((paramDrawable instanceof Recycling.RecyclableDrawable)) {
            ((Recycling.RecyclableDrawable) paramDrawable).setDisplayed(paramBoolean);
        } else {
            if ((paramDrawable instanceof LayerDrawable)) {
                LayerDrawable layerDrawable = (LayerDrawable) paramDrawable;
                int i = layerDrawable.getNumberOfLayers();
                for (int j = 0; j < i; j++)
                    setRecycling(layerDrawable.getDrawable(j), paramBoolean);
            }
        }
    }

    public RecyclingImageView(Context paramContext) {
        super(paramContext);
    }

    public RecyclingImageView(Context paramContext,
                              AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the image marks the current drawable as no longer shown once the view leaves
        // the window.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable paramDrawable) {
        // Read before the replacement, so the previous drawable can be flagged as no longer shown.
        Drawable localDrawable = getDrawable();
        super.setImageDrawable(paramDrawable);
        setRecycling(paramDrawable, true);
        setRecycling(localDrawable, false);
    }
}
