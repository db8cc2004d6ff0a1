/*
 * Decodes one bitmap on a worker thread, caches it in the activity and posts it to the handler. A
 * stored thumbnail for the path is used first. Otherwise a MediaInfo payload is decoded from the
 * media, and any other payload from the file path, both bounded by maxImageSize. The message
 * carries the caller's code and an array of data, view, bitmap and path, the layout AlbumHandler's
 * image cases read.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.ImageUtils;

class ImageLoadRunnable implements Runnable
{
    final BaseAlbumActivity activity;
    final String path;
    final Object data;
    final int messageWhat;
    final ImageView view;

    ImageLoadRunnable(BaseAlbumActivity activity, String path, Object data, int what, ImageView view)
    {
        this.activity = activity;
        this.path = path;
        this.data = data;
        this.messageWhat = what;
        this.view = view;
    }

    @Override
    public void run()
    {
        Bitmap srcBitmap = null;
        if (!TextUtils.isEmpty(path) &&
                DeviceUtils.hasThumbnail(path))
        {
            srcBitmap = DeviceUtils.getThumbnail(path);
        }
        else
        {
            if (data instanceof DeviceUtils.MediaInfo)
            {
                srcBitmap = ImageUtils.decodeMediaBitmap((DeviceUtils.MediaInfo) data,
                        BaseAlbumActivity.maxImageSize,
                        BaseAlbumActivity.maxImageSize,
                        true,
                        true
                );
            }
            else
            {
                srcBitmap = ImageUtils.decodeFileBitmap(path,
                        BaseAlbumActivity.maxImageSize,
                        BaseAlbumActivity.maxImageSize,
                        true,
                        true
                );
            }
        }

        // A failed or recycled decode returns with no message and no cache entry.
        if (srcBitmap == null || srcBitmap.isRecycled())
        {
            return;
        }

        /** 对cancel与否判断 */
        if (Thread.currentThread().isInterrupted())
        {
            // An interrupted load frees the bitmap at once, because no message will carry it to a
            // view.
            srcBitmap.recycle();
        }
        else
        {
            activity.removePendingPath(path);
            // Codes 0x73 and 0x74 go to cacheSoftBitmap and all others to cacheBitmap. Bucket
            // covers request 0x73 and grid cells 0x72.
            switch (messageWhat)
            {
                case 0x73:
                case 0x74:
                    activity.cacheSoftBitmap(path, srcBitmap);
                    break;
                default:
                    activity.cacheBitmap(path, srcBitmap);
                    break;
            }

            Message msg = new Message();
            msg.what = messageWhat;
            Object[] arrs = new Object[4];
            arrs[0] = data;
            arrs[1] = view;
            arrs[2] = srcBitmap;
            arrs[3] = path;
            msg.obj = arrs;

            activity.handler.sendMessage(msg);
        }
    }
}
