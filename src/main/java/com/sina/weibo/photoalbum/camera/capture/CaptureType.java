/*
 * Each type combines photo or video with a lens, and front tells the two lenses apart.
 */
package com.sina.weibo.photoalbum.camera.capture;

/**
 * What the square camera captures, and with which camera.
 */
public enum CaptureType {
    CAPTURE_PIC_BACK(false),
    CAPTURE_PIC_FRONT(true),
    CAPTURE_VIDEO_BACK(false),
    CAPTURE_VIDEO_FRONT(true);

    /** Whether this type uses the front camera. */
    public final boolean front;

    CaptureType(boolean front) {
        this.front = front;
    }
}
