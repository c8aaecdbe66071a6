/*
 * An ImageView that always measures to the width and height given at construction, ignoring its
 * parent's constraints, and centres its image without enlarging it.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.widget.ImageView;

public class FixedSizeImageView extends ImageView {
	private int width;
	private int height;
	
	public FixedSizeImageView(int width, int height, Context context) {
		super(context);
		
		this.width = width;
		this.height = height;
		
		setScaleType(ScaleType.CENTER_INSIDE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}
}
