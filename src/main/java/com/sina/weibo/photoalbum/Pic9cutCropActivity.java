/*
 * Extends the single-picture crop screen so that confirming cuts the framed square into nine
 * tiles. The base class supplies the framed bitmap through cropFrame. A background CutTask cuts it
 * with cutTiles and saves each tile as a JPEG in the cache directory. On success it returns the
 * tiles to the caller; a failed save shows a toast and keeps the screen open.
 */
package com.sina.weibo.photoalbum;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.task.TaskExecutor;
import com.sina.weibo.utils.DeviceUtils;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;

import java.io.File;

/**
 * The crop screen cutting the square under the frame into a 3 x 3 grid. The nine pictures come
 * back in reading order under "return_media_data".
 */
public class Pic9cutCropActivity extends PicCropActivity {

    /**
     * Non-null only while a cut is running; confirm uses it to ignore further presses until
     * onPostExecute clears it.
     */
    BackgroundTask<Bitmap, Void, MediaAttachmentList> cropTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the crop view's grid lines, which show where the tiles will be cut.
        this.cropView.setGridLines(true);
    }

    @Override
    void watchCenterRegion() {
        // Installs CropCenterRegionListener in place of the base screen's PicCropPreDrawListener.
        this.cropView.getViewTreeObserver().addOnPreDrawListener(new CropCenterRegionListener(this));
    }

    @Override
    void confirm() {
        Bitmap square = cropFrame();
        // cropFrame is null until the picture is shown; a running task means this press is a
        // repeat.
        if (square == null || this.cropTask != null) {
            return;
        }
        this.cropTask = new CutTask();
        TaskExecutor.getInstance().execute(this.cropTask, square);
    }

    /**
     * The nine tiles of the square in reading order; together they cover it exactly.
     */
    static Bitmap[] cutTiles(Bitmap square) {
        Bitmap[] tiles = new Bitmap[9];
        for (int i = 0; i < tiles.length; i++) {
            // Edges come from integer division of the full size, so adjacent tiles share an edge
            // and none are lost. For a 100-pixel side the edges are 0, 33, 66 and 100, giving
            // widths 33, 33 and 34.
            int left = square.getWidth() * (i % 3) / 3;
            int top = square.getHeight() * (i / 3) / 3;
            int right = square.getWidth() * (i % 3 + 1) / 3;
            int bottom = square.getHeight() * (i / 3 + 1) / 3;
            tiles[i] = Bitmap.createBitmap(square, left, top, right - left, bottom - top);
        }
        return tiles;
    }

    /**
     * Writes the nine tiles behind a progress dialog; cancelling the dialog stops it between
     * tiles.
     */
    private class CutTask extends BackgroundTask<Bitmap, Void, MediaAttachmentList> {

        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            this.dialog = ScreenUtils.createLoadingDialog(R.string.handling, Pic9cutCropActivity.this, 1);
            this.dialog.setOnCancelListener(new CropCancelListener(Pic9cutCropActivity.this));
            this.dialog.show();
        }

        @Override
        protected MediaAttachmentList doInBackground(Bitmap... params) {
            MediaAttachmentList list = new MediaAttachmentList();
            Bitmap[] tiles = cutTiles(params[0]);
            // All nine files share one timestamp prefix and differ only in the tile index, for
            // example crop_<ms>_0.jpg to crop_<ms>_8.jpg.
            String name = "crop_" + System.currentTimeMillis() + "_";
            // isCancelled is checked before each tile, so a cancel takes effect between saves
            // rather than during one.
            for (int i = 0; i < tiles.length && !isCancelled(); i++) {
                String path = new File(getCacheDir(), name + i + ".jpg").getPath();
                if (!DeviceUtils.saveBitmap(tiles[i], path, Bitmap.CompressFormat.JPEG)) {
                    // null is the failure signal that onPostExecute turns into the no-space toast.
                    return null;
                }
                PicAttachment pic = new PicAttachment();
                pic.setOriginPicUri(path);
                pic.setWidth(tiles[i].getWidth());
                pic.setHeight(tiles[i].getHeight());
                list.getMediaAttachments().add(pic);
            }
            return list;
        }

        @Override
        protected void onPostExecute(MediaAttachmentList list) {
            this.dialog.dismiss();
            // Cleared before the result is checked, so after a failed save a new confirm can start
            // another task.
            Pic9cutCropActivity.this.cropTask = null;
            if (list == null) {
                ToastUtils.show(Pic9cutCropActivity.this, R.string.have_no_enough_external_space, Toast.LENGTH_SHORT);
                return;
            }
            Intent data = new Intent();
            data.putExtra("return_media_data", list);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
