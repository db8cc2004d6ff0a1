/*
 * Gives screens a common base: setBaseContentView wraps a layout resource in a ContentLayout that
 * stacks a spinner over the inflated views, and the empty applyTheme and onClick are there for
 * subclasses to fill. getLogItem names the screen by its full class name.
 */
package com.sina.weibo;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Base activity: wraps its layout in a frame with a loading indicator, offers a theme hook and
 * listens to clicks.
 */
public class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * The frame set by {@link #setBaseContentView(int)}.
     */
    protected ContentLayout contentLayout;

    /**
     * Inflates the layout into a new {@link ContentLayout} and shows that frame.
     */
    public void setBaseContentView(int layoutResId) {
        // Each call builds a fresh frame and spinner, so contentLayout always refers to the frame
        // now on screen.
        contentLayout = new ContentLayout(this, layoutResId);
        setContentView(contentLayout);
    }

    /**
     * Applies themed drawables and colours; nothing by default.
     */
    public void applyTheme() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Names this screen in action logs.
     */
    public String getLogItem() {
        return getClass().getName();
    }

    /**
     * Frame holding the inflated content with a centred spinner, {@link #loadingView}, on top.
     */
    public static class ContentLayout extends FrameLayout {

        public final View loadingView;

        public ContentLayout(Context context, int layoutResId) {
            super(context);
            inflate(context, layoutResId, this);
            loadingView = new ProgressBar(context);
            // Added after the inflated views, so FrameLayout draws the spinner above them.
            addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
    }
}
