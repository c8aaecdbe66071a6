/*
 * Draws a vertical gradient through eight fixed colour stops and turns touch positions into
 * colours. The shader is rebuilt whenever the size changes, and colorAt interpolates the same
 * stops in code, so the reported colour matches the drawn one.
 */
package it.jaldator.puzzlelib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a strip of colours from top to bottom. Touching it picks the colour under the
 * finger and reports it to the listener.
 */
public class GradientView extends View {

    public interface ColorChangeListener {
        void onColorChanged(GradientView gradientView, int color);
    }

    /**
     * The stops are spread evenly, so with eight colours each band covers one seventh of the
     * height.
     */
    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00,
            0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFF000000
    };

    private Paint paint = new Paint();
    private ColorChangeListener listener;

    public GradientView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Null positions spread the colours evenly, which matches colorAt's spacing; CLAMP repeats
        // the end colours outside the strip.
        paint.setShader(new LinearGradient(0, 0, 0, h, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A zero height would divide by zero, and with no listener there is no one to
                // report to.
                if (getHeight() > 0 && listener != null) {
                    listener.onColorChanged(this, colorAt(event.getY() / getHeight()));
                }
                break;
        }
        // Returning true for every event claims the gesture, so the moves after a down keep
        // arriving here.
        return true;
    }

    /**
     * The colour of the strip at a fraction of its height, between the two stops around it.
     */
    private int colorAt(float fraction) {
        // With fraction 0.5 the position is 3.5, the index 3 and t 0.5: halfway from green
        // 0xFF00FF00 to cyan 0xFF00FFFF, so red 0, green 255 and blue 128.
        float position = Math.max(0f, Math.min(1f, fraction)) * (COLORS.length - 1);
        // At fraction 1 the position is 7; capping the index at 6 keeps index + 1 inside the array
        // and gives t 1, the last colour.
        int index = Math.min((int) position, COLORS.length - 2);
        float t = position - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        // Alpha is fixed at 255, and every stop is opaque anyway.
        return Color.argb(255,
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }
}
