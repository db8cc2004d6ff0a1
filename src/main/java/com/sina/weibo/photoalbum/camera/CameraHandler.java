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

    static final int MSG_VIDEO_START = 0;

    static final int MSG_VIDEO_TIMEOUT = 3;

    static final int MSG_HIDE_FOCUS = 4;

    private static final long PROGRESS_FRAME_MS = 40;

    private final CameraActivity activity;

    CameraHandler(CameraActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_VIDEO_START:
            if (this.activity.recording) {
                this.activity.progressView.invalidate();
                sendEmptyMessageDelayed(MSG_VIDEO_START, PROGRESS_FRAME_MS);
            }
            break;
        case MSG_VIDEO_TIMEOUT:
            if (this.activity.recording) {
                this.activity.stopRecording();
            }
            break;
        case MSG_HIDE_FOCUS:
            this.activity.focusView.setVisibility(View.INVISIBLE);
            break;
        default:
            break;
        }
    }
}
