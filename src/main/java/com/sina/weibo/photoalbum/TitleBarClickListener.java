package com.sina.weibo.photoalbum;

import com.sina.weibo.utils.DialogUtils;

/**
 * Confirming the give-up-edits dialog cancels the edit. The other buttons do nothing.
 */
class TitleBarClickListener implements DialogUtils.DialogClickCallback
{
    final FilterBaseActivity activity;

    TitleBarClickListener(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDialogClick(boolean isTopClick, boolean isBottomClick, boolean isCancelClick)
    {
        if (isTopClick)
        {
            activity.onCancel();

        }
    }
}
