/*
 * When playback finishes, sets both the view's current and target state to 5, then forwards the
 * event to the view's own completion listener.
 */
package com.sina.weibo.photoalbum;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    final LocalVideoView view;

    VideoCompletionListener(LocalVideoView view) {
        this.view = view;
    }

    /**
     * State 5 (playback completed) stays a playback state, so start() plays the video again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        view.currentState = 5;
        view.targetState = 5;
        if (view.onCompletionListener != null) {
            // The view's player is passed on rather than mp.
            view.onCompletionListener.onCompletion(view.mediaPlayer);
        }
    }
}
