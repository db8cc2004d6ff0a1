/*
 * Runs when the player is prepared: it enables pausing, seeking and the controller, and records
 * the video size. It then applies any seek or start that was requested before preparation
 * finished.
 */
package com.sina.weibo.photoalbum;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    final LocalVideoView view;

    VideoPreparedListener(LocalVideoView view) {
        this.view = view;
    }

    /**
     * Marks the player prepared (state 2), which puts the view in playback state, hands on to the
     * activity's listener, then applies the seek and the start asked for while preparing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        view.currentState = 2;
        view.canPauseFlag = true;
        view.canSeekBack = true;
        view.canSeekForward = true;
        if (view.onPreparedListener != null) {
            view.onPreparedListener.onPrepared(view.mediaPlayer);
        }
        if (view.mediaController != null) {
            view.mediaController.setEnabled(true);
        }
        view.videoWidth = mp.getVideoWidth();
        view.videoHeight = mp.getVideoHeight();
        // A zero dimension, such as before the size is known, leaves the surface size unchanged.
        if (view.videoWidth != 0 && view.videoHeight != 0) {
            view.getHolder().setFixedSize(view.videoWidth, view.videoHeight);
        }
        int seekToPosition = view.seekWhenPrepared;
        // Zero means no seek was requested.
        if (seekToPosition != 0) {
            view.seekTo(seekToPosition);
        }
        // A start is issued only when the target state is 3.
        if (view.targetState == 3) {
            view.start();
        }
    }
}
