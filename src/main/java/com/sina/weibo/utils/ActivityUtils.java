/*
 * Holds static helpers for activity lifecycle steps; the class cannot be instantiated.
 */
package com.sina.weibo.utils;

import android.app.Activity;

/**
 * Shared steps run by activities around their lifecycle.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Called right after {@link Activity#finish()}: the screen closes without a transition.
     */
    public static void onActivityFinish(Activity activity) {
        // Zero for both the enter and exit animation resources means no animation is played.
        activity.overridePendingTransition(0, 0);
    }
}
