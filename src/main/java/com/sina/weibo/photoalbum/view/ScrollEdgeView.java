/*
 * Reports reaching the far end of a horizontal scroll, or returning to its start, to the hosting
 * activity. Each event fires only when the scroll crosses the edge, not on every scroll step taken
 * at it.
 */
package com.sina.weibo.photoalbum.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal strip that tells the activity holding it (when that is an OnEdgeListener) when it
 * is scrolled to an edge: onBottom at its right end, onTop back at its start.
 */
public class ScrollEdgeView extends HorizontalScrollView {

    public interface OnEdgeListener {
        void onBottom();

        void onTop();
    }

    public ScrollEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!(getContext() instanceof OnEdgeListener) || getChildCount() == 0) {
            return;
        }
        OnEdgeListener listener = (OnEdgeListener) getContext();
        // The farthest scroll is the child's width minus the inner width; a 1500-wide child in a
        // 500-wide strip with no padding gives 1000.
        int end = Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        if (l >= end && oldl < end) {
            listener.onBottom();
        } else if (l <= 0 && oldl > 0) {
            listener.onTop();
        }
    }
}
