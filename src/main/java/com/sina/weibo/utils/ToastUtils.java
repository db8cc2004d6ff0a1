/*
 * Shows a toast from either a string resource or plain text. The resource overloads look the
 * string up on the given context and then use the text overload, so every path makes and shows
 * exactly one Toast with the caller's duration.
 */
package com.sina.weibo.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages as toasts.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, resId, duration);
    }
}
