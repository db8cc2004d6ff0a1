/*
 * Lets the user seek by dragging the controller's bar, pausing the progress loop of
 * ControllerHandler while the drag lasts and restarting it afterwards.
 */
package com.sina.weibo.photoalbum;

import android.widget.SeekBar;

class ControllerSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final LocalMediaController controller;

    ControllerSeekBarListener(LocalMediaController controller) {
        this.controller = controller;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        // A far longer value than the usual 3000 is passed while the finger is down, and removing
        // message 2 stops the progress loop from moving the bar during the drag.
        controller.show(3600000);
        controller.dragging = true;
        controller.handler.removeMessages(2);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress,
            boolean fromuser) {
        if (!fromuser) {
            // We're not interested in programmatically generated changes to
            // the progress bar's position.
            return;
        }
        long duration = controller.player.getDuration();
        // Treats progress as parts per 1000 of the duration and multiplies in long so large
        // durations do not overflow int: a duration of 60000 at progress 250 gives 15000.
        long newposition = (duration * progress) / 1000L;
        controller.player.seekTo((int) newposition);
        if (controller.currentTimeView != null) {
            controller.currentTimeView
                    .setText(controller
                            .stringForTime((int) newposition));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        controller.dragging = false;
        controller.setProgress();
        controller.updatePausePlay();
        // Returns to the usual 3000 once the drag ends.
        controller.show(3000);
        // Ensure that progress is properly updated in the future.
        controller.handler.sendEmptyMessage(2);
    }
}
