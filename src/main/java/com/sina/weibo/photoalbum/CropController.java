/*
 * Drives a FreeScaleImageView's user matrix from touch so the picture can be positioned inside a
 * crop frame. Each touch event goes first to a ScaleGestureDetector, which scales about the
 * fingers' focus, and then to the pan code, which translates by the movement of the fingers' mid
 * point. Both end in keepRegionCovered, which corrects scale and position so the picture always
 * covers centerRegion.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.sina.weibo.photoalbum.view.FreeScaleImageView;

/**
 * Moves the picture with one finger and scales it with two, keeping the centre region (the crop
 * frame) covered by the picture.
 */
class CropController implements View.OnTouchListener {

    private final FreeScaleImageView imageView;
    private final ScaleGestureDetector scaleDetector;
    private final RectF centerRegion = new RectF();
    private float lastX;
    private float lastY;

    CropController(FreeScaleImageView imageView) {
        this.imageView = imageView;
        this.scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        CropController.this.imageView.getUserMatrix().postScale(detector.getScaleFactor(),
                                detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        keepRegionCovered();
                        return true;
                    }
                });
        imageView.setOnTouchListener(this);
    }

    void setCenterRegion(RectF region) {
        this.centerRegion.set(region);
        keepRegionCovered();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        // The picture follows the mid point of the fingers that stay down.
        int leaving = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0f;
        float y = 0f;
        int count = 0;
        // The lifting finger is still reported in a pointer-up event; skipping it means the stored
        // mid point is the one the next move measures from, so lifting a finger does not make the
        // picture jump.
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != leaving) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        // Only moves translate; down and pointer changes just reset lastX and lastY, so adding or
        // lifting a finger does not move the picture.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            this.imageView.getUserMatrix().postTranslate(x - this.lastX, y - this.lastY);
            keepRegionCovered();
        }
        this.lastX = x;
        this.lastY = y;
        return true;
    }

    /**
     * Scales the picture up about the region's centre when it is smaller than the region, then
     * moves it so that no gap shows inside the region.
     */
    void keepRegionCovered() {
        // Applied first so that getDisplayRect reflects the matrix just changed.
        this.imageView.applyUserMatrix();
        RectF rect = this.imageView.getDisplayRect();
        if (rect == null || this.centerRegion.isEmpty()) {
            return;
        }
        Matrix matrix = this.imageView.getUserMatrix();
        // E.g. a 300x300 region over a 200x400 picture gives max(1.5, 0.75) = 1.5, scaling the
        // picture to 300x600 so it covers the region in both directions.
        float scale = Math.max(this.centerRegion.width() / rect.width(), this.centerRegion.height() / rect.height());
        if (scale > 1f) {
            matrix.postScale(scale, scale, this.centerRegion.centerX(), this.centerRegion.centerY());
            this.imageView.applyUserMatrix();
            rect = this.imageView.getDisplayRect();
        }
        // Once the picture is at least as large as the region, only one side can show a gap: a
        // left edge inside the region shifts left by the difference (50 against 20 gives -30),
        // otherwise a right edge short of region.right shifts right.
        float dx = rect.left > this.centerRegion.left ? this.centerRegion.left - rect.left
                : Math.max(this.centerRegion.right - rect.right, 0f);
        float dy = rect.top > this.centerRegion.top ? this.centerRegion.top - rect.top
                : Math.max(this.centerRegion.bottom - rect.bottom, 0f);
        matrix.postTranslate(dx, dy);
        this.imageView.applyUserMatrix();
    }
}
