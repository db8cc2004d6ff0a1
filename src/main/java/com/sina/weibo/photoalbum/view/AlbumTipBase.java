/*
 * Shows one-time guide images as popups and remembers in preferences which ones have been seen.
 * The popup is built on the first show from the subclass's size and icon, and is then reused. Each
 * show asks the subclass again for position and gravity, so those may change between shows.
 */
package com.sina.weibo.photoalbum.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sina.weibo.data.sp.SharedPrefsHelper;
import com.sina.weibo.utils.ScreenUtils;

/**
 * A guide tip: its icon in a PopupWindow of the subclass's size, placed at its position over the
 * screen; a touch on it or outside it closes it. Whether a tip has been shown is kept in the
 * preferences under its key.
 */
public abstract class AlbumTipBase {

    protected Context mContext;

    /** The screen width. */
    protected int mWidth;

    private PopupWindow mPopup;

    /**
     * Kept so that a listener set before the popup exists is attached when show creates it.
     */
    private PopupWindow.OnDismissListener mDismissListener;

    public AlbumTipBase(Activity activity) {
        this.mContext = activity;
        this.mWidth = ScreenUtils.getScreenWidth(activity);
    }

    protected abstract int getTipWidth();

    protected abstract int getTipHeight();

    protected abstract int getIconResId();

    protected abstract Point getPosition();

    protected abstract int getGravity();

    /**
     * False for any key never marked; markShown only ever stores true, so a tip once marked stays
     * marked.
     */
    public static boolean isShown(Context context, String key) {
        return SharedPrefsHelper.getInstance(context).getBoolean(key, false);
    }

    public static void markShown(Context context, String key) {
        SharedPrefsHelper.getInstance(context).putBoolean(key, true);
    }

    public void setDismissListener(PopupWindow.OnDismissListener listener) {
        this.mDismissListener = listener;
        if (this.mPopup != null) {
            this.mPopup.setOnDismissListener(listener);
        }
    }

    /** Shows the tip over the activity's window, which anchor belongs to. */
    public void show(Activity activity, View anchor) {
        // A finishing activity's window is not given a new popup, and a tip already on screen is
        // not shown a second time.
        if (activity.isFinishing() || isShowing()) {
            return;
        }
        if (this.mPopup == null) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(getIconResId());
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Width and height are read only here, so a change in the subclass's size after the
            // first show has no effect until release.
            this.mPopup = new PopupWindow(icon, getTipWidth(), getTipHeight());
            // The transparent background drawable goes together with setOutsideTouchable so that a
            // touch outside the tip closes it.
            this.mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.mPopup.setOutsideTouchable(true);
            this.mPopup.setOnDismissListener(this.mDismissListener);
        }
        Point position = getPosition();
        this.mPopup.showAtLocation(anchor, getGravity(), position.x, position.y);
    }

    public boolean isShowing() {
        return this.mPopup != null && this.mPopup.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            this.mPopup.dismiss();
        }
    }

    /** Closes the tip and lets its window go. */
    public void release() {
        dismiss();
        // Dropping the popup makes the next show build a fresh one with the current size and icon.
        this.mPopup = null;
    }
}
