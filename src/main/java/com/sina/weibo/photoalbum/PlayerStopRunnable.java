/*
 * Starts the video again and, when a media controller exists, brings its play/pause button in line
 * with the new state.
 */
package com.sina.weibo.photoalbum;

class PlayerStopRunnable implements Runnable {

    final LocalVideoPlayerActivity activity;

    PlayerStopRunnable(LocalVideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.playVideo();
        if (activity.mediaController != null) {
            activity.mediaController.updatePausePlay();
        }
    }
}
