/*
 * Writes action codes with their context to logcat at info level; record and log differ only in
 * the word that prefixes the message.
 */
package com.sina.weibo.log;

import android.util.Log;

/**
 * Records user actions by code, with their context, to the Android log.
 */
public final class ActionLog {

    private static final String TAG = "ActionLog";

    private ActionLog() {
    }

    public static void record(String code, Object info) {
        Log.i(TAG, "record " + code + " " + info);
    }

    public static void log(String code, Object item) {
        Log.i(TAG, "log " + code + " " + item);
    }
}
