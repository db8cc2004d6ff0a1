/*
 * Static helpers that fetch drawables, color lists and colors by resource id from the ThemeManager
 * singleton, so callers need no manager reference.
 */
package com.sina.weibo.photoalbum;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.sina.weibo.theme.ThemeManager;

/**
 * Static access to the {@link ThemeManager} instance; valid once an activity has obtained it.
 */
final class ThemeResources {

    /**
     * The private constructor leaves only the static methods.
     */
    private ThemeResources() {
    }

    static Drawable getDrawable(int resId) {
        return ThemeManager.getInstance().getDrawable(resId);
    }

    static ColorStateList getColorStateList(int resId) {
        return ThemeManager.getInstance().getColorStateList(resId);
    }

    static int getColor(int resId) {
        return ThemeManager.getInstance().getColor(resId);
    }
}
