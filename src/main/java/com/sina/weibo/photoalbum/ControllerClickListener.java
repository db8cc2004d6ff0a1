/*
 * Routes clicks from the local media controller's buttons by view id. Play/pause is handled by the
 * controller itself, while next, delete, previous and back are forwarded to the controller's
 * actionButtonListener when one is set.
 */
package com.sina.weibo.photoalbum;

import android.view.View;

import com.sina.resources.R;

class ControllerClickListener implements View.OnClickListener {

    final LocalMediaController controller;

    ControllerClickListener(LocalMediaController controller) {
        this.controller = controller;
    }

    /**
     * Play/pause also re-shows the controls. The other buttons do nothing unless
     * actionButtonListener is set. Both the index view and its root trigger onPreviousClick.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids not listed in this chain are ignored.
        if (id == R.id.local_media_controller_play_pause) {
            controller.doPauseResume();
            // Passes the same 3000 that the touch listener and the end of a seek-bar drag use.
            controller
                    .show(3000);
        } else if (id == R.id.video_player_preview_next) {
            if (controller.actionButtonListener != null) {
                controller.actionButtonListener.onNextClick();
            }
        } else if (id == R.id.video_player_preview_delete) {
            if (controller.actionButtonListener != null) {
                controller.actionButtonListener.onDeleteClick();
            }
        } else if (id == R.id.video_player_preview_index
                || id == R.id.video_player_preview_index_root) {
            if (controller.actionButtonListener != null) {
                controller.actionButtonListener.onPreviousClick();
            }
        } else if (id == R.id.local_media_controller_btn_cancel) {
            if (controller.actionButtonListener != null) {
                controller.actionButtonListener.onBackClick();
            }
        }
    }
}
