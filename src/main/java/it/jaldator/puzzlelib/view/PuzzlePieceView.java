/*
 * Draws one puzzle piece. The constructor cuts the piece's rectangle out of the full source bitmap
 * into a piece-sized bitmap and masks it to the piece's path. onDraw paints that bitmap and then
 * strokes the path in the puzzle bound colour. The piece's width and height also fix the measured
 * size. The anchor offsets are relative to the piece and are returned shifted by the piece's left
 * and top.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import it.jaldator.frozen.R;
import it.jaldator.puzzlelib.core.Piece;

public class PuzzlePieceView extends ImageView {
	private Bitmap bitmap;
	public Rect bounds;
	
	private Piece piece;
	
	private Paint fillPaint;
	private Paint borderPaint;
	private Paint shadowPaint;
	
	private int anchorX = 0;
	private int anchorY = 0;
	
	public boolean placed;
	
	public PuzzlePieceView(Piece piece, Bitmap bitmap, int anchorX, int anchorY, Context context) {
		super(context);
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		buildPieceBitmap(piece, bitmap, false);
	}
	
	
	private void buildPieceBitmap(Piece piece, Bitmap bitmap, boolean placed) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// The piece must be assigned before the getPiece* calls below; with no piece they would
		// return -1 and give a wrong source rectangle.
		this.placed = false;
		this.piece = piece;
		
		// The border paint and the shadow paint both use this one colour.
		int color = getContext().getResources().getColor(R.color.puzzle_bound);
		
		fillPaint = new Paint();
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		borderPaint.setStrokeJoin(Paint.Join.MITER);
		borderPaint.setStrokeCap(Paint.Cap.BUTT);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(color);
		
		shadowPaint = new Paint();
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setStrokeWidth(1);
		shadowPaint.setStrokeJoin(Paint.Join.MITER);
		shadowPaint.setStrokeCap(Paint.Cap.BUTT);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(color);
		shadowPaint.setShadowLayer(0.3f, 0, 0, Color.BLACK);
		
		Paint pathOutline = new Paint();
		pathOutline.setStrokeWidth(1);
		pathOutline.setStrokeJoin(Paint.Join.MITER);
		pathOutline.setStrokeCap(Paint.Cap.BUTT);
		pathOutline.setStyle(Paint.Style.FILL_AND_STROKE);
		pathOutline.setAntiAlias(true);

		Rect src = new Rect();
		// dst covers the whole piece bitmap, so the cut-out fills it exactly.
		Rect dst = new Rect(0, 0, piece.getWidth(), piece.getHeight());

		this.bitmap = Bitmap.createBitmap(piece.getWidth(), piece.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(this.bitmap);
		// The first pass fills the piece path on the empty transparent bitmap, leaving a mask that
		// is opaque only inside the path.
		canvas.drawPath(piece.getPath(), pathOutline);

		// SRC_IN keeps incoming pixels only where the mask is opaque, so everything outside the
		// path stays transparent.
		pathOutline.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// src has the same size as dst, so no scaling takes place. Example: a piece at left 50,
		// top 20, 100×80 copies (50,20)-(150,100) of the source to (0,0)-(100,80).
		src.set(getPieceLeft(), getPieceTop(), getPieceLeft() + getPieceWidth(),
				getPieceTop() + getPieceHeight());

		canvas.drawBitmap(bitmap, src, dst, pathOutline);
	}
	
	public int getPieceWidth() {
		// Each piece getter returns -1 when no piece is set.
		if(piece == null) return -1;
		return piece.getWidth();
	}
	
	public int getPieceHeight() {
		if(piece == null) return -1;
		return piece.getHeight();
	}
	
	public int getPieceLeft() {
		if(piece == null) return -1;
		return piece.getLeft();
	}
	
	public int getPieceTop() {
		if(piece == null) return -1;
		return piece.getTop();
	}
	
	public int getAnchorX() {
		// Example: piece left 50 and anchorX 10 give 60.
		return getPieceLeft() + anchorX;
	}
	
	public int getAnchorY() {
		return getPieceTop() + anchorY;
	}
	
	public Path getPiecePath() {
		if(piece == null) return null;
		return piece.getPath();
	}
	
	public Piece getPiece() {
		return piece;
	}
	
	public void recycleBitmap() {
		// The null check makes repeated calls harmless.
		if(bitmap == null) return;
		
		bitmap.recycle();
		bitmap = null;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap is drawn at the origin, matching the mask pass, so the border stroke lines up
		// with the cut-out edge.
		canvas.drawBitmap(bitmap, 0, 0, fillPaint);
		
		canvas.drawPath(piece.getPath(), borderPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(piece.getWidth(), piece.getHeight());
	}
}
