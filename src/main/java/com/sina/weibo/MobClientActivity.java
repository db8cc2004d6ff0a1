/*
 * Base for screens that report statistics; getStatisticInfo names a screen by its class's full
 * name, package included.
 */
package com.sina.weibo;

import android.app.Activity;

/**
 * Base activity for screens whose actions are recorded in statistics.
 */
public class MobClientActivity extends Activity {

    /**
     * Names this screen in statistics records.
     */
    public String getStatisticInfo() {
        return getClass().getName();
    }
}
