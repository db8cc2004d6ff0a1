/*
 * Drives the media controller's timed work through Handler messages: message 1 hides the controls,
 * and message 2 refreshes the progress bar and queues itself again while playback continues.
 */
package com.sina.weibo.photoalbum;

import android.os.Handler;
import android.os.Message;

class ControllerHandler extends Handler {

    final LocalMediaController controller;

    ControllerHandler(LocalMediaController controller) {
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        int pos;
        switch (msg.what) {
            case 1:
                controller.hide(false);
                break;
            case 2:
                pos = controller.setProgress();
                // The loop stops while dragging, when hidden or when paused; the seek-bar listener
                // restarts it after a drag.
                if (!controller.dragging && controller.showing
                        && controller.player.isPlaying()) {
                    msg = obtainMessage(2);
                    // Aligns the next tick to the next whole second: if setProgress returns 2350,
                    // the delay is 650.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                }
                break;
            default:
                break;

        }
    }
}
