/*
 * Copies one frame of the renderer into a caller's bitmap of the fixed width and height. The flag
 * is shared with whoever holds it and is read only once, before the draw, so clearing it
 * mid-render does not stop a frame that has already begun.
 */
package com.sina.weibo.photoalbum.render;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a FilterRenderer into a target bitmap of the pipeline's size, while its flag is set.
 */
public class FilterPipeline {

    private final FilterRenderer renderer;
    private final AtomicBoolean active;
    private final int width;
    private final int height;

    public FilterPipeline(FilterRenderer renderer, AtomicBoolean active, int width, int height) {
        this.renderer = renderer;
        this.active = active;
        this.width = width;
        this.height = height;
    }

    /**
     * Writes the rendered picture, scaled to the pipeline's size, into the mutable target of that
     * size. False, with the target untouched, when the flag is cleared or the sizes differ.
     */
    public boolean render(Bitmap target) {
        // A size mismatch is rejected up front because the pixel copy below reads and writes
        // exactly width*height ints.
        if (!this.active.get() || target.getWidth() != this.width || target.getHeight() != this.height) {
            return false;
        }
        Bitmap drawn = this.renderer.draw();
        if (drawn.getWidth() != this.width || drawn.getHeight() != this.height) {
            // The renderer's output size follows its source and rotation, so a 540x540 drawing for
            // a 1080x1080 pipeline is scaled up here, with filtering.
            drawn = Bitmap.createScaledBitmap(drawn, this.width, this.height, true);
        }
        int[] pixels = new int[this.width * this.height];
        drawn.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
        target.setPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
        return true;
    }
}
