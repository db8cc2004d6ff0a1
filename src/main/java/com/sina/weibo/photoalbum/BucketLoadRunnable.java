/*
 * Runs one background query chosen by LoadType and posts the result to the activity's handler. The
 * three bucket-list types query all, image or video buckets and send 0x70 with the list.
 * BUCKET_DATA loads the media of args[0] with that bucket's own loader and sends 0x71 with the
 * bucket id in arg1. The message is sent only when the running thread was not interrupted, so a
 * cancelled load is dropped.
 */
package com.sina.weibo.photoalbum;

import android.os.Message;

import com.sina.weibo.utils.DeviceUtils;

import java.util.List;

class BucketLoadRunnable implements Runnable
{
    final BaseAlbumActivity activity;

    final BaseAlbumActivity.LoadType action;
    final Object[] args;

    BucketLoadRunnable(BaseAlbumActivity activity, BaseAlbumActivity.LoadType action, Object[] args)
    {
        this.activity = activity;
        this.action = action;
        this.args = args;
    }

    @Override
    public void run()
    {
        Message msg = new Message();

        switch (action)
        {
            case ALL_BUCKET:
            {
                List<DeviceUtils.BucketInfo> buckets = DeviceUtils.getAllBuckets(activity);
                msg.what = 0x70;
                msg.obj = buckets;
                break;
            }


            case IMAGE_BUCKET:
            {
                List<DeviceUtils.BucketInfo> buckets = DeviceUtils.getImageBuckets(activity, true);
                msg.what = 0x70;
                msg.obj = buckets;
                break;
            }

            case VIDEO_BUCKET:
            {
                List<DeviceUtils.BucketInfo> buckets = DeviceUtils.getVideoBuckets(activity, true);
                msg.what = 0x70;
                msg.obj = buckets;
                break;
            }

            case BUCKET_DATA:
            {
                DeviceUtils.BucketInfo bucketInfo = (DeviceUtils.BucketInfo) args[0];
                // A null bucket leaves the message with what 0, which AlbumHandler ignores.
                if (bucketInfo != null)
                {
                    List<DeviceUtils.MediaInfo> temps = bucketInfo.getLoader().loadMedia(activity, bucketInfo.getBucketId());
                    msg.what = 0x71;
                    msg.obj = temps;
                    msg.arg1 = bucketInfo.getBucketId();
                }
            }
        }

        /** 对cancel与否判断 */
        if (!Thread.currentThread().isInterrupted())
        {
            activity.handler.sendMessage(msg);
        }
    }
}
