/*
 * Settles a photo cell's selection badge and cover once its animation is done.
 */
package com.sina.weibo.photoalbum;

import android.view.View;

class PhotoViewUpdateRunnable implements Runnable {

    final ItemPhotoView itemView;

    final boolean selected;

    final String path;

    PhotoViewUpdateRunnable(ItemPhotoView itemView, String path, boolean selected) {
        this.itemView = itemView;
        this.path = path;
        this.selected = selected;
    }

    public void run() {
        // Forces the badge to unselected and clears the animation first, then applies the final
        // state, so the final state is drawn from a reset badge.
        itemView.updateSelectState(itemView.selectTextView, false, path);
        itemView.selectTextView.clearAnimation();
        itemView.updateSelectState(itemView.selectTextView, selected, path);
        itemView.selectCoverView
                .setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
