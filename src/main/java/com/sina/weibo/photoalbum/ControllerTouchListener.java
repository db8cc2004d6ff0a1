/*
 * Toggles play/pause and re-shows the controller when a touch goes down on the watched view.
 */
package com.sina.weibo.photoalbum;

import android.view.MotionEvent;
import android.view.View;

import com.sina.weibo.utils.Logger;

class ControllerTouchListener implements View.OnTouchListener {

    final LocalMediaController controller;

    ControllerTouchListener(LocalMediaController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Logger.d(LocalMediaController.TAG, "call OnTouchListener onTouch...");
            controller.doPauseResume();
            controller.show(3000);
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs.
        return false;
    }
}
