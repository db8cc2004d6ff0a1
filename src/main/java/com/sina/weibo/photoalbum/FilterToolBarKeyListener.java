/*
 * Forwards left and right key presses on the filter tool bar to FilterBaseActivity's
 * filterTabView, so the directional keys move between filters.
 */
package com.sina.weibo.photoalbum;

import android.view.KeyEvent;
import android.view.View;

/**
 * Left and right pressed on the filter tool bar move along the filter buttons.
 */
class FilterToolBarKeyListener implements View.OnKeyListener
{
    final FilterBaseActivity activity;

    FilterToolBarKeyListener(FilterBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only key-down is forwarded; key-up and other keys return false so the view's default
        // handling still runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
        {
            return activity.filterTabView.onKeyDown(keyCode, event);
        }
        return false;
    }
}
