/*
 * Handles the camera screen's messages on the main thread: it drives the recording progress redraw
 * loop, stops recording when the time limit message arrives, and hides the focus ring.
 */
package com.sina.weibo.photoalbum.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * The camera screen's messages: 0 while recording redraws the progress every frame or so, 3 ends
 * a recording at the end of the 15-second budget, 4 hides the focus ring.
 */
class CameraHandler extends Handler {

    private static final long PROGRESS_FRAME_MS = 40;

    private final CameraActivity activity;

    CameraHandler(CameraActivity activity) {
        // The main looper lets these messages touch views whichever thread sends them.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case CameraActivity.MSG_VIDEO_START:
            // The loop reschedules itself only while recording, so it stops on its own when
            // recording ends.
            if (this.activity.recording) {
                this.activity.progressView.invalidate();
                sendEmptyMessageDelayed(CameraActivity.MSG_VIDEO_START, PROGRESS_FRAME_MS);
            }
            break;
        case CameraActivity.MSG_VIDEO_TIMEOUT:
            // A timeout that arrives after recording has already stopped is ignored.
            if (this.activity.recording) {
                this.activity.stopRecording();
            }
            break;
        case CameraActivity.MSG_HIDE_FOCUS:
            this.activity.focusView.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }
    }
}
