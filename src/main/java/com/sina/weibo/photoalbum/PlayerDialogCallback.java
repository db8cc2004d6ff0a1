/*
 * Closes the local video player activity on any click in its dialog; which button was pressed,
 * cancel included, is ignored.
 */
package com.sina.weibo.photoalbum;

import com.sina.weibo.utils.DialogUtils;

class PlayerDialogCallback implements DialogUtils.DialogClickCallback {

    final LocalVideoPlayerActivity activity;

    PlayerDialogCallback(LocalVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogClick(boolean isTopClick, boolean isBottomClick,
            boolean isCancelClick) {
        activity.finish();
    }
}
