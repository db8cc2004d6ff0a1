/*
 * Reapplies a picture's saved transform to the crop image, then has the crop controller keep the
 * crop region covered.
 */
package com.sina.weibo.photoalbum;

import android.graphics.Matrix;

import com.sina.weibo.utils.ImageUtils;

class RotateRunnable implements Runnable
{
    final PicCropActivity.CropImageTask owner;

    RotateRunnable(PicCropActivity.CropImageTask crop)
    {
        this.owner = crop;
    }


    @Override
    public void run()
    {
        // The angle ImageUtils gives for the file is added to the saved edit angle without
        // wrapping: 90 and 180 give 270.
        int totalAngle = ImageUtils.getRotateAngle(owner.cropActivity.imagePath) + owner.cropActivity.picAttachment.getImageStatus()
                .getRotateAngle();
        Matrix finalMatrix = PicCropActivity.parseMatrix(owner.cropActivity.picAttachment.getImageStatus().getMatrixString());
        owner.cropActivity.cropImageView.setImageMatrix(totalAngle, finalMatrix);
        owner.cropActivity.cropController.keepRegionCovered();
    }
}
