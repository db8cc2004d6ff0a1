/*
 * Controller for the playback-only video player; it adds nothing to LocalMediaController.
 */
package com.sina.weibo.photoalbum;

import android.content.Context;

/**
 * The controller of the playback-only player.
 */
class LocalTempMediaController extends LocalMediaController {

    LocalTempMediaController(Context context) {
        super(context);
    }
}
