/*
 * Makes new ARGB_8888 bitmaps from a source bitmap's pixels. applyFilter recolours each pixel on
 * its own. applyBlur builds one row of Gaussian weights and runs blur twice, first along rows with
 * white and then along columns with the caller's tint, so each pass does one dimension of a
 * separable Gaussian.
 */
package com.velradex.water.ripple;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Pixel filters for the background previews; each returns a new bitmap of the input's size.
 */
public class BitmapFilter {

    /** Tints towards the blue green of water. */
    public static final int WATER_TINT = 4;

    /**
     * Any filter value other than WATER_TINT returns an unchanged copy of the pixels.
     */
    public static Bitmap applyFilter(Bitmap source, int filter) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (filter == WATER_TINT) {
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Red keeps three quarters of its value, and green and blue move a quarter of the
                // way to 255, while alpha is kept: black (0, 0, 0) becomes (0, 63, 63) and a red
                // of 200 becomes 150.
                pixels[i] = Color.argb(Color.alpha(c), Color.red(c) * 3 / 4,
                        (Color.green(c) * 3 + 255) / 4, (Color.blue(c) * 3 + 255) / 4);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A Gaussian blur over radius pixels each side with the given sigma, multiplied by tintColor
     * (-1, white, leaves the colours as they are).
     */
    public static Bitmap applyBlur(Bitmap source, int radius, int sigma, int tintColor) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] weights = new float[radius + 1];
        for (int d = 0; d <= radius; d++) {
            // The weight for distance d is exp(-d² / 2σ²), left unnormalised because blur divides
            // by their sum; with sigma 6, d = 6 weighs about 0.61 and d = 8 about 0.41.
            weights[d] = (float) Math.exp(-d * d / (2.0 * sigma * sigma));
        }
        // The row pass uses white so it keeps the colours, which means the tint is applied only
        // once, in the column pass.
        int[] across = blur(pixels, width, height, weights, 1, 0, Color.WHITE);
        return Bitmap.createBitmap(blur(across, width, height, weights, 0, 1, tintColor),
                width, height, Bitmap.Config.ARGB_8888);
    }

    /** One pass along (dx, dy); edges repeat their last pixel. */
    private static int[] blur(int[] pixels, int width, int height, float[] weights, int dx, int dy, int tint) {
        int[] out = new int[pixels.length];
        int radius = weights.length - 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0, total = 0;
                for (int d = -radius; d <= radius; d++) {
                    // Only one of dx and dy is 1, and samples past the bitmap clamp to the nearest
                    // edge: at x = 0 with radius 8 the samples at -8 to -1 all reread column 0, so
                    // the edge colour weighs more there.
                    int sx = Math.min(width - 1, Math.max(0, x + d * dx));
                    int sy = Math.min(height - 1, Math.max(0, y + d * dy));
                    int c = pixels[sy * width + sx];
                    float w = weights[Math.abs(d)];
                    a += Color.alpha(c) * w;
                    r += Color.red(c) * w;
                    g += Color.green(c) * w;
                    b += Color.blue(c) * w;
                    total += w;
                }
                // Dividing by total normalises the weights, and each channel is then scaled by the
                // tint's channel over 255: a red of 200 under a tint red of 128 gives round(200 *
                // 128 / 255) = 100.
                out[y * width + x] = Color.argb(Math.round(a / total * Color.alpha(tint) / 255),
                        Math.round(r / total * Color.red(tint) / 255),
                        Math.round(g / total * Color.green(tint) / 255),
                        Math.round(b / total * Color.blue(tint) / 255));
            }
        }
        return out;
    }
}
