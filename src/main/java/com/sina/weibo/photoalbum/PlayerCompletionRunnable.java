/*
 * Runnable the video player screen runs when playback ends; it pauses the video and resets the
 * media controller's views when a controller is present.
 */
package com.sina.weibo.photoalbum;

class PlayerCompletionRunnable implements Runnable {

    final LocalVideoPlayerActivity activity;

    PlayerCompletionRunnable(LocalVideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * At the end the play icons come back and the controller's bar and time go to zero; the
     * player stays in playback state, so play starts it again.
     */
    public void run() {
        activity.pauseVideo();
        // The controller may be absent, so the reset is skipped then.
        if (activity.mediaController != null) {
            activity.mediaController.resetViews();
        }
    }
}
