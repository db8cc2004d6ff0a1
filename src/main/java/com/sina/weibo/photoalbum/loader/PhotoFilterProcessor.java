/*
 * Loads page pictures without blocking the UI. A view shows an AsyncDrawable that weakly knows its
 * LoadTask, and canLoad uses it to skip a repeated load and cancel a stale one. The task's
 * onPostExecute hands over its bitmap only while the view still shows that task's AsyncDrawable. A
 * reused page view therefore never receives a picture meant for the page it showed before.
 */
package com.sina.weibo.photoalbum.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor.PicLoadCallback;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.utils.ImageUtils;
import com.sina.weibo.utils.ScreenUtils;

import java.lang.ref.WeakReference;

/**
 * The edit pager's side of filtering: loads a page's picture off the UI thread into its
 * ImageView, and renders the filtered bitmap of a picture.
 */
public class PhotoFilterProcessor {

    private PhotoFilterProcessor() {
    }

    /**
     * False while the view is already loading this picture. A load of another picture still
     * pending on the view is cancelled, and true returned.
     */
    public static boolean canLoad(PicAttachment picAttachment, ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AsyncDrawable) {
            LoadTask task = ((AsyncDrawable) drawable).getLoadTask();
            if (task != null) {
                // The same PicAttachment object, compared by identity, means the running task
                // already serves this view.
                if (task.picAttachment == picAttachment) {
                    return false;
                }
                // A task for another picture is cancelled, and the caller may start a new load.
                task.cancel(false);
            }
        }
        return true;
    }

    /**
     * The bitmap as the picture's status shows it: a new bitmap turned by its rotate angle. Filter
     * 0, the only one, adds no colour change.
     */
    public static Bitmap applyFilter(Context context, PicAttachment picAttachment, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(picAttachment.getImageStatus().getRotateAngle() % 360);
        // Passing true smooths the turned pixels; at 90 degrees a 400 × 300 bitmap comes back 300
        // × 400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes a picture (its crop when it has one, else its origin turned upright) within the
     * screen size divided by screenRatio, square-cropped when isNeedCrop, then hands it to the
     * callback on the UI thread, unless the view has been given another load meanwhile.
     */
    public static class LoadTask extends BackgroundTask<Void, Void, Bitmap> {

        private final Context context;
        private final WeakReference<ImageView> imageViewRef;
        final PicAttachment picAttachment;
        private final int index;
        private final int screenRatio;
        private final boolean isNeedCrop;
        private PicLoadCallback loadCallback = null;

        public LoadTask(Context context, ImageView imageView, PicAttachment picAttachment, int index,
                int screenRatio, boolean isNeedCrop) {
            // Holds the application context and only a weak reference to the view, so a pending
            // task keeps neither an activity nor its views alive.
            this.context = context.getApplicationContext();
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.picAttachment = picAttachment;
            this.index = index;
            this.screenRatio = screenRatio;
            this.isNeedCrop = isNeedCrop;
        }

        public void setLoadCallback(PicLoadCallback loadCallback) {
            this.loadCallback = loadCallback;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            PicAttachment.ImageStatus status = this.picAttachment.getImageStatus();
            // Gives the status its auto-optimised path here, off the UI thread, before the picture
            // is decoded.
            com.sina.weibo.photoalbum.filter.PhotoFilterProcessor.preparePaths(this.context, status);
            String path = status.getCropPicPath() != null ? status.getCropPicPath()
                    : ScreenUtils.getFilePath(this.picAttachment.getOriginPicUri(), this.context);
            // A screenRatio of 0 or less is taken as 1, which avoids dividing by zero. A 1080 ×
            // 1920 screen with ratio 2 bounds the decode at 540 × 960.
            int ratio = Math.max(1, this.screenRatio);
            return ImageUtils.decodeFileBitmap(path, ScreenUtils.getScreenWidth(this.context) / ratio,
                    ScreenUtils.getScreenHeight(this.context) / ratio, true, this.isNeedCrop);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = this.imageViewRef.get();
            // Nothing is delivered after a failed decode, when the view has already been
            // collected, or when no callback was set.
            if (bitmap == null || imageView == null || this.loadCallback == null) {
                return;
            }
            Drawable drawable = imageView.getDrawable();
            // If the view now shows another drawable or another task's placeholder, it has been
            // given a different picture meanwhile, and this bitmap is dropped.
            if (!(drawable instanceof AsyncDrawable) || ((AsyncDrawable) drawable).getLoadTask() != this) {
                return;
            }
            // The bitmap is reported first and the view second, in the order PicLoadCallback
            // describes.
            this.loadCallback.onBitmapLoaded(bitmap, this.index, this.screenRatio);
            this.loadCallback.onImageLoaded(imageView, bitmap, this.picAttachment, this.index,
                    this.screenRatio, this.isNeedCrop);
        }
    }

    /** The placeholder a view shows while its LoadTask runs; it knows that task. */
    public static class AsyncDrawable extends BitmapDrawable {

        /**
         * Weak, so the placeholder does not keep a task alive. Once the task is collected,
         * getLoadTask gives null and canLoad allows a new load.
         */
        private final WeakReference<LoadTask> taskRef;

        public AsyncDrawable(Resources resources, Bitmap placeholder, LoadTask task) {
            super(resources, placeholder);
            this.taskRef = new WeakReference<LoadTask>(task);
        }

        LoadTask getLoadTask() {
            return this.taskRef.get();
        }
    }
}
