/*
 * Wraps one android.hardware.Camera for the camera screen. open picks the camera by facing and
 * configures sizes, focus and flash. startPreview shows the preview once both the camera and a
 * valid surface exist. The SurfaceHolder callbacks start and stop the preview as the surface comes
 * and goes, while the camera stays open. focus maps a touch on the preview into the camera's area
 * coordinates and runs autofocus, then sends the activity's handler a delayed message to hide the
 * ring.
 */
package com.sina.weibo.photoalbum.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.sina.weibo.photoalbum.camera.capture.CaptureType;
import com.sina.weibo.photoalbum.camera.capture.FlashMode;
import com.sina.weibo.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera that PictureController and VideoRecorder share the handling of: opened facing the
 * way CameraTracker's capture type says, configured for 4:3 pictures, its preview shown in the
 * surface once the surface exists, flash, and focus on a touched point.
 */
@SuppressWarnings("deprecation")
class CameraDevice implements SurfaceHolder.Callback {

    private static final String TAG = "CameraDevice";

    /** How long the focus ring stays after focusing ends. */
    private static final long FOCUS_RING_MS = 800;

    private final CameraActivity activity;

    /**
     * Picks continuous-video focus instead of continuous-picture focus in configure.
     */
    private final boolean video;

    /**
     * null whenever the camera is closed; most methods check it before touching the device.
     */
    Camera camera;

    Camera.CameraInfo cameraInfo;

    private SurfaceHolder surfaceHolder;

    /**
     * True only while the surface exists; startPreview waits for it.
     */
    private boolean surfaceReady;

    boolean previewing;

    /**
     * Kept even while the camera is closed, and applied by configure on the next open.
     */
    FlashMode flashMode = FlashMode.FLASH_OFF;

    CameraDevice(CameraActivity activity, boolean video) {
        this.activity = activity;
        this.video = video;
    }

    void setSurfaceHolder(SurfaceHolder holder) {
        // Returning early for the same holder avoids registering this callback twice.
        if (holder == this.surfaceHolder) {
            return;
        }
        if (this.surfaceHolder != null) {
            this.surfaceHolder.removeCallback(this);
        }
        this.surfaceHolder = holder;
        Surface surface = holder == null ? null : holder.getSurface();
        // An already valid surface counts as ready at once, because surfaceCreated is not called
        // again for a surface that already exists.
        this.surfaceReady = surface != null && surface.isValid();
        if (holder != null) {
            holder.addCallback(this);
        }
    }

    SurfaceHolder getSurfaceHolder() {
        return this.surfaceHolder;
    }

    /** Opens the camera facing the current capture type's way; false when there is none. */
    boolean open() {
        // Calling open again on an open camera does nothing and reports success.
        if (this.camera != null) {
            return true;
        }
        int facing = CameraTracker.getInstance().getSettings().getType().front
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        // If no camera faces the requested way, camera 0 is used. Its info is re-read so that
        // cameraInfo matches the camera actually opened.
        if (id < 0 && count > 0) {
            id = 0;
            Camera.getCameraInfo(id, info);
        }
        if (id < 0) {
            Logger.error(TAG, "no camera");
            return false;
        }
        try {
            this.camera = Camera.open(id);
        } catch (RuntimeException e) {
            Logger.error(TAG, "cannot open camera " + id + ": " + e.getMessage());
            return false;
        }
        // The info is stored only after a successful open, so the orientation math never sees a
        // camera that was never opened.
        this.cameraInfo = info;
        configure();
        return true;
    }

    /** Opens the camera if needed and, once the surface exists, shows its preview. */
    void startPreview() {
        // The camera is opened even without a surface; the preview itself waits for
        // surfaceCreated.
        if (!open() || !this.surfaceReady || this.previewing) {
            return;
        }
        try {
            this.camera.setPreviewDisplay(this.surfaceHolder);
            this.camera.startPreview();
            // Set only after startPreview succeeds, so a failure leaves it false and a later call
            // tries again.
            this.previewing = true;
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "cannot start preview: " + e.getMessage());
        }
    }

    /** Stops the preview and lets the camera go. */
    void close() {
        if (this.camera != null) {
            // The preview is stopped before release, and the field is nulled so open will reopen
            // the camera.
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        this.previewing = false;
    }

    void release() {
        close();
        // Detaching the holder removes this callback, so surface events no longer reach a released
        // device.
        setSurfaceHolder(null);
    }

    /** Takes the type (front or back camera) and, when it changes the camera, opens that one. */
    void setCaptureType(CaptureType type) {
        // The comparison is made before storing the new type, otherwise it would always see no
        // change.
        boolean changed = type.front != CameraTracker.getInstance().getSettings().getType().front;
        CameraTracker.getInstance().setCaptureType(type);
        // A closed camera needs no restart, because the next open reads the new type.
        if (changed && this.camera != null) {
            close();
            startPreview();
        }
    }

    void setFlashMode(FlashMode mode) {
        this.flashMode = mode;
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            // Parameters are written only when the mode is supported; the chosen mode is still
            // kept in flashMode.
            if (applyFlash(parameters)) {
                this.camera.setParameters(parameters);
            }
        }
    }

    private boolean applyFlash(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        // A null list means the camera has no flash control.
        if (modes == null || !modes.contains(this.flashMode.parameter)) {
            return false;
        }
        parameters.setFlashMode(this.flashMode.parameter);
        return true;
    }

    private void configure() {
        Camera.Parameters parameters = this.camera.getParameters();
        // The preview is capped at 1920 pixels wide, while the picture size takes the largest 4:3
        // size with no cap.
        Camera.Size preview = largest43(parameters.getSupportedPreviewSizes(), 1920);
        if (preview != null) {
            parameters.setPreviewSize(preview.width, preview.height);
        }
        Camera.Size picture = largest43(parameters.getSupportedPictureSizes(), Integer.MAX_VALUE);
        if (picture != null) {
            parameters.setPictureSize(picture.width, picture.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        String continuous = this.video ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        // Falls back to auto focus, and otherwise keeps the camera's default mode.
        if (focusModes != null && focusModes.contains(continuous)) {
            parameters.setFocusMode(continuous);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        applyFlash(parameters);
        this.camera.setParameters(parameters);
        this.camera.setDisplayOrientation(displayOrientation());
    }

    /** The largest 4:3 size no wider than maxWidth, else the first size; null for none. */
    static Camera.Size largest43(List<Camera.Size> sizes, int maxWidth) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // The 4:3 test uses exact integer math: 1600x1200 passes (4800 = 4800), 1920x1080
            // fails. From 1920x1080, 1600x1200 and 640x480 with a 1920 cap, 1600x1200 is chosen.
            if (size.width * 3 == size.height * 4 && size.width <= maxWidth
                    && (best == null || size.width > best.width)) {
                best = size;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    private int displayOrientation() {
        int degrees = 0;
        switch (this.activity.getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            break;
        }
        if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so its angle is negated. For a sensor at 270
            // and rotation 0 this gives (360 - 270) % 360 = 90. A back sensor at 90 gives 90 by
            // the line below.
            return (360 - (this.cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (this.cameraInfo.orientation - degrees + 360) % 360;
    }

    /** Degrees to turn the camera's image upright when the device is turned deviceOrientation. */
    int getPictureOrientation(int deviceOrientation) {
        // Without camera info the device orientation is returned unchanged.
        if (this.cameraInfo == null) {
            return deviceOrientation;
        }
        if (this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a back sensor at 90 with the device turned 90 the result is 180. For a front
            // sensor at 270 it is (270 - 90 + 360) % 360 = 180.
            return (this.cameraInfo.orientation - deviceOrientation + 360) % 360;
        }
        return (this.cameraInfo.orientation + deviceOrientation) % 360;
    }

    /**
     * Focuses (and meters) on a square of the ring's size around the touched point of the preview
     * surface; when focusing ends the ring is hidden a moment later.
     */
    void focus(MotionEvent event, int ringSize, int surfaceWidth, int surfaceHeight) {
        // Focusing needs a running preview and a known surface size, since that size is used as a
        // divisor.
        if (this.camera == null || !this.previewing || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        // A pending hide is dropped so the ring stays up for the new focus.
        this.activity.handler.removeMessages(CameraActivity.MSG_HIDE_FOCUS);
        // The camera's areas run from -1000 to 1000 over the sensor, which the preview shows
        // turned by the display orientation (and mirrored for the front camera).
        Matrix toView = new Matrix();
        boolean front = this.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        toView.setScale(front ? -1 : 1, 1);
        toView.postRotate(displayOrientation());
        // Scaling by size/2000 and shifting by half the size maps -1000 to the surface's left or
        // top edge and 1000 to its right or bottom edge. For example, a touch at the surface
        // centre maps back to (0, 0).
        toView.postScale(surfaceWidth / 2000f, surfaceHeight / 2000f);
        toView.postTranslate(surfaceWidth / 2f, surfaceHeight / 2f);
        Matrix toCamera = new Matrix();
        // Inverting camera-to-view gives view-to-camera, so the mirror and rotation are undone in
        // the right order.
        toView.invert(toCamera);
        // The floor of 1 keeps the square non-degenerate when the ring size is 0.
        float half = Math.max(ringSize, 1) / 2f;
        RectF touched = new RectF(event.getX() - half, event.getY() - half, event.getX() + half, event.getY() + half);
        toCamera.mapRect(touched);
        Rect area = new Rect(clamp(touched.left), clamp(touched.top), clamp(touched.right), clamp(touched.bottom));
        // After clamping, a square entirely beyond one edge collapses to zero width or height and
        // is skipped.
        if (area.isEmpty()) {
            return;
        }
        try {
            Camera.Parameters parameters = this.camera.getParameters();
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            // 1000 is the highest weight an area can have.
            areas.add(new Camera.Area(area, 1000));
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Auto mode is set because autoFocus performs a single scan in that mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Any running scan is cancelled before the new areas are written.
            this.camera.cancelAutoFocus();
            this.camera.setParameters(parameters);
            this.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The ring hide is scheduled whether or not focusing succeeded.
                    CameraDevice.this.activity.handler.sendEmptyMessageDelayed(CameraActivity.MSG_HIDE_FOCUS, FOCUS_RING_MS);
                }
            });
        } catch (RuntimeException e) {
            Logger.error(TAG, "cannot focus: " + e.getMessage());
        }
    }

    private static int clamp(float value) {
        // Rounds and limits to the area range; for example 1234.6 becomes 1000 and -3.4 becomes
        // -3.
        return Math.max(-1000, Math.min(1000, Math.round(value)));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceReady = true;
        // The preview starts only if the camera is already open; otherwise startPreview starts it
        // once it is opened.
        if (this.camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
        // Only the preview stops; the camera stays open, so surfaceCreated can restart it without
        // reopening.
        if (this.camera != null && this.previewing) {
            this.camera.stopPreview();
            this.previewing = false;
        }
    }
}
