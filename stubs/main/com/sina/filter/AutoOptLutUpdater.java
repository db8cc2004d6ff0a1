// Stand-in for outside code that can't be had (com.sina.filter's auto-optimise LUT maker): a small working replacement.
package com.sina.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Auto-optimisation as a levels stretch. analyze reads each channel's histogram of a picture and
 * takes its darkest and brightest levels (0.5% of the pixels clipped at either end); updateLut
 * fills a 256x3 ALPHA_8 LUT (rows red, green, blue; the alpha of pixel (v, row) is the output of
 * input v) that moves each level toward its stretched value by the strength (0 none, 1 full).
 */
public class AutoOptLutUpdater {

    private static final float CLIP = 0.005f;

    private final int[] low = new int[3];
    private final int[] high = new int[3];
    private boolean analyzed = false;
    private float strength = 1.0f;

    public int getLutWidth() {
        return 256;
    }

    public int getLutHeight() {
        return 3;
    }

    public void analyze(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[][] histogram = new int[3][256];
        for (int pixel : pixels) {
            histogram[0][Color.red(pixel)]++;
            histogram[1][Color.green(pixel)]++;
            histogram[2][Color.blue(pixel)]++;
        }
        int clipped = (int) (pixels.length * CLIP);
        for (int c = 0; c < 3; c++) {
            int sum = 0;
            int v = 0;
            while (v < 255 && sum + histogram[c][v] <= clipped) {
                sum += histogram[c][v++];
            }
            this.low[c] = v;
            sum = 0;
            v = 255;
            while (v > 0 && sum + histogram[c][v] <= clipped) {
                sum += histogram[c][v--];
            }
            this.high[c] = v;
        }
        this.analyzed = true;
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    /** False when nothing was analysed or the bitmap is not a 256x3 LUT. */
    public boolean updateLut(Bitmap lutBitmap) {
        if (!this.analyzed || lutBitmap == null || lutBitmap.getWidth() != getLutWidth()
                || lutBitmap.getHeight() != getLutHeight()) {
            return false;
        }
        for (int c = 0; c < 3; c++) {
            int range = this.high[c] - this.low[c];
            for (int v = 0; v < 256; v++) {
                float stretched = range > 0 ? (v - this.low[c]) * 255f / range : v;
                stretched = Math.max(0f, Math.min(255f, stretched));
                int out = Math.round(v + this.strength * (stretched - v));
                lutBitmap.setPixel(v, c, Color.argb(out, 0, 0, 0));
            }
        }
        return true;
    }
}
