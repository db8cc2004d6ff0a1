/*
 * Stores the player's new video size in the view, fixes the surface to that size and requests a
 * layout so the view is measured again.
 */
package com.sina.weibo.photoalbum;

import android.media.MediaPlayer;

class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {

    final LocalVideoView view;

    VideoSizeChangedListener(LocalVideoView view) {
        this.view = view;
    }

    /**
     * Stores the video size that onMeasure fits into the box, and sizes the surface to it.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        view.videoWidth = mp.getVideoWidth();
        view.videoHeight = mp.getVideoHeight();
        // A zero width or height does not change the surface or trigger a layout.
        if (view.videoWidth != 0 && view.videoHeight != 0) {
            view.getHolder().setFixedSize(view.videoWidth, view.videoHeight);
            view.requestLayout();
        }
    }
}
