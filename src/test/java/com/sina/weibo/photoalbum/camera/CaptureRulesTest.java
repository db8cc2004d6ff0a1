/*
 * Robolectric tests of two capture rules: how FlashMode.toggle steps between modes for either
 * argument, and how CameraUtils.writeExif records a rotation and a LocationProvider fix in a
 * JPEG's EXIF.
 */
package com.sina.weibo.photoalbum.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import com.sina.weibo.location.LocationInfo;
import com.sina.weibo.location.LocationListener;
import com.sina.weibo.location.LocationProvider;
import com.sina.weibo.photoalbum.camera.capture.FlashMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flashSteps() {
        assertEquals(FlashMode.FLASH_AUTO, FlashMode.FLASH_OFF.toggle(true));
        assertEquals(FlashMode.FLASH_ON, FlashMode.FLASH_AUTO.toggle(true));
        assertEquals(FlashMode.FLASH_OFF, FlashMode.FLASH_ON.toggle(true));
        assertEquals(FlashMode.FLASH_OFF, FlashMode.FLASH_TORCH.toggle(true));
        // With false, only off and torch alternate, and auto falls to off.
        assertEquals(FlashMode.FLASH_TORCH, FlashMode.FLASH_OFF.toggle(false));
        assertEquals(FlashMode.FLASH_OFF, FlashMode.FLASH_TORCH.toggle(false));
        assertEquals(FlashMode.FLASH_OFF, FlashMode.FLASH_AUTO.toggle(false));
    }

    @Test
    public void exifWritten() throws Exception {
        // ExifInterface needs a real JPEG to read and write, so a small 8x6 one is encoded first.
        File jpeg = tmp.newFile("p.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // south and west, with altitude, from the location provider
        Location location = new Location("gps");
        // Negative latitude and longitude must come back signed, so the south and west references
        // are written along with the magnitudes.
        location.setLatitude(-33.8688);
        location.setLongitude(-151.2093);
        location.setAltitude(58);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled("gps", true);
        shadowOf(manager).simulateLocation(location);
        // A one-slot array lets the lambda store the latest LocationInfo; whatever it holds when
        // writeExif runs is what gets written.
        final LocationInfo[] known = new LocationInfo[1];
        LocationListener listener = info -> known[0] = info;
        LocationProvider.getInstance(RuntimeEnvironment.getApplication()).addListener(listener);

        // A rotation of 180 degrees is written as ORIENTATION_ROTATE_180, along with the position
        // and the 58 m altitude.
        CameraUtils.writeExif(jpeg, 180, null, known[0]);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(-33.8688, latLong[0], 0.0001);
        assertEquals(-151.2093, latLong[1], 0.0001);
        assertEquals(58, exif.getAltitude(0), 0.01);

        // no location known; a full turn is upright
        CameraUtils.writeExif(jpeg, 360, null, null);
        exif = new ExifInterface(jpeg.getPath());
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }
}
