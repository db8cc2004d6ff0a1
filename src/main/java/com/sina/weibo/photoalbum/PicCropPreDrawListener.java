/*
 * On every pre-draw pass, copies the crop view's current center region into the crop controller
 * and lets the frame draw.
 */
package com.sina.weibo.photoalbum;

import android.view.ViewTreeObserver;

class PicCropPreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
    final PicCropActivity activity;

    PicCropPreDrawListener(PicCropActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw()
    {
        activity.cropController.setCenterRegion(activity.cropView.getCenterRegion());
        return true;
    }
}
