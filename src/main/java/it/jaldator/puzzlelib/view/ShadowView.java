/*
 * Draws a white rectangle that extends the given size by inset on every side, then draws the given
 * bitmap on it, translucent, at (inset, inset). Example: 100×80 with an inset of 5 gives a 110×90
 * rectangle. setAlpha changes the bitmap's opacity and redraws.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ShadowView extends View {
	private Bitmap bitmap;
	private Rect bounds;
	
	private int inset;
	
	private Paint fillPaint;
	private Paint bitmapPaint;
	
	public int alpha;
	
	public ShadowView(Bitmap bitmap, int width, int height, int inset, Context context) {
		super(context);
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// 38 out of 255 sets the starting bitmap opacity; setAlpha below changes the paint only,
		// not this field.
		alpha = 38;
		this.inset = inset;
		
		bounds = new Rect(0, 0, width + inset*2, height + inset*2);
		
		fillPaint = new Paint();
		fillPaint.setStrokeWidth(1);
		fillPaint.setAntiAlias(true);
		
		bitmapPaint = new Paint();
		bitmapPaint.setAlpha(alpha);
		bitmapPaint.setAntiAlias(true);
		
		this.bitmap = bitmap;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setColor(Color.WHITE);
		canvas.drawRect(bounds, fillPaint);
		
		canvas.drawBitmap(bitmap, inset, inset, bitmapPaint);
		
		super.onDraw(canvas);
	}
	
	/**
	 * Takes 0–255 as Paint does. It overloads View.setAlpha(float), which sets the whole view's
	 * opacity, and does not override it.
	 */
	public void setAlpha(int alpha) {
		bitmapPaint.setAlpha(alpha);
		invalidate();
	}
}
