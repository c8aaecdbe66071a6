package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A view that displays an image as a square (width == height)
 * */
public final class SquaredImageView extends RecyclingImageView {
	public SquaredImageView(Context context) {
		super(context);
	}

	/* First the width measurement will run,
	 * allowing us to use getMeasuredWidth() in the height measurement
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is forced to the measured width, so the view is square whatever height spec the
		// parent passes.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
