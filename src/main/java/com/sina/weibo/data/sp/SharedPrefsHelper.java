/*
 * Wraps Android SharedPreferences: getInstance wraps the private default file, getPrefs opens any
 * named private file, and the instance methods read and write booleans in it.
 */
package com.sina.weibo.data.sp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's SharedPreferences files; the instance writes to the default "weibo_sp" file.
 */
public class SharedPrefsHelper {

    private static final String DEFAULT_NAME = "weibo_sp";

    private final SharedPreferences prefs;

    private SharedPrefsHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static SharedPrefsHelper getInstance(Context context) {
        // A new wrapper on each call, over the same default file.
        return new SharedPrefsHelper(getPrefs(context, DEFAULT_NAME));
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes the file in the background.
        this.prefs.edit().putBoolean(key, value).apply();
    }
}
