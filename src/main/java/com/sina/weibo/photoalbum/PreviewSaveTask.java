/*
 * Reuses SavePicsTask's saving and changes only the success path. On success it clears the
 * activity's task, returns state 1 as the result, finishes and hides the dialog. On failure it
 * falls back to the parent's handling.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.Intent;

/**
 * SavePicsTask for the preview: writes the selected pictures' edits the same way, then answers
 * the album with state 1, which takes the selection as it stands.
 */
class PreviewSaveTask extends SavePicsTask
{
    PreviewSaveTask(ImagePreviewActivity activity)
    {
        super(activity);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result)
        {
            // Clearing the task first means a later dialog cancel finds nothing to stop.
            activity.asyncTask = null;
            Intent data = new Intent();
            data.putExtra("album_return_data_state", 1);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
            activity.hideOperatingDialog();
        }
        else
        {
            // Failure handling is left entirely to SavePicsTask.
            super.onPostExecute(result);
        }
    }
}
