/*
 * Keeps one process-wide capture type: setCaptureType writes into the single shared Settings, so a
 * caller holding that object sees every later change.
 */
package com.sina.weibo.photoalbum.camera;

import com.sina.weibo.photoalbum.camera.capture.CaptureType;

/**
 * The square camera's current capture type, which PictureController and VideoRecorder open their
 * camera by (front or back), kept for the process.
 */
public class CameraTracker {

    private static final CameraTracker INSTANCE = new CameraTracker();

    private final Settings settings = new Settings();

    private CameraTracker() {
    }

    public static CameraTracker getInstance() {
        return INSTANCE;
    }

    public void setCaptureType(CaptureType type) {
        this.settings.type = type;
    }

    public Settings getSettings() {
        return this.settings;
    }

    /** The current capture settings. */
    public static class Settings {

        /**
         * Volatile so that a type set on one thread is seen by another thread reading getType. It
         * starts as the back camera's photo type.
         */
        private volatile CaptureType type = CaptureType.CAPTURE_PIC_BACK;

        public CaptureType getType() {
            return this.type;
        }
    }
}
