package com.sina.weibo.photoalbum;

import android.widget.BaseAdapter;

/**
 * Adds no members. Concrete subclasses must implement both BaseAdapter and
 * RefreshCallback.onDataChanged.
 */
public abstract class AbstractAlbumAdapter<T> extends BaseAdapter implements RefreshCallback
{
}
