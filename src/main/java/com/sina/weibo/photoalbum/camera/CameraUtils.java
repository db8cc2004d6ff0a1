/*
 * Static helpers for the photo path: a flash check through the package manager, and the writing of
 * a taken JPEG. The bytes must be on disk before writeExif opens the same file and rewrites its
 * tags.
 */
package com.sina.weibo.photoalbum.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;

import com.sina.weibo.location.LocationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Flash detection and the writing of a taken picture: its bytes, then its EXIF.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    private CameraUtils() {
    }

    public static boolean hasFlash(Context context) {
        // Asks for a system feature, which belongs to the whole device and not to the front or
        // back camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Writes the picture's orientation (0, 90, 180 or 270 degrees clockwise to turn it upright)
     * and, when a location is given, its GPS position into the JPEG's EXIF. The JPEG of the front
     * camera (cameraInfo) is not mirrored, so it takes the same tags as the back camera's.
     */
    public static void writeExif(File file, int orientation, Camera.CameraInfo cameraInfo, LocationInfo location)
            throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        int tag;
        // Normalises any angle into 0..359 first: -90 gives (-90 + 360) % 360 = 270, so
        // ROTATE_270, and 450 gives 90. An angle that is not a multiple of 90, such as 45, falls
        // to NORMAL.
        switch ((orientation % 360 + 360) % 360) {
        case 90:
            tag = ExifInterface.ORIENTATION_ROTATE_90;
            break;
        case 180:
            tag = ExifInterface.ORIENTATION_ROTATE_180;
            break;
        case 270:
            tag = ExifInterface.ORIENTATION_ROTATE_270;
            break;
        default:
            tag = ExifInterface.ORIENTATION_NORMAL;
            break;
        }
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tag));
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // The REF tags carry the sign, since toRational drops it: latitude -33.5 becomes
            // 33/1,30/1,0/1000 with S.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            if (location.hasAltitude()) {
                double altitude = location.getAltitude();
                // Altitude is stored as hundredths, with its sign in the REF tag, where 0 means
                // above sea level and 1 below: -150.5 gives 15050/100 and 1.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(altitude) * 100) + "/100");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
            }
        }
        // Nothing reaches the file until saveAttributes, which rewrites it with the tags set
        // above.
        exif.saveAttributes();
    }

    /** Degrees as EXIF's "degrees/1,minutes/1,seconds*1000/1000", the sign dropped. */
    private static String toRational(double degrees) {
        // Example: 39.9042 gives 39 whole degrees; 0.9042 × 60 = 54.252 gives 54 minutes; and
        // 0.252 × 60000 ≈ 15120, so the result is 39/1,54/1,15120/1000.
        double value = Math.abs(degrees);
        int whole = (int) value;
        value = (value - whole) * 60;
        int minutes = (int) value;
        long millis = Math.round((value - minutes) * 60000);
        return whole + "/1," + minutes + "/1," + millis + "/1000";
    }
}
