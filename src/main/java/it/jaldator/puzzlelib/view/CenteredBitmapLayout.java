/*
 * Shows a bitmap centred on a white background, fitted with its aspect ratio kept into an
 * ImageView sized to the puzzle size rounded up to whole pixels.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.jaldator.puzzlelib.core.PuzzleSize;

public class CenteredBitmapLayout extends RelativeLayout {
    public CenteredBitmapLayout(Bitmap bitmap, PuzzleSize size, Context context){
        super(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setBackgroundColor(Color.WHITE);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);

        // Example: a width of 320.4 becomes 321, so the image box is never smaller than the
        // requested size.
        LayoutParams imageLp = new LayoutParams(Double.valueOf(Math.ceil(size.width)).intValue(), Double.valueOf(Math.ceil(size.height)).intValue());
        imageLp.addRule(CENTER_IN_PARENT);
        addView(imageView, imageLp);

    }
}
