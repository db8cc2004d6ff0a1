/*
 * Draws the crop guide over a picture, recomputing the frame from the current view size on every
 * draw so that it follows layout changes. Only setGridLines changes the drawing state, and it
 * redraws at once.
 */
package com.sina.weibo.photoalbum.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay of the crop frame: a square centred in the view, with the picture outside it dimmed.
 * With grid lines on, the frame is drawn split into a 3 x 3 grid.
 */
public class CropView extends View {

    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint();
    private boolean gridLines;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dimPaint.setColor(0x99000000);
        this.linePaint.setColor(Color.WHITE);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(2);
    }

    /**
     * The frame: the largest square centred in the view.
     */
    public RectF getCenterRegion() {
        // Example: a 1080x1920 view gives side 1080, left 0 and top 420, so the frame is (0, 420,
        // 1080, 1500); before layout every value is 0.
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    public void setGridLines(boolean gridLines) {
        this.gridLines = gridLines;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF region = getCenterRegion();
        // The four dim bands are the top and bottom at full width plus the left and right strips
        // between them, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), region.top, this.dimPaint);
        canvas.drawRect(0, region.bottom, getWidth(), getHeight(), this.dimPaint);
        canvas.drawRect(0, region.top, region.left, region.bottom, this.dimPaint);
        canvas.drawRect(region.right, region.top, getWidth(), region.bottom, this.dimPaint);
        canvas.drawRect(region, this.linePaint);
        if (this.gridLines) {
            for (int i = 1; i < 3; i++) {
                // For i = 1 and 2 the lines sit at one and two thirds of the side; with a 1080
                // side starting at 0, that is x = 360 and 720.
                float x = region.left + region.width() * i / 3f;
                float y = region.top + region.height() * i / 3f;
                canvas.drawLine(x, region.top, x, region.bottom, this.linePaint);
                canvas.drawLine(region.left, y, region.right, y, this.linePaint);
            }
        }
    }
}
