/*
 * Thin wrappers over java.io.File and Environment that check whether a path exists, delete a file
 * and tell whether external storage is mounted.
 */
package com.sina.weibo.utils;

import android.os.Environment;

import java.io.File;

/**
 * File and external storage checks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public static boolean exists(String path) {
        return isFileExists(path);
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount reports false.
     */
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns whether the file was deleted.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
