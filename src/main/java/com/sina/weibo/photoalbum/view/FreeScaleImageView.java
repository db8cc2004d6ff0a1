/*
 * Shows a picture whose on-screen placement is the product of two matrices. The base matrix is
 * rebuilt from the angle and the view size, and the user matrix holds pan and zoom. Any change
 * takes effect by recombining both into the ImageView's matrix.
 */
package com.sina.weibo.photoalbum.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that the user moves and scales freely. The picture is drawn through a base matrix
 * (turned by an angle and fitted in the view) followed by the user matrix of the moves and scales.
 */
public class FreeScaleImageView extends ImageView {

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();

    public FreeScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Turns the picture by angle about its centre, fits it in the view and then applies matrix,
     * the user's moves and scales (none when null).
     */
    public void setImageMatrix(int angle, Matrix matrix) {
        Drawable drawable = getDrawable();
        this.baseMatrix.reset();
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Example: a 400x200 picture turned by 90 about (200, 100) has bounds (100, -100, 300,
            // 300), which is 200x400. In a 600x600 view the scale is min(3, 1.5) = 1.5, giving
            // 300x600, which is then moved right by 150 to centre it.
            this.baseMatrix.postRotate(angle, width / 2f, height / 2f);
            RectF bounds = new RectF(0, 0, width, height);
            this.baseMatrix.mapRect(bounds);
            // The view must already be laid out; with a width or height of 0 the scale is 0.
            float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
            this.baseMatrix.postTranslate(-bounds.left, -bounds.top);
            this.baseMatrix.postScale(scale, scale);
            this.baseMatrix.postTranslate((getWidth() - bounds.width() * scale) / 2f,
                    (getHeight() - bounds.height() * scale) / 2f);
        }
        this.userMatrix.reset();
        if (matrix != null) {
            // The values are copied into the held matrix, so later changes to the caller's matrix
            // have no effect.
            this.userMatrix.set(matrix);
        }
        applyUserMatrix();
    }

    /**
     * The user's moves and scales; call applyUserMatrix after changing it.
     */
    public Matrix getUserMatrix() {
        return this.userMatrix;
    }

    public void applyUserMatrix() {
        Matrix matrix = new Matrix(this.baseMatrix);
        // postConcat applies the user matrix after the base, so the user's moves are in view
        // pixels rather than picture pixels.
        matrix.postConcat(this.userMatrix);
        setImageMatrix(matrix);
    }

    /**
     * Where the picture lies in the view, or null when there is none.
     */
    public RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Uses the combined matrix last applied, so the result matches what is on screen.
        getImageMatrix().mapRect(rect);
        return rect;
    }
}
