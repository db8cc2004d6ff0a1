/*
 * Forwards a photo cell's bind and selection events to the album adapter's agent, and each call is
 * skipped when no agent is set.
 */
package com.sina.weibo.photoalbum;

import android.widget.ImageView;

import com.sina.weibo.utils.DeviceUtils;

class PhotoViewCallback implements ItemPhotoView.ItemPhotoAgent
{
    final AlbumAdapter adapter;


    PhotoViewCallback(AlbumAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onBind(ImageView view, DeviceUtils.ImageInfo imageInfo)
    {
        if (adapter.agent != null)
        {
            adapter.agent.onBindMedia(view, imageInfo);
        }

    }

    @Override
    public void onSelectChanged(boolean isSelected)
    {
        if (adapter.agent != null)
        {
            // The agent hears the change before any redraw, whether the cell was selected or
            // deselected.
            adapter.agent.onSelectionChanged();
        }

        /** 如果是选中操作，要单独刷记自己 否则刷新整个 Listview */
        if (!isSelected)
        {
            // Only a deselection rebuilds every cell.
            adapter.notifyDataSetChanged();
        }

    }
}
