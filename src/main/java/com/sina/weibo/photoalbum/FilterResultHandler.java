package com.sina.weibo.photoalbum;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor;
import com.sina.weibo.utils.Logger;

/**
 * Applies an async filter result to the pager item it was rendered for.
 */
class FilterResultHandler extends Handler
{
    final FilterBaseActivity activity;

    FilterResultHandler(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {

            // msg.obj must be [Integer button id, Bitmap, Integer picture index, its page]. A null
            // obj is ignored and the dialog stays up.
            case 12288:
                if (msg.obj != null)
                {

                    final Object[] objects = (Object[]) msg.obj;
                    int btnId = (Integer) objects[0];
                    Bitmap bm = (Bitmap) objects[1];
                    Logger.debug(activity.logTag,
                            "SHOW_FILTER_RESULT btnId = " + btnId + ", result = "
                                    + bm + ", isAsyncFiltering = " + activity.isFiltering);
                    // The bitmap is dropped when null or while isFiltering is set. The dialog is
                    // hidden in every case.
                    if (bm != null &&
                            !activity.isFiltering)
                    {
                        PicAttachment tmpAttachment = activity.getPicAttachment((Integer) objects[2]);
                        ItemEditPicView itemView = (ItemEditPicView) objects[3];
                        itemView.displayWithFilter( tmpAttachment , false);
                        // Set after displayWithFilter, so the filtered bitmap is the last image
                        // assigned here.
                        itemView.getImageView().setImageBitmap(bm);

                        activity.onFilterPrepare();
                        // Records the chosen filter in the attachment status so it persists with
                        // the picture.
                        PhotoFilterProcessor.applyFilterStatus(activity,
                                tmpAttachment.getImageStatus(), Integer.valueOf(btnId));
                    }
                    activity.hideHandlingDialog();
                }
                break;
        }
    }
}
