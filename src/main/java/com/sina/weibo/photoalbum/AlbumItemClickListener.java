/*
 * Turns a tap in the media grid into an activity call. View types 3 and 4 are ignored, the camera
 * cell opens the camera, and any other cell becomes a media index that is dispatched by whether it
 * holds an image or a video.
 */
package com.sina.weibo.photoalbum;

import android.view.View;
import android.widget.AdapterView;

import com.sina.weibo.utils.DeviceUtils;

class AlbumItemClickListener implements AdapterView.OnItemClickListener
{
    final BaseAlbumActivity activity;

    AlbumItemClickListener(BaseAlbumActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        final int type = activity.mediaAdapter.getItemViewType(position);
        if (type != 3
                && type != 4)
        {
            // With the camera cell shown it sits at position 3, so media start at 4: position 7
            // gives index 7 - 3 - 1 = 3. Without it, position 7 gives index 4.
            if (activity.showCameraIcon && position == 3)
            {
                activity.onCameraItemClick();
            }
            else
            {
                /** 这个index减去相机占据的一个位置 */
                int index = activity.showCameraIcon ? position - 3 - 1 : position - 3;
                DeviceUtils.MediaInfo info
                        = activity.mediaAdapter.getMediaInfos().get(index);
                // A null entry, or one that is neither an image nor a video, does nothing.
                if (info != null && info instanceof DeviceUtils.ImageInfo)
                {
                    activity.onMediaItemSelected((DeviceUtils.ImageInfo) info, index);
                }
                else if (info != null && info instanceof DeviceUtils.VideoInfo)
                {
                    activity.onVideoItemSelected((DeviceUtils.VideoInfo) info, index);
                }
            }
        }

    }
}
