/*
 * Gives access to resources through a lazily created singleton tied to the application context.
 * The first getInstance(Context) call fixes the resources for the life of the process.
 */
package com.sina.weibo.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Hands out drawables and colours from the application's resources; one instance per process.
 */
public class ThemeManager {

    private static ThemeManager instance;

    private final Resources resources;

    private ThemeManager(Context appContext) {
        resources = appContext.getResources();
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            // Taking the application context keeps a passed activity from being held by the static
            // field.
            instance = new ThemeManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The instance made by {@link #getInstance(Context)}, or null before that was first called.
     */
    public static synchronized ThemeManager getInstance() {
        return instance;
    }

    public Drawable getDrawable(int resId) {
        return resources.getDrawable(resId);
    }

    public int getColor(int resId) {
        return resources.getColor(resId);
    }

    public ColorStateList getColorStateList(int resId) {
        return resources.getColorStateList(resId);
    }
}
