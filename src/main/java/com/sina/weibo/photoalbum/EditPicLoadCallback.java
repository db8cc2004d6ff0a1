/*
 * Receives loaded bitmaps for an ItemEditPicView: the decoded original is kept on the view, and
 * each displayed image is passed through the view's filter display.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor;

import java.io.File;

class EditPicLoadCallback implements PhotoFilterProcessor.PicLoadCallback {

    final ItemEditPicView itemView;

    EditPicLoadCallback(ItemEditPicView itemView) {
        this.itemView = itemView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, int position, int scale) {
        // Only stored; nothing is drawn here.
        itemView.originBitmap = bitmap;
    }

    @Override
    public void onImageLoaded(ImageView imageView, Bitmap bitmap,
            PicAttachment picAttachment, int position, int scale,
            boolean isNeedCrop) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            // The full-size load of a picture asking for auto-optimisation makes its optimised
            // picture when the file is missing or empty, as the filter worker does.
            if (scale != 8 && picAttachment.getImageStatus().getAutoOptId() == 1
                    && new File(picAttachment.getImageStatus().getAutoOptPicPath()).length() == 0) {
                itemView.generateAutoOptBitmap(picAttachment);
            }
            itemView.displayWithFilter(picAttachment, false);
        }

        // A scale-8 load is followed by a load of the same picture at scale 1 that reuses this
        // bitmap, even when imageView is null; the auto-optimisation step above runs only on that
        // later load.
        if (scale == 8) {
            itemView.loadImage(picAttachment, bitmap, position, 1, isNeedCrop);
        }
    }

}
