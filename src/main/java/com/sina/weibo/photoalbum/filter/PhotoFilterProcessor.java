/*
 * Static helpers that work on a picture's ImageStatus. preparePaths gives it a cache file name for
 * its auto-optimised picture, and applyFilterStatus stores a filter id. saveEditedPic decodes the
 * picture, renders it through FilterRenderer and FilterPipeline into a new bitmap and saves it as
 * JPEG. The loader's LoadTask calls preparePaths before decoding, and decoded pictures reach the
 * PicLoadCallback from there.
 */
package com.sina.weibo.photoalbum.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sina.filter.AutoOptLutUpdater;
import com.sina.res.R;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbum.render.FilterPipeline;
import com.sina.weibo.photoalbum.render.FilterRenderer;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.ImageUtils;
import com.sina.weibo.utils.ScreenUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The edit state's side of filtering: readies a picture's status for rendering, records the
 * chosen filter, and writes the edited picture (rotation, crop and auto-optimisation applied).
 */
public class PhotoFilterProcessor {

    /** Strength of the auto-optimisation, as ItemEditPicView shows it. */
    private static final float AUTO_OPT_STRENGTH = 0.5f;

    /**
     * Receives the pictures a loader.PhotoFilterProcessor.LoadTask decodes, on the UI thread:
     * first the bitmap, then the view it was loaded for.
     */
    public interface PicLoadCallback {
        void onBitmapLoaded(Bitmap bitmap, int position, int scale);

        void onImageLoaded(ImageView imageView, Bitmap bitmap, PicAttachment picAttachment, int position,
                int scale, boolean isNeedCrop);
    }

    private PhotoFilterProcessor() {
    }

    /**
     * Readies the status for rendering filter filterId on the worker thread: it gets a file for
     * its auto-optimised picture when it has none. Filter 0, the only one, needs nothing more.
     */
    public static void applyFilter(Context context, PicAttachment.ImageStatus status, int filterId) {
        preparePaths(context, status);
    }

    /** Records the filter shown for the picture. */
    public static void applyFilterStatus(Context context, PicAttachment.ImageStatus status, Integer filterId) {
        status.setFilterId(filterId.intValue());
    }

    /** Gives the status an auto-optimised picture path, in the cache, when it has none. */
    public static void preparePaths(Context context, PicAttachment.ImageStatus status) {
        if (status.getAutoOptPicPath() == null) {
            // Only the path is set here; no file or folder is made. A random UUID keeps names
            // apart, and a path once set is kept, so repeated calls give the same one.
            status.setAutoOptPicPath(new File(context.getCacheDir(), "autoopt/" + UUID.randomUUID() + ".jpg")
                    .getPath());
        }
    }

    /**
     * Writes the picture as edited to its edited picture path (given one under the app's files
     * when it has none): its crop, or else its origin turned upright, auto-optimised when its
     * status asks for it and turned by its rotate angle. False when the source cannot be read or
     * the file cannot be written.
     */
    public static boolean saveEditedPic(Context context, PicAttachment picAttachment) {
        PicAttachment.ImageStatus status = picAttachment.getImageStatus();
        // A crop, when there is one, wins over the origin, whose URI is first turned into a file
        // path.
        String source = status.getCropPicPath() != null ? status.getCropPicPath()
                : ScreenUtils.getFilePath(picAttachment.getOriginPicUri(), context);
        // Decoded within 2048 by 2048. A picture that cannot be read returns false before anything
        // is written.
        Bitmap bitmap = ImageUtils.decodeFileBitmap(source, 2048, 2048, true, false);
        if (bitmap == null) {
            return false;
        }
        // The remainder keeps the sign: 450 gives 90, and -90 stays -90.
        int angle = status.getRotateAngle() % 360;
        FilterRenderer renderer = new FilterRenderer(context, bitmap, R.string.filter_vs, angle);
        // Auto-optimisation is analysed from this decoded bitmap and applied at half strength.
        if (status.getAutoOptId() == 1) {
            AutoOptLutUpdater updater = new AutoOptLutUpdater();
            updater.analyze(bitmap);
            updater.setStrength(AUTO_OPT_STRENGTH);
            renderer.setLutUpdater(updater);
        }
        // A turn of 90 or 270 degrees swaps width and height: a 2048 × 1536 decode turned 90
        // degrees renders into 1536 × 2048.
        boolean turned = angle % 180 != 0;
        int width = turned ? bitmap.getHeight() : bitmap.getWidth();
        int height = turned ? bitmap.getWidth() : bitmap.getHeight();
        Bitmap edited = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new FilterPipeline(renderer, new AtomicBoolean(true), width, height).render(edited);
        if (status.getEditedPicPath() == null) {
            // Goes under the app's files rather than its cache. Once set, the path is reused, so
            // saving again overwrites the same file.
            status.setEditedPicPath(new File(context.getFilesDir(), "edited/" + UUID.randomUUID() + ".jpg")
                    .getPath());
        }
        return DeviceUtils.saveBitmap(edited, status.getEditedPicPath(), Bitmap.CompressFormat.JPEG);
    }
}
