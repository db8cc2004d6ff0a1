/*
 * Finalizes the pictures before the filter screen closes. After an operating dialog shows, the
 * background step resolves each picture to its edited or original file and records on it the
 * send-original choice and the image size. On success the attachment list goes back under
 * return_media_data with RESULT_OK, and on failure RESULT_CANCELED is set. Either way the activity
 * finishes. Cancellation only clears the task reference and hides the dialog.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.ScreenUtils;
import com.sina.weibo.utils.ToastUtils;

class SavePicsTask extends AsyncTask<Void, Void, Boolean>
{
    final FilterBaseActivity activity;

    SavePicsTask(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        activity.showOperatingDialog(false);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        boolean res = false;
        // Returns false when cancelled before the work starts or when the attachment list is null.
        if (isCancelled())
        {
            res = false;
        }
        else if (activity.mediaAttachmentList != null)
        {
            for (final MediaAttachment mediaAttachment : activity.mediaAttachmentList.getMediaAttachments())
            {

                // Null entries and attachments that are not PicAttachment are left unchanged.
                if (mediaAttachment == null || !(mediaAttachment instanceof PicAttachment))
                {
                    continue;
                }

                PicAttachment tmpPic = (PicAttachment) mediaAttachment;
                String finalUri;
                // The size below is read from the edited file for edited pictures and from the
                // original's file path otherwise.
                if (tmpPic.isEdited())
                {
                    PhotoFilterProcessor.saveEditedPic(activity.getApplication(), tmpPic);
                    finalUri = tmpPic.getImageStatus().getEditedPicPath();
                }
                else
                {
                    tmpPic.reset(); // 编辑状态以后，图片没有任何编辑，回复到原图没有任何编辑的状态
                    finalUri = ScreenUtils.getFilePath(tmpPic.getOriginPicUri(), activity);
                }
                // Every picture takes the current shared send-original flag and loses any value it
                // held before.
                tmpPic.setSendOriginal(PhotoAlbumManager.getInstance().isSendOriginal());

                // 图片尺寸需要记录
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A bounds-only decode reads width and height without allocating pixels. If the
                // file cannot be decoded, outWidth and outHeight come back as -1.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(finalUri, opt);

                tmpPic.setWidth(opt.outWidth);
                tmpPic.setHeight(opt.outHeight);
            }

            // No single picture can turn the result false, so any pass that reaches this point
            // succeeds.
            res = true;
        }

        return res;


    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // Cleared on completion here and on cancellation in onCancelled.
        activity.asyncTask = null;

        if (result)
        {
            // 传递过去pic
            Intent data = new Intent();
            // The same list whose pictures were updated above is returned, so the caller gets the
            // new paths, flags and sizes.
            data.putExtra("return_media_data", activity.mediaAttachmentList);
            activity.setResult(Activity.RESULT_OK, data);
        }

        else
        {
            //传递照片编辑失败,剩余空间不足提示
            if (!ScreenUtils.hasEnoughSpace())
            {
                // The space toast shows only when storage is short. Any other failure cancels with
                // no message.
                ToastUtils.showToast(activity.getApplication(), R.string.have_no_enough_external_space, Toast.LENGTH_SHORT);
            }
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finish();
        activity.hideOperatingDialog();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        activity.asyncTask = null;
        activity.hideOperatingDialog();
    }
}
