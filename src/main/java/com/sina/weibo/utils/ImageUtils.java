/*
 * Decodes pictures from file paths into bitmaps that fit the caller's bounds, with little memory.
 * decodeFileBitmap first reads only the image size, then picks a power-of-two sample size,
 * decodes, and hands the result to transform, which crops, scales and rotates in a single
 * createBitmap. Files that cannot be read as pictures, and media items of type 2, go through
 * DeviceUtils video frames; these are cropped and scaled but never rotated. Any bound of 0 or less
 * becomes unbounded through bound().
 */
package com.sina.weibo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes pictures and video frames bounded in size, optionally turned upright by their EXIF
 * orientation and center-cropped to a square.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /** The EXIF orientation of the file as 0, 90, 180 or 270 degrees; 0 when unknown. */
    public static int getRotateAngle(String path) {
        if (path == null) {
            return 0;
        }
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The media item's picture, or a frame for a video, within maxWidth x maxHeight (a bound of
     * 0 or less means none); null if it cannot be decoded.
     */
    public static Bitmap decodeMediaBitmap(DeviceUtils.MediaInfo info, int maxWidth, int maxHeight,
            boolean applyExifRotation, boolean cropSquare) {
        // Every type except 2 is decoded as a picture file.
        if (info.getType() != 2) {
            return decodeFileBitmap(info.getPath(), maxWidth, maxHeight, applyExifRotation, cropSquare);
        }
        // A stored thumbnail is used when there is one; otherwise a frame is extracted from the
        // video.
        Bitmap frame = DeviceUtils.hasThumbnail(info.getPath())
                ? DeviceUtils.getThumbnail(info.getPath())
                : DeviceUtils.createVideoThumbnail(info.getPath());
        return frame == null ? null : transform(frame, maxWidth, maxHeight, 0, cropSquare);
    }

    /**
     * The file's picture sampled and scaled within maxWidth x maxHeight (a bound of 0 or less
     * means none), turned upright by EXIF and center-cropped to a square when asked. A file that
     * is no picture is tried as a video. Null if nothing can be decoded.
     */
    public static Bitmap decodeFileBitmap(String path, int maxWidth, int maxHeight,
            boolean applyExifRotation, boolean cropSquare) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A zero or negative size means the file could not be read as a picture, so a video frame
        // is tried instead.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Bitmap frame = DeviceUtils.createVideoThumbnail(path);
            return frame == null ? null : transform(frame, maxWidth, maxHeight, 0, cropSquare);
        }
        int angle = applyExifRotation ? getRotateAngle(path) : 0;
        int width = cropSquare ? Math.min(options.outWidth, options.outHeight) : options.outWidth;
        int height = cropSquare ? width : options.outHeight;
        // At 90 or 270 degrees the decoded width becomes the output height, so the bounds are
        // swapped before the sample size is chosen.
        int boundW = bound(angle % 180 == 0 ? maxWidth : maxHeight);
        int boundH = bound(angle % 180 == 0 ? maxHeight : maxWidth);
        int sample = 1;
        // Doubles the sample only while the halved size still meets both bounds. For 4000x3000
        // with bounds 1000x1000 it stops at 2, giving 2000x1500, which transform then scales by
        // 0.5. With no bound the sample stays 1.
        while (width / (sample * 2) >= boundW && height / (sample * 2) >= boundH) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        Bitmap result = transform(decoded, maxWidth, maxHeight, angle, cropSquare);
        // transform can hand back the decoded bitmap itself; it is recycled only when a separate
        // copy was made.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    /** Crops, scales down within the bounds and rotates; returns the source when nothing changes. */
    private static Bitmap transform(Bitmap source, int maxWidth, int maxHeight, int angle, boolean cropSquare) {
        int width = source.getWidth();
        int height = source.getHeight();
        int side = Math.min(width, height);
        // Centres the crop; a 200x120 source gives side 120, x 40 and y 0.
        int x = cropSquare ? (width - side) / 2 : 0;
        int y = cropSquare ? (height - side) / 2 : 0;
        if (cropSquare) {
            width = side;
            height = side;
        }
        int outW = angle % 180 == 0 ? width : height;
        int outH = angle % 180 == 0 ? height : width;
        // Capped at 1, so small images are never enlarged. Bounds of 1000x1000 on a 2000x1500
        // output give min(0.5, 0.667) = 0.5.
        float scale = Math.min(1f, Math.min(bound(maxWidth) / (float) outW, bound(maxHeight) / (float) outH));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, x, y, width, height, matrix, true);
    }

    /**
     * Maps a bound of 0 or less to Integer.MAX_VALUE, so that side has no limit.
     */
    private static int bound(int max) {
        return max > 0 ? max : Integer.MAX_VALUE;
    }
}
