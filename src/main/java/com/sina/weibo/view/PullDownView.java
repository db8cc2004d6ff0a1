/*
 * A FrameLayout that forwards update() to a registered UpdateHandle. Only one handle is kept, so
 * setting another replaces the first, and update() does nothing until a handle is set.
 */
package com.sina.weibo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a list and starts its updates: update() hands each one to the UpdateHandle.
 */
public class PullDownView extends FrameLayout {

    /**
     * Does the work of an update that the view starts.
     */
    public interface UpdateHandle {
        void onUpdate();
    }

    private UpdateHandle updateHandle;

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null detaches the current handle, and update() then does nothing.
     */
    public void setUpdateHandle(UpdateHandle updateHandle) {
        this.updateHandle = updateHandle;
    }

    public void update() {
        if (this.updateHandle != null) {
            this.updateHandle.onUpdate();
        }
    }
}
