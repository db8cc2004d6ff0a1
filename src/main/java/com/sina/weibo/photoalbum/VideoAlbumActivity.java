/*
 * Video variant of the album screen. It reports the VIDEO source, cancels on the title back
 * button, starts capture from the camera cell and hands a chosen video to the media proxy as an
 * attachment. The empty-album text and subtext come from video-specific strings.
 */
package com.sina.weibo.photoalbum;

import android.widget.Toast;

import com.sina.resources.R;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.utils.DeviceUtils.ImageInfo;
import com.sina.weibo.utils.DeviceUtils.VideoInfo;
import com.sina.weibo.utils.FileUtils;
import com.sina.weibo.utils.ToastUtils;

public class VideoAlbumActivity extends BaseAlbumActivity {

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();
    }

    @Override
    protected void onEventCode(int code) {

    }

    @Override
    protected void onTitleBackClick() {
        // The title back button closes with RESULT_CANCELED, so the caller gets no media.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The camera cell starts capture with REQUEST_CAPTURE, but only if the SD card is mounted;
     * otherwise a toast is shown and nothing else happens.
     */
    @Override
    protected void onCameraItemClick() {
        if (FileUtils.isSdcardMounted()) {
            mediaProxy.startCapture(this, MediaProxy.REQUEST_CAPTURE);
        } else {
            ToastUtils.show(this, R.string.pls_insert_sdcard, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onMediaItemSelected(ImageInfo imageInfo, int position) {
        
    }

    @Override
    protected void onVideoItemSelected(VideoInfo videoInfo, int mediaPosition) {
        // A video whose file is gone only shows a toast; nothing is attached.
        if (!FileUtils.isFileExists(videoInfo.getPath())) {
            ToastUtils.show(this, R.string.photo_album_file_deiete, Toast.LENGTH_SHORT);
        } else {
            // The attachment is built from the VideoInfo and passed straight to the proxy, without
            // going through the PhotoAlbumManager selection.
            VideoAttachment videoAttachment = VideoAttachment.createVideoAttachment(videoInfo);
            mediaProxy.attachVideo(this, videoAttachment);
        }
    }

    @Override
    protected MediaSource getSource() {
        // Identifies this screen's media source to the base class as VIDEO.
        return MediaSource.VIDEO;
    }

	@Override
	protected void onSelectionChanged() {
		
	}

	@Override
	protected void loadMedia() {
		
	}

	@Override
	protected void refreshUI() {
		
	}

	@Override
	protected String getEmptyText() {
		return getResources().getString(R.string.photo_album_empty_video_text);
	}

	@Override
	protected String getEmptySubText() {
		return getResources().getString(R.string.photo_album_empty_video_sub_text);
	}
}
