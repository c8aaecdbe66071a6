/*
 * Groups static helpers for sizing and randomness: a density-based padding, an inclusive random
 * range drawn from one shared Random, and an aspect-preserving fit.
 */
package it.jaldator.puzzlelib.core;

import android.content.Context;

import java.util.Random;

public final class DeviceUtils {
    private static final Random random = new Random();

    private DeviceUtils() {
    }

    /** The board's inset on each side, 10dp in pixels. */
    public static int getPadding(Context context) {
        return Math.round(10 * context.getResources().getDisplayMetrics().density);
    }

    /** A random whole number from min to max, both included. */
    public static int randomInt(int min, int max) {
        // max must not be below min, since nextInt throws for a bound of zero or less;
        // randomInt(3, 3) always returns 3.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The largest size with the image's aspect ratio that fits into the bounds; with wholePixels
     * it is rounded down to whole pixels.
     */
    public static PuzzleSize fitSize(PuzzleSize bounds, PuzzleSize image, boolean wholePixels) {
        // The smaller of the two ratios keeps both sides inside the bounds: fitting 400×300 into
        // 200×200 gives scale 0.5 and 200×150.
        float scale = Math.min(bounds.width / image.width, bounds.height / image.height);
        float width = image.width * scale;
        float height = image.height * scale;
        if (wholePixels) {
            width = (float) Math.floor(width);
            height = (float) Math.floor(height);
        }
        return new PuzzleSize(width, height);
    }
}
