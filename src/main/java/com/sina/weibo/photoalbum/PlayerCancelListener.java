/*
 * Closes the local video player activity when its dialog is cancelled.
 */
package com.sina.weibo.photoalbum;

import android.content.DialogInterface;

class PlayerCancelListener implements DialogInterface.OnCancelListener {

    final LocalVideoPlayerActivity activity;

    PlayerCancelListener(LocalVideoPlayerActivity activity) {
        this.activity = activity;
    }
    /** {@inheritDoc} */
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

}
