/*
 * Produces a heavily softened copy as a Picasso transformation. transform shrinks the bitmap and
 * runs PASSES rounds of a row blur followed by a column blur over an int pixel array. It then
 * scales the result back to the source size. Both directions go through blurLine, which walks one
 * line by start index and stride.
 */
package com.brivivel.android.app.transformation;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs the image strongly, for backgrounds: the image is scaled down, box-blurred three times
 * (close to a gaussian blur) and scaled back to its size.
 */
public class BlurTransformation implements Transformation {

    private static final int DOWNSCALE = 4;
    private static final int RADIUS = 6;
    private static final int PASSES = 3;

    @Override
    public Bitmap transform(Bitmap source) {
        // A 1000x750 image becomes 250x187; Math.max keeps each side at least 1 for images under 4
        // pixels wide or tall.
        final int width = Math.max(1, source.getWidth() / DOWNSCALE);
        final int height = Math.max(1, source.getHeight() / DOWNSCALE);

        final Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        final int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);

        final int[] buffer = new int[pixels.length];
        // Rows go from pixels into buffer and columns from buffer back into pixels, so pixels
        // holds the result after each pass.
        for (int i = 0; i < PASSES; i++) {
            blurRows(pixels, buffer, width, height, RADIUS);
            blurColumns(buffer, pixels, width, height, RADIUS);
        }

        final Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        final Bitmap result = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);

        // createScaledBitmap can return its input when the size is unchanged, so each bitmap is
        // recycled only if it is not the one returned.
        if (small != source && small != result) {
            small.recycle();
        }
        if (blurred != result) {
            blurred.recycle();
        }
        if (source != result) {
            source.recycle();
        }
        return result;
    }

    /** Each pixel becomes the mean of the 2r+1 pixels around it in its row (edges repeated). */
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            blurLine(in, out, y * width, 1, width, radius);
        }
    }

    /** Each pixel becomes the mean of the 2r+1 pixels around it in its column. */
    private static void blurColumns(int[] in, int[] out, int width, int height, int radius) {
        for (int x = 0; x < width; x++) {
            blurLine(in, out, x, width, height, radius);
        }
    }

    private static void blurLine(int[] in, int[] out, int start, int step, int length, int radius) {
        final int window = 2 * radius + 1;
        int a = 0, r = 0, g = 0, b = 0;
        // Seeds the sum for pixel 0 over indices -r..r; clamped indices reuse the first pixel, so
        // with r 6 it is counted seven times.
        for (int i = -radius; i <= radius; i++) {
            final int p = in[start + clamp(i, length) * step];
            a += p >>> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            // Each channel sum is at most 255 times the window of 13, well within an int; the
            // division rounds down.
            out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

            // Slides the window: dropping index i-r and adding i+r+1 leaves the sum covering i+1-r
            // to i+1+r for the next pixel.
            final int leaving = in[start + clamp(i - radius, length) * step];
            final int entering = in[start + clamp(i + radius + 1, length) * step];
            a += (entering >>> 24) - (leaving >>> 24);
            r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
            g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
            b += (entering & 0xff) - (leaving & 0xff);
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    @Override
    public String key() {
        return "blur(radius=" + RADIUS + ", downscale=" + DOWNSCALE + ")";
    }
}
