/*
 * Ends an index animation in the image preview: when hiding, the index button is refreshed for the
 * current editIndex, and the animation is always cleared.
 */
package com.sina.weibo.photoalbum;

/**
 * 图片相册辅助类
 * 
 */
class PreviewHideRunnable implements Runnable {

    final ImagePreviewActivity activity;

    final boolean show;

    PreviewHideRunnable(ImagePreviewActivity activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    public void run() {
        if (!show) {
            activity.updateIndexButton(activity.editIndex);
        }
        activity.indexView.clearAnimation();
    }
}
