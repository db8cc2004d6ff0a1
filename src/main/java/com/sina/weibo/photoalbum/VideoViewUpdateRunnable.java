/*
 * Settles a video cell's selection view and cover once its animation is done.
 */
package com.sina.weibo.photoalbum;

import android.view.View;

/**
 * 图片相册辅助类
 * 
 */
class VideoViewUpdateRunnable implements Runnable {

    final ItemVideoView itemView;

    final boolean selected;

    final String path;

    VideoViewUpdateRunnable(ItemVideoView itemView, String path, boolean selected) {
        this.itemView = itemView;
        this.path = path;
        this.selected = selected;
    }

    public void run() {
        // Forces the view to unselected and clears the animation first, then applies the final
        // state, so the final state is drawn from a reset view.
        itemView.updateSelectView(itemView.selectView, false, path);
        itemView.selectView.clearAnimation();
        itemView.updateSelectView(itemView.selectView, selected, path);
        itemView.selectCoverView
                .setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
