/*
 * On a player error, sets both states to -1 and hides the controller at once. It then forwards the
 * error code and extra to the view's error listener, if one is set.
 */
package com.sina.weibo.photoalbum;

import android.media.MediaPlayer;

class VideoErrorListener implements MediaPlayer.OnErrorListener {

    final LocalVideoView view;

    VideoErrorListener(LocalVideoView view) {
        this.view = view;
    }

    /**
     * Also called by openVideo with a player that may be null, so mp is only handed on. Returns
     * true: the error is handled here, so the player reports no completion after it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Setting the target state too means a pending start is dropped rather than retried.
        view.currentState = -1;
        view.targetState = -1;
        if (view.mediaController != null) {
            view.mediaController.hide(true);
        }
        if (view.onErrorListener != null) {
            view.onErrorListener.onError(mp, what, extra);
        }
        return true;
    }
}
