/*
 * A FrameLayout that makes its height follow its width by measuring with the width spec on both
 * axes.
 */
package com.sina.weibo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Grid cell whose height equals its width.
 */
public class ImageSquareGrideViewItem extends FrameLayout {

    public ImageSquareGrideViewItem(Context context) {
        super(context);
    }

    public ImageSquareGrideViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSquareGrideViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec as well, so the parent's height limit is
        // ignored: a cell 120 px wide measures 120 px high, and its children are measured inside
        // that square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
