/*
 * Toggles video playback when a touch on the player view is released: a playing video pauses, and
 * anything else, including a missing videoView, starts playback.
 */
package com.sina.weibo.photoalbum;

import android.view.MotionEvent;
import android.view.View;

class PlayerTouchListener implements View.OnTouchListener {

    final LocalVideoPlayerActivity activity;

    PlayerTouchListener(LocalVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (activity.videoView != null && activity.videoView.isPlaying()) {
                    activity.pauseVideo();
                } else {
                    activity.playVideo();
                }
                break;
        }
        // Returning true for every event also consumes ACTION_DOWN, which is needed for ACTION_UP
        // to be delivered.
        return true;
    }
}
