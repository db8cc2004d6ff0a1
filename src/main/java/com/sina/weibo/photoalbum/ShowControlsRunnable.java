/*
 * Makes the player's video view visible if it is not already; an already visible view is left
 * untouched.
 */
package com.sina.weibo.photoalbum;

import android.view.View;

class ShowControlsRunnable implements Runnable {

    final LocalVideoPlayerActivity activity;

    ShowControlsRunnable(LocalVideoPlayerActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.videoView.getVisibility() !=  View.VISIBLE) {
            activity.videoView.setVisibility(View.VISIBLE);
        }
    }
}
