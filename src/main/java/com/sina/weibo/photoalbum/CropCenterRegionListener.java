/*
 * Waits until the first pre-draw, when layout has run, before passing the crop view's center
 * region to the crop controller.
 */
package com.sina.weibo.photoalbum;

import android.view.ViewTreeObserver;

class CropCenterRegionListener implements ViewTreeObserver.OnPreDrawListener
{
    final Pic9cutCropActivity activity;

    CropCenterRegionListener(Pic9cutCropActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onPreDraw()
    {
        /** 为何加Observer，其实是因为如果直接setCenterRegion,这个时候controller中使用到的FreeScaleImageView进行的layout工作
        还没进行，所有得到的矩形位置是不对的 */
        activity.cropView.getViewTreeObserver().removeOnPreDrawListener(this);
        // The listener is removed first, so this runs once, and returning true lets the frame
        // draw.
        activity.cropController.setCenterRegion(activity.cropView.getCenterRegion());
        return true;
    }
}
