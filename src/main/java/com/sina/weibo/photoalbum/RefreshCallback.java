/*
 * The one notification album adapters implement to hear that their data changed.
 */
package com.sina.weibo.photoalbum;

public interface RefreshCallback
{
    public void onDataChanged();
}
