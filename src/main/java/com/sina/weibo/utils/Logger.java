/*
 * Static shortcuts that pass a tag and message to android.util.Log at debug, info, warn or error
 * level; d and debug write the same debug line.
 */
package com.sina.weibo.utils;

import android.util.Log;

/**
 * Static logging shortcuts over {@link android.util.Log}.
 */
public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Writes at info level, not debug.
     */
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
