/*
 * Forwards a video cell's selection and bind events to the album adapter's agent, and each call is
 * skipped when no agent is set.
 */
package com.sina.weibo.photoalbum;

import android.widget.ImageView;

import com.sina.weibo.utils.DeviceUtils;

class VideoItemCallback implements ItemVideoView.ItemVideoAgent
{
    final AlbumAdapter adapter;


    VideoItemCallback(AlbumAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onSelectChanged(boolean isSelected)
    {
        if (adapter.agent != null)
        {
            adapter.agent.onSelectionChanged();
        }

        /** 如果是选中操作，要单独刷记自己 否则刷新整个 Listview */
        if (!isSelected)
        {
            // Only a deselection rebuilds every cell, and the agent is told before it in both
            // cases.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVideoBound(ImageView view, DeviceUtils.VideoInfo videoInfo)
    {
        if (adapter.agent != null)
        {
            // Video cells bind through the same onBindMedia entry as photos.
            adapter.agent.onBindMedia(view, videoInfo);
        }
    }
}
