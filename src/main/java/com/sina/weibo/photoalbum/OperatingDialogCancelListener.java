/*
 * Cancelling the save dialog cancels the activity's pending task and clears its field, so the
 * listener does nothing when no save is running.
 */
package com.sina.weibo.photoalbum;

import android.content.DialogInterface;

/**
 * Stops a pending save when its progress dialog is cancelled.
 */
class OperatingDialogCancelListener implements DialogInterface.OnCancelListener
{
    final FilterBaseActivity activity;

    OperatingDialogCancelListener(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (activity.asyncTask != null)
        {
            activity.asyncTask.cancel(false);
            // The field is cleared right after the cancel, so a second cancel finds null and skips
            // the call.
            activity.asyncTask = null;
        }
    }
}
