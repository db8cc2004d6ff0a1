// Test stand-in for the device's camera: Robolectric's shadow camera, except that a picture taken
// is a real (small, grey) JPEG rather than no bytes.
package com.sina.weibo.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** Use with {@code @Config(shadows = ShadowJpegCamera.class)}. */
@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The raw callback is ignored and the camera argument is null, whereas a device passes
            // its Camera.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }
}
