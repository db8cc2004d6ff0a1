package com.sina.weibo.photoalbum;

import android.widget.BaseAdapter;

/**
 * Adds release. Concrete subclasses must implement BaseAdapter, RefreshCallback.onDataChanged
 * and release, which frees what the adapter holds when its screen is destroyed.
 */
public abstract class AbstractAlbumAdapter<T> extends BaseAdapter implements RefreshCallback
{
    public abstract void release();
}
