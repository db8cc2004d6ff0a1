/*
 * Ties the view's player to its surface's lifecycle. Creation stores the holder and opens the
 * video, a change records the surface size, and destruction clears the holder, hides the controls
 * and releases the player.
 */
package com.sina.weibo.photoalbum;

import android.view.SurfaceHolder;

class VideoSurfaceCallback implements SurfaceHolder.Callback {

    final LocalVideoView view;

    VideoSurfaceCallback(LocalVideoView view) {
        this.view = view;
    }

    /**
     * The player is opened only once the surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        view.surfaceHolder = holder;
        // The holder is stored first so openVideo has a surface to draw to.
        view.openVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Records the surface's current size in the view.
        view.surfaceWidth = width;
        view.surfaceHeight = height;
    }

    /**
     * Without a surface the player cannot draw: the controls go and the player is released.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before release, so later calls see that no surface exists.
        view.surfaceHolder = null;
        if (view.mediaController != null) {
            view.mediaController.hide(true);
        }
        view.releaseMediaPlayer(true);
    }
}
