/*
 * Decodes an asset into a Bitmap, copies its pixels into an int array, and repacks them into a
 * direct byte buffer in red, green, blue, alpha order for upload. The bitmap is recycled once
 * copied, so only the array and the buffer remain.
 */
package it.jaldator.puzzlelib.graphics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image read from the assets: its pixels as ARGB ints and as RGBA bytes, top row first, ready
 * for glTexImage2D.
 */
public class TextureImage {
    public ByteBuffer data;
    public int width;
    public int height;
    public int[] pixels;

    /** Null when the asset is missing or not an image. */
    public static TextureImage loadFromAssets(String fileName, AssetManager assets) {
        Bitmap bitmap;
        try {
            InputStream in = assets.open(fileName, AssetManager.ACCESS_BUFFER);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed even if decoding throws.
                in.close();
            }
        } catch (IOException e) {
            Log.e("TextureImage", "Cannot read " + fileName);
            return null;
        }
        // decodeStream returns null for data it cannot decode.
        if (bitmap == null)
            return null;

        TextureImage image = new TextureImage();
        image.width = bitmap.getWidth();
        image.height = bitmap.getHeight();
        image.pixels = new int[image.width * image.height];
        bitmap.getPixels(image.pixels, 0, image.width, 0, 0, image.width, image.height);
        bitmap.recycle();

        // Four bytes per pixel in a direct buffer, the kind GL reads from native code.
        image.data = ByteBuffer.allocateDirect(image.pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int pixel : image.pixels) {
            // The ARGB int 0x80FF4020 becomes the bytes FF, 40, 20, 80: red, green, blue, then
            // alpha last; each cast keeps only the low eight bits of the shift.
            image.data.put((byte) (pixel >>> 16));
            image.data.put((byte) (pixel >>> 8));
            image.data.put((byte) pixel);
            image.data.put((byte) (pixel >>> 24));
        }
        // Puts the position back at 0 so that the reader starts at the first pixel.
        image.data.rewind();
        return image;
    }
}
