/*
 * Restores the filter controls for the picture at editIndex. The filter tab selects the picture's
 * saved filter group with false passed, and the auto-optimize button shows its highlighted
 * drawable only when the picture's auto-optimize id is 1.
 */
package com.sina.weibo.photoalbum;

import com.sina.res.R;
import com.sina.weibo.models.PicAttachment;

class FilterSelectRunnable implements Runnable
{
    final FilterBaseActivity activity;

    FilterSelectRunnable(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // 保持当前效果
        int filterGroupId = activity.getFilterId(activity.editIndex);
        activity.filterTabView.setSelection(filterGroupId, false);

        PicAttachment picAttachment = activity.getPicAttachment(activity.editIndex);

        if (picAttachment.getImageStatus().getAutoOptId() == 1)
        {
            activity.autoFilterButton.setImageDrawable(activity.themeHelper.getDrawable(R.drawable.camera_image_capture_optimize_button_highlight));
        }
        else
        {
            activity.autoFilterButton.setImageDrawable(activity.themeHelper.getDrawable(R.drawable.camera_image_capture_optimize_button));
        }
    }
}
