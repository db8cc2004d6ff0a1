/*
 * Steps a view's scale through an array of keyframes, allowing 100 ms for each one. Within each
 * step it moves linearly from the previous value, or from 1 for the first step, to the next value.
 * Scaling is about the view's centre.
 */
package com.sina.weibo.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Scales a view about its centre from 1 through each keyframe in turn, ending at the last one.
 */
public class IndexScaleAnimation extends Animation {

    private static final long KEYFRAME_DURATION = 100;

    private final float[] scaleKeyframes;
    private float pivotX;
    private float pivotY;

    public IndexScaleAnimation(float[] scaleKeyframes) {
        this.scaleKeyframes = scaleKeyframes;
        setDuration(KEYFRAME_DURATION * scaleKeyframes.length);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot comes from the view size given to initialize, which runs before any
        // applyTransformation.
        pivotX = width / 2f;
        pivotY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With keyframes {1.2, 0.9}, time 0.75 gives position 1.5, index 1, from 1.2 and a scale
        // of 1.05. At time 1 the index is clamped to 1 and the fraction is 1, so the animation
        // ends at exactly 0.9.
        float position = interpolatedTime * scaleKeyframes.length;
        int index = Math.min((int) position, scaleKeyframes.length - 1);
        float from = index == 0 ? 1f : scaleKeyframes[index - 1];
        float scale = from + (scaleKeyframes[index] - from) * (position - index);
        t.getMatrix().setScale(scale, scale, pivotX, pivotY);
    }
}
