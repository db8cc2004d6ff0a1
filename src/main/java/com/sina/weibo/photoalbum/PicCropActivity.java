/*
 * Loads the picture in the background with CropImageTask and lets the user move and scale it under
 * a crop frame. When the user confirms, cropFrame renders the framed region at the picture's own
 * resolution. confirm turns that crop back by the picture's rotate angle and saves it as a cache
 * JPEG. It then stores the crop path and the user matrix in the attachment's image status and
 * returns the whole list. Subclasses override watchCenterRegion and confirm to change how the
 * frame is tracked and what confirming does.
 */
package com.sina.weibo.photoalbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sina.res.R;
import com.sina.weibo.MobClientActivity;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbum.view.CropView;
import com.sina.weibo.photoalbum.view.FreeScaleImageView;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.task.TaskExecutor;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.ImageUtils;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;

import java.io.File;

/**
 * Crops the one picture of "media_request_data" to the square under the crop frame. The picture
 * comes back under "return_media_data" with the crop file as its crop picture path and the user's
 * moves and scales as its matrix string, which the next crop of it puts back.
 */
public class PicCropActivity extends MobClientActivity implements View.OnClickListener {

    /**
     * The list received with the request; it is returned whole, with the first picture's status
     * updated in place.
     */
    MediaAttachmentList mediaAttachmentList;
    PicAttachment picAttachment;
    String imagePath;
    FreeScaleImageView cropImageView;
    CropView cropView;
    CropController cropController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_crop);
        this.mediaAttachmentList = (MediaAttachmentList) getIntent().getSerializableExtra("media_request_data");
        // The request must carry at least one picture; only the first is cropped.
        this.picAttachment = this.mediaAttachmentList.getPicAttachmentList().getPicAttachments().get(0);
        this.imagePath = ScreenUtils.getFilePath(this.picAttachment.getOriginPicUri(), this);
        this.cropImageView = (FreeScaleImageView) findViewById(R.id.cropImageView);
        this.cropView = (CropView) findViewById(R.id.cropView);
        this.cropController = new CropController(this.cropImageView);
        findViewById(R.id.photoalbum_tool_bar_left_btn).setOnClickListener(this);
        findViewById(R.id.photoalbum_tool_bar_right_btn).setOnClickListener(this);
        // This is a hook, so subclasses can install their own frame tracking before the picture
        // loads.
        watchCenterRegion();
        // Decoding runs off the main thread; the view is filled in onPostExecute.
        TaskExecutor.getInstance().execute(new CropImageTask(this));
    }

    /**
     * Keeps the controller's centre region in step with the crop frame.
     */
    void watchCenterRegion() {
        this.cropView.getViewTreeObserver().addOnPreDrawListener(new PicCropPreDrawListener(this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photoalbum_tool_bar_right_btn) {
            confirm();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    void confirm() {
        Bitmap bitmap = cropFrame();
        if (bitmap == null) {
            return;
        }
        // The crop is kept upright, like the picture it stands for: the editor turns both by the
        // status's rotate angle.
        Matrix unturn = new Matrix();
        // Negating the status angle undoes the turn the displayed picture carries. For example, an
        // angle of 90 turns the crop by -90.
        unturn.setRotate(-this.picAttachment.getImageStatus().getRotateAngle());
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), unturn, true);
        // The timestamp in the name keeps a new crop from overwriting an earlier one.
        String path = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg").getPath();
        if (!DeviceUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG)) {
            ToastUtils.show(this, R.string.have_no_enough_external_space, Toast.LENGTH_SHORT);
            return;
        }
        // The status changes only after the file is saved, so a failed save leaves the attachment
        // as it was.
        this.picAttachment.getImageStatus().setCropPicPath(path);
        // The user matrix is stored so that parseMatrix can restore this position when the picture
        // is cropped again.
        this.picAttachment.getImageStatus().setMatrixString(toMatrixString(this.cropImageView.getUserMatrix()));
        Intent data = new Intent();
        data.putExtra("return_media_data", this.mediaAttachmentList);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * What lies in the crop frame, at the resolution of the loaded picture; null before the
     * picture is shown.
     */
    Bitmap cropFrame() {
        // The drawable is a BitmapDrawable only after CropImageTask has set the bitmap, so this
        // doubles as the "not loaded yet" check.
        if (!(this.cropImageView.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        RectF region = this.cropView.getCenterRegion();
        Matrix matrix = new Matrix(this.cropImageView.getImageMatrix());
        float[] values = new float[9];
        matrix.getValues(values);
        // The length of the image's x axis in view pixels, which stays correct when the matrix
        // also rotates. For example, a pure scale of 0.5 gives 0.5.
        float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        // Dividing by the view scale gives picture pixels. A 300-pixel frame at scale 0.5 yields
        // 600 pixels. The floor of 1 keeps createBitmap from getting a zero size.
        int width = Math.max(1, Math.round(region.width() / scale));
        int height = Math.max(1, Math.round(region.height() / scale));
        // The image matrix maps picture to view. Shifting by the frame's corner puts the frame at
        // the origin, and scaling by width over frame width (about 1/scale, 2 in the example) maps
        // view pixels to output pixels.
        matrix.postTranslate(-region.left, -region.top);
        matrix.postScale(width / region.width(), height / region.height());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // FILTER_BITMAP_FLAG smooths the resampling when the combined matrix is not exactly 1:1.
        new Canvas(result).drawBitmap(((BitmapDrawable) this.cropImageView.getDrawable()).getBitmap(), matrix,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The nine values of the matrix, comma separated, as parseMatrix reads them.
     */
    static String toMatrixString(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Produces, for example, "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0" for the identity
            // matrix.
            builder.append(i == 0 ? "" : ",").append(values[i]);
        }
        return builder.toString();
    }

    /**
     * The matrix written by toMatrixString; null for null or any other string.
     */
    static Matrix parseMatrix(String matrixString) {
        // A null string becomes an empty array, so it falls into the length check below.
        String[] parts = matrixString == null ? new String[0] : matrixString.split(",");
        if (parts.length != 9) {
            return null;
        }
        float[] values = new float[9];
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.parseFloat(parts[i]);
        }
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /**
     * Loads the picture, without its EXIF turn, then has RotateRunnable turn and place it once
     * the view shows it. A picture that cannot be read ends the screen.
     */
    static class CropImageTask extends BackgroundTask<Void, Void, Bitmap> {

        final PicCropActivity cropActivity;

        CropImageTask(PicCropActivity cropActivity) {
            this.cropActivity = cropActivity;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return ImageUtils.decodeFileBitmap(this.cropActivity.imagePath, 2048, 2048, false, false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result means the file could not be decoded, so the screen shows a toast and
            // closes.
            if (bitmap == null) {
                ToastUtils.show(this.cropActivity, R.string.photo_album_file_deiete, Toast.LENGTH_SHORT);
                this.cropActivity.finish();
                return;
            }
            this.cropActivity.cropImageView.setImageBitmap(bitmap);
            // Posting queues RotateRunnable on the view's message queue, so it runs after this
            // callback has returned.
            this.cropActivity.cropImageView.post(new RotateRunnable(this));
        }
    }
}
