package com.sina.weibo.photoalbum;

import android.view.View;

import com.sina.res.R;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;

/**
 * Handles clicks for the album's bottom-right button, the send-original checkbox and its label,
 * and the preview button.
 */
class PhotoAlbumClickListener implements View.OnClickListener
{
    final PhotoAlbumActivity activity;

    PhotoAlbumClickListener(PhotoAlbumActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.photo_album_bottom_right)
        {
            activity.returnSelectedMedia();
        }
        else if (v.getId() == R.id.photo_album_select_show_original
                || v.getId() == R.id.photo_album_select_show_original_text)
        {
            // Flips the send-original flag in the shared PhotoAlbumManager. It must happen before
            // updateOriginalButton so the option is redrawn from the new value.
            PhotoAlbumManager.getInstance().setSendOriginal(!PhotoAlbumManager.getInstance().isSendOriginal());

            activity.updateOriginalButton();

        }
        else if (v.getId() == R.id.photo_album_preview)
        {
            activity.previewSelected();
        }
    }
}
