/*
 * Each flash state pairs the button's drawable with the Camera.Parameters flash mode string it
 * stands for. toggle steps through the states the current mode allows.
 */
package com.sina.weibo.photoalbum.camera.capture;

import android.hardware.Camera;

import com.sina.resources.R;

/**
 * The flash setting, with the drawable of the flash button that shows it.
 */
@SuppressWarnings("deprecation")
public enum FlashMode {
    FLASH_OFF(R.drawable.camera_flashlight, Camera.Parameters.FLASH_MODE_OFF),
    FLASH_AUTO(R.drawable.camera_flashlight_auto, Camera.Parameters.FLASH_MODE_AUTO),
    FLASH_ON(R.drawable.camera_flashlight_on, Camera.Parameters.FLASH_MODE_ON),
    /**
     * Shares FLASH_ON's drawable, so the button looks the same for a lit flash and a lit torch.
     */
    FLASH_TORCH(R.drawable.camera_flashlight_on, Camera.Parameters.FLASH_MODE_TORCH);

    public final int drawableRes;

    /** The value of Camera.Parameters' flash mode. */
    public final String parameter;

    FlashMode(int drawableRes, String parameter) {
        this.drawableRes = drawableRes;
        this.parameter = parameter;
    }

    /**
     * The next mode of the flash button: for photos off, auto, on and off again; for video the
     * torch goes on and off.
     */
    public FlashMode toggle(boolean isPhotoMode) {
        if (!isPhotoMode) {
            // In video mode any state other than off, auto and on included, goes to off.
            return this == FLASH_OFF ? FLASH_TORCH : FLASH_OFF;
        }
        switch (this) {
        case FLASH_OFF:
            return FLASH_AUTO;
        case FLASH_AUTO:
            return FLASH_ON;
        // In photo mode, both FLASH_ON and FLASH_TORCH go to off.
        default:
            return FLASH_OFF;
        }
    }
}
