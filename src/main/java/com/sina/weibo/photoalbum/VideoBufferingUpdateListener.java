/*
 * Records each buffering percentage from the player in the view's bufferPercentage field.
 */
package com.sina.weibo.photoalbum;

import android.media.MediaPlayer;

class VideoBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {

    final LocalVideoView view;

    VideoBufferingUpdateListener(LocalVideoView view) {
        this.view = view;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        view.bufferPercentage = percent;
    }
}
