/*
 * Connects the media grid adapter to the activity. Selection changes are forwarded, each cell gets
 * a cached bitmap or an async decode reported as 0x72, and video mode is on when the current
 * bucket id is 4097.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sina.weibo.utils.DeviceUtils;

class MediaLoadCallback implements AlbumAdapter.AlbumAdapterAgent
{
    final BaseAlbumActivity activity;

    MediaLoadCallback(BaseAlbumActivity baseAlbumActivity)
    {
        this.activity = baseAlbumActivity;
    }

    @Override
    public void onSelectionChanged()
    {
        activity.onSelectionChanged();
    }

    @Override
    public void onBindMedia(ImageView view, DeviceUtils.MediaInfo mediaInfo)
    {
        Bitmap bitmap = activity.getCachedBitmap(mediaInfo.getPath());
        if (bitmap != null && !bitmap.isRecycled())
        {
            view.setImageBitmap(bitmap);
        }
        else
        {
            // When gridColumnIndex is 2 a cache miss starts no load. Otherwise a load starts only
            // when addPendingPath returns false.
            if (activity.gridColumnIndex != 2 && !activity.addPendingPath(mediaInfo.getPath()))
            {
                activity.loadImageAsync(mediaInfo.getPath(), mediaInfo, view, 0x72);
            }
        }

    }

    @Override
    public boolean isVideoMode()
    {
        // False while no bucket adapter exists.
        return (activity.bucketAdapter != null && activity.bucketAdapter.getCurrentBucketId() == 4097);
    }
}
