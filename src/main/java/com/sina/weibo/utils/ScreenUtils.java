/*
 * Static helpers that turn dp into pixels and read the screen size from a Context's display
 * metrics. They also resolve uris to file paths through DeviceUtils, check file size and free
 * external space, build an indeterminate ProgressDialog and log exceptions under one tag. The only
 * shared state is the activity last passed to register or setCurrentActivity.
 */
package com.sina.weibo.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

/**
 * Screen metrics, path resolution, storage checks and a loading dialog.
 */
public final class ScreenUtils {

    private static final String TAG = "ScreenUtils";

    /** Free bytes on external storage needed to save pictures. */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;

    /**
     * Static reference that holds the last registered activity until the next call replaces it.
     */
    private static Activity currentActivity;

    private ScreenUtils() {
    }

    public static void register(Activity activity) {
        setCurrentActivity(activity);
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static int dip2px(Context context, float dp) {
        // Adds 0.5 before truncating so positive values round to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Sets rect to the whole screen, from (0, 0) to its width and height.
     */
    public static void getScreenRect(Activity activity, Rect rect) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        rect.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    public static String getFilePath(String uri, Context context) {
        return resolvePath(uri, context);
    }

    /**
     * Turns a file:// or content:// uri into a file path. A plain path, or a content uri with no
     * file behind it, is returned unchanged.
     */
    public static String resolvePath(String uri, Context context) {
        String path = DeviceUtils.getRealPath(context, uri);
        // DeviceUtils gives null when no file lies behind the uri, and then the input is handed
        // back as it was.
        return path != null ? path : uri;
    }

    /**
     * Size in bytes, 0 if the file does not exist.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static boolean hasEnoughSpace() {
        // Measures the file system of the primary external storage directory.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() > MIN_FREE_SPACE;
    }

    /**
     * A spinner with the given message; a non-zero cancelable lets back cancel it.
     */
    public static Dialog createLoadingDialog(int messageResId, Context context, int cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(messageResId));
        // Any non-zero value counts as cancelable.
        dialog.setCancelable(cancelable != 0);
        return dialog;
    }

    public static void logException(Exception e) {
        // Passes the exception so its stack trace is logged too.
        Log.e(TAG, "exception", e);
    }

    public static void handleException(Exception e) {
        logException(e);
    }
}
