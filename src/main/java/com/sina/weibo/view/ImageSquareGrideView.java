/*
 * A GridView that only passes its constructor arguments to the superclass and changes no layout or
 * behaviour of its own; the square shape is left to the cells.
 */
package com.sina.weibo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of album cells; the cells themselves keep square.
 */
public class ImageSquareGrideView extends GridView {

    public ImageSquareGrideView(Context context) {
        super(context);
    }

    public ImageSquareGrideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSquareGrideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
