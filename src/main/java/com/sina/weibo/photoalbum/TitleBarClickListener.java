package com.sina.weibo.photoalbum;

import com.sina.weibo.utils.DialogUtils;

/**
 * Only the left title button acts. Middle and right presses are ignored.
 */
class TitleBarClickListener implements DialogUtils.DialogClickCallback
{
    final FilterBaseActivity activity;

    TitleBarClickListener(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onDialogClick(boolean btnLeft, boolean btnMiddle, boolean btnRight)
    {
        if (btnLeft)
        {
            activity.onCancel();

        }
    }
}
