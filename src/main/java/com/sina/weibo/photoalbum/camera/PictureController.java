/*
 * Wraps one CameraDevice for photos and forwards preview, flash, focus and capture type to it. The
 * activity sets the surface holder, then calls start to preview. takePicture needs that preview
 * running, and once a JPEG arrives the preview counts as stopped, so start must run again before
 * the next shot. stop and release pass through to the device's close and release.
 */
package com.sina.weibo.photoalbum.camera;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sina.weibo.photoalbum.camera.capture.CaptureCallback;
import com.sina.weibo.photoalbum.camera.capture.CaptureType;
import com.sina.weibo.photoalbum.camera.capture.FlashMode;

/**
 * The photo mode's camera: its preview in the activity's surface, flash, focus, and the taking
 * of a JPEG.
 */
@SuppressWarnings("deprecation")
public class PictureController {

    final CameraDevice device;

    /**
     * Optional. It is told that a picture has been taken before the caller's own callback gets the
     * bytes.
     */
    private CaptureCallback captureCallback;

    public PictureController(CameraActivity activity) {
        this.device = new CameraDevice(activity, false);
    }

    public void setCaptureCallback(CaptureCallback captureCallback) {
        this.captureCallback = captureCallback;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.device.setSurfaceHolder(holder);
    }

    /** Opens the camera and shows its preview once the surface exists. */
    public void start() {
        this.device.startPreview();
    }

    /** Lets the camera go; start opens it again. */
    public void stop() {
        this.device.close();
    }

    public void release() {
        this.device.release();
    }

    public void setCaptureType(CaptureType type) {
        this.device.setCaptureType(type);
    }

    public void setFlashMode(FlashMode mode) {
        this.device.setFlashMode(mode);
    }

    public void focus(MotionEvent event, int focusViewWidth, int surfaceWidth, int surfaceHeight) {
        this.device.focus(event, focusViewWidth, surfaceWidth, surfaceHeight);
    }

    /** Takes a picture; the JPEG goes to the callback. Without a previewing camera nothing is taken. */
    public void takePicture(final Camera.PictureCallback callback) {
        // Checks both the device's camera and its previewing flag, so a shot is only asked of an
        // open camera with a running preview.
        if (this.device.camera == null || !this.device.previewing) {
            return;
        }
        // The shutter and raw callbacks are null, so only the JPEG stage reports back.
        this.device.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The camera stops its preview after taking a picture. The flag is cleared so that
                // takePicture returns early until the preview is started again.
                PictureController.this.device.previewing = false;
                if (PictureController.this.captureCallback != null) {
                    PictureController.this.captureCallback.notifyCaptureFinished();
                }
                callback.onPictureTaken(data, camera);
            }
        });
    }

    /** Degrees to turn the picture upright, from the device's orientation. */
    public int getPictureOrientation(int deviceOrientation) {
        return this.device.getPictureOrientation(deviceOrientation);
    }

    public Camera.CameraInfo getCameraInfo() {
        return this.device.cameraInfo;
    }
}
