/*
 * Bounds the album's in-memory bitmaps: LinkedHashMap calls removeEldestEntry after each
 * insertion, and once past the limit the eldest bitmap moves to BaseAlbumActivity's soft cache.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The album's strong bitmap cache. Made access-ordered, it keeps the MAX_ENTRIES most recently
 * used bitmaps; the eldest is handed to the activity's soft cache rather than recycled, since a
 * cell may still show it.
 */
class BitmapCacheMap extends LinkedHashMap<String, Bitmap> {

    private static final long serialVersionUID = 1L;

    static final int MAX_ENTRIES = 32;

    final transient BaseAlbumActivity activity;

    BitmapCacheMap(BaseAlbumActivity activity, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.activity = activity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        // Evicts on the 33rd entry, leaving 32; with accessOrder false the eldest is the first
        // inserted rather than the least recently read.
        if (size() > MAX_ENTRIES) {
            this.activity.cacheSoftBitmap(eldest.getKey(), eldest.getValue());
            return true;
        }
        return false;
    }
}
