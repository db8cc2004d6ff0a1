/*
 * Produces a colour-graded, rotated copy of a source bitmap entirely on the CPU. Each draw takes
 * the LUT from the set bitmap or, failing that, from the updater. It then maps every pixel's red,
 * green and blue through the LUT while keeping alpha, and finally rotates the result.
 */
package com.sina.weibo.photoalbum.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.sina.filter.AutoOptLutUpdater;

/**
 * Draws a source bitmap through a colour LUT (256x3 ALPHA_8, rows red, green, blue) and turns it
 * by a multiple of 90 degrees, on the CPU. The shader resource names the LUT program of the GL
 * renderer; on the CPU the LUT pass is the only program, so it is not read.
 */
public class FilterRenderer {

    private final Bitmap source;
    private final int rotation;
    /**
     * Consulted only while no LUT bitmap is set; the bitmap it fills is not kept, so every draw
     * asks it again.
     */
    private AutoOptLutUpdater lutUpdater = null;
    private Bitmap lutBitmap = null;

    public FilterRenderer(Context context, Bitmap source, int shaderResId, int rotation) {
        this.source = source;
        this.rotation = rotation;
    }

    /** Without a LUT bitmap, render asks this updater to fill one. */
    public void setLutUpdater(AutoOptLutUpdater lutUpdater) {
        this.lutUpdater = lutUpdater;
    }

    public void setLutBitmap(Bitmap lutBitmap) {
        this.lutBitmap = lutBitmap;
    }

    /** The source through the LUT (if any), turned by the rotation, as a new bitmap. */
    Bitmap draw() {
        Bitmap lut = this.lutBitmap;
        if (lut == null && this.lutUpdater != null) {
            lut = Bitmap.createBitmap(this.lutUpdater.getLutWidth(), this.lutUpdater.getLutHeight(),
                    Bitmap.Config.ALPHA_8);
            // A failed update drops the LUT, and the source is then drawn without grading.
            if (!this.lutUpdater.updateLut(lut)) {
                lut = null;
            }
        }
        int width = this.source.getWidth();
        int height = this.source.getHeight();
        int[] pixels = new int[width * height];
        this.source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (lut != null) {
            // The LUT is read once into a table so the per-pixel loop needs no bitmap calls, which
            // means the bitmap must be at least 256 wide and 3 high. Example: if row 0 has alpha
            // 140 at x=128, every red value of 128 becomes 140.
            int[][] table = new int[3][256];
            for (int c = 0; c < 3; c++) {
                for (int v = 0; v < 256; v++) {
                    table[c][v] = Color.alpha(lut.getPixel(v, c));
                }
            }
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                pixels[i] = Color.argb(Color.alpha(p), table[0][Color.red(p)], table[1][Color.green(p)],
                        table[2][Color.blue(p)]);
            }
        }
        Bitmap drawn = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (this.rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(this.rotation);
            // Rotating by 90 or 270 swaps the output's width and height, since createBitmap sizes
            // the result to the turned bounds.
            drawn = Bitmap.createBitmap(drawn, 0, 0, width, height, matrix, true);
        }
        return drawn;
    }
}
