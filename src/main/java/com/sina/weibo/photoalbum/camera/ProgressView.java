/*
 * Draws the session's parts as a bar on which the full width stands for MAX_DURATION. setData,
 * startProgress and stopProgress each redraw, and onDraw reads the parts' durations at drawing
 * time, including a part still running.
 */
package com.sina.weibo.photoalbum.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sina.resources.R;

/**
 * The bar under the video preview: each recorded part of the session as a stretch of its share
 * of the 15-second budget, a part marked for deletion in another colour, a gap between parts, the
 * 3-second minimum as a tick while it is not reached, and the recording's head while recording.
 */
public class ProgressView extends View {

    /** The longest video, in milliseconds. */
    static final int MAX_DURATION = 15000;

    /** The shortest video that can be used, in milliseconds. */
    static final int MIN_DURATION = 3000;

    private final Paint paint = new Paint();

    private final int backgroundColor;

    private final int partColor;

    private final int selectedColor;

    private final int markColor;

    private VideoSession session;

    private boolean progressing;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.backgroundColor = getResources().getColor(R.color.camera_progress_background);
        this.partColor = getResources().getColor(R.color.camera_progress_part);
        this.selectedColor = getResources().getColor(R.color.camera_progress_selected);
        this.markColor = getResources().getColor(R.color.white);
    }

    public void setData(VideoSession session) {
        this.session = session;
        invalidate();
    }

    /** A part is being recorded. */
    public void startProgress() {
        this.progressing = true;
        invalidate();
    }

    public void stopProgress() {
        this.progressing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        this.paint.setColor(this.backgroundColor);
        canvas.drawRect(0, 0, width, height, this.paint);
        // The gap between parts is a quarter of the height, and at least one pixel: a height of 8
        // gives 2.
        int gap = Math.max(1, height / 4);
        float x = 0;
        int total = 0;
        if (this.session != null) {
            for (VideoPart part : this.session.getParts()) {
                int duration = part.getDuration();
                total += duration;
                // Each part's end is its share of the width, clipped to the width. With width 300,
                // a 6000 ms part ends at 0 + 6000 × 300 / 15000 = 120, and a following 3000 ms
                // part ends at 180.
                float end = Math.min(width, x + (float) duration * width / MAX_DURATION);
                this.paint.setColor(part.selected ? this.selectedColor : this.partColor);
                // Each part fills up to gap pixels short of its end, giving 0..118 and then
                // 120..178 in that example. Math.max keeps a part shorter than the gap from being
                // drawn backwards.
                canvas.drawRect(x, 0, Math.max(x, end - gap), height, this.paint);
                x = end;
            }
        }
        this.paint.setColor(this.markColor);
        if (total < MIN_DURATION) {
            // The tick sits at 3000 × 300 / 15000 = 60 on a 300-pixel bar, and it disappears once
            // the parts add up to 3000 ms.
            float tick = (float) MIN_DURATION * width / MAX_DURATION;
            canvas.drawRect(tick, 0, tick + gap, height, this.paint);
        }
        if (this.progressing) {
            // The head starts where the last part ends and is twice the gap wide, clipped to the
            // bar.
            canvas.drawRect(x, 0, Math.min(width, x + 2 * gap), height, this.paint);
        }
    }
}
