/*
 * Runs on the handler's thread and hands background results to the activity by message code: 0x70
 * carries a bucket list, 0x71 a bucket's media with the bucket id in arg1, and 0x72 and 0x73 a
 * decoded image for a grid cell or a bucket cover.
 */
package com.sina.weibo.photoalbum;

import android.os.Handler;
import android.os.Message;

class AlbumHandler extends Handler
{
    final BaseAlbumActivity activity;

    AlbumHandler(BaseAlbumActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Codes with no case here, including 0, are ignored.
        switch (msg.what)
        {
            case 0x70: //加载相册集合
                activity.loadBucketInfos(msg.obj);
                break;
            case 0x71: //BUCKET_DATA 加载相册中的媒体
                activity.loadMediaInfos(msg.obj, msg.arg1);
                break;
            // For 0x72 and 0x73 obj is the four-element array built by ImageLoadRunnable: data,
            // view, bitmap, path.
            case 0x72:  //加载图片 Message类型
                activity.loadImageView((Object[]) msg.obj);
                break;

            case 0x73:  //显示缩略图
                activity.showImageBucket((Object[]) msg.obj);
                break;

        }
    }
}
