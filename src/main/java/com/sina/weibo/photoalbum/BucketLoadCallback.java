/*
 * Fills a bucket row's cover from the activity's bitmap cache. On a miss it starts an async decode
 * of the cover path, whose result comes back as message 0x73.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sina.weibo.utils.DeviceUtils;

class BucketLoadCallback implements BucketAdapter.BucketImageCallback
{
    final BaseAlbumActivity activity;

    BucketLoadCallback(BaseAlbumActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void loadBucketImage(ImageView view, DeviceUtils.BucketInfo bucketInfo)
    {
        Bitmap bitmap = activity.getCachedBitmap(bucketInfo.getCoverPath());
        // A recycled cached bitmap is treated as a miss.
        if (bitmap != null && !bitmap.isRecycled())
        {
            view.setImageBitmap(bitmap);
            activity.replaceCachedBitmap(bucketInfo.getCoverPath(), bitmap);
        }
        else
        {
            // When addPendingPath returns true no load starts, and the view keeps the placeholder
            // set by getView.
            if (!activity.addPendingPath(bucketInfo.getCoverPath()))
            {
                activity.loadImageAsync(bucketInfo.getCoverPath(), bucketInfo, view, 0x73);
            }
        }
    }
}
