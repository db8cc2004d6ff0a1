/*
 * Ends an index animation in the video player: when hiding, the index background is refreshed for
 * the stored index, and the text's animation is always cleared.
 */
package com.sina.weibo.photoalbum;

class HideControlsRunnable implements Runnable {

    final LocalVideoPlayerActivity activity;

    final boolean show;

    final int index;

    HideControlsRunnable(LocalVideoPlayerActivity activity, boolean show, int index) {
        this.activity = activity;
        this.show = show;
        this.index = index;
    }

    public void run() {
        if (!show) {
            activity.updateIndexBackground(index);
        }
        activity.indexText.clearAnimation();
    }
}
