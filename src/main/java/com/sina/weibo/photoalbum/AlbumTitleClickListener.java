package com.sina.weibo.photoalbum;

import android.view.View;

import com.sina.res.R;

/**
 * Handles the title bar and the controls that close the bucket panel.
 */
class AlbumTitleClickListener implements View.OnClickListener
{
    final BaseAlbumActivity activity;

    AlbumTitleClickListener(BaseAlbumActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.photo_album_title_left)
        { // 返回
            // onTitleBackClick runs only when a proxy exists and its onBack returns false. With no
            // proxy, nothing happens.
            if (activity.mediaProxy != null &&
                    !activity.mediaProxy.onBack(activity))
            {
                activity.onTitleBackClick();
            }
        }
        else if (v.getId() == R.id.photo_album_title_middle)
        {
            // The middle title toggles the panel. The other controls below only close it.
            if (activity.isBucketPanelClosed())
            {
                activity.openBucketPanel();
            }
            else
            {
                activity.closeBucketPanel();
            }
        }
        else if (v.getId() == R.id.photo_album_bucket
                || v.getId() == R.id.empty_bottom
                || v.getId() == R.id.empty_title
                || v.getId() == R.id.photo_album_bucket_bottom)
        {
            if (!activity.isBucketPanelClosed())
            {
                activity.closeBucketPanel();
            }
        }
    }
}
