package com.sina.weibo.photoalbum.camera.capture;

/**
 * What PictureController and VideoRecorder tell the screen that drives them, and ask it.
 */
public interface CaptureCallback {

    /** A video part has started recording. */
    void notifyVideoHasStarted();

    /** Whether a video part may be recorded now. */
    boolean canRecord();

    /** A picture was taken or a video part ended. */
    void notifyCaptureFinished();
}
