/*
 * Overrides the AlbumTipBase hooks to give a tip that shows the helper_video_3s icon at a fixed dp
 * size, placed from mWidth.
 */
package com.sina.weibo.photoalbum.view;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;

import com.sina.resources.R;
import com.sina.weibo.utils.ScreenUtils;

public class VideoThreeSecondTip extends AlbumTipBase {

    public VideoThreeSecondTip(Activity activity) {
        super(activity);
    }

    @Override
    protected int getTipWidth() {
        return ScreenUtils.dip2px(mContext, 148.0F);
    }

    @Override
    protected int getTipHeight() {
        return ScreenUtils.dip2px(mContext, 55.0F);
    }

    @Override
    protected int getIconResId() {
        return R.drawable.helper_video_3s;
    }

    @Override
    protected Point getPosition() {
        // Multiplying before dividing keeps integer precision: with mWidth 1080 and 3x density,
        // 1080*3/15 = 216, minus 105 gives 111.
        int px = mWidth * 3 / 15 - ScreenUtils.dip2px(mContext,35.0F);
        // Nets to mWidth minus 16dp; at 3x density, 1080 + 132 - 180 = 1032.
        int py = mWidth + ScreenUtils.dip2px(mContext,44.0F) - ScreenUtils.dip2px(mContext,60.0F);
        return new Point(px,py);
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP | Gravity.LEFT;
    }

}
