/*
 * When the dialog is cancelled, cancels the running crop task without interrupting its thread and
 * clears the activity's reference. With no task it does nothing.
 */
package com.sina.weibo.photoalbum;

import android.content.DialogInterface;

class CropCancelListener implements DialogInterface.OnCancelListener
{
    final Pic9cutCropActivity activity;

    CropCancelListener(Pic9cutCropActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (activity.cropTask != null)
        {
            activity.cropTask.cancel(false);
            activity.cropTask = null;
        }

    }
}
