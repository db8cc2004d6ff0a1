/*
 * Connects an album screen to the camera and the video player, and returns its selection to the
 * caller. create checks the requested media type and closes the activity at once when it is
 * invalid. launch and startCapture start CameraActivity with a pending output file whose uri is
 * kept in outputUri, which survives recreation through onSaveInstanceState and loadInstanceState.
 * onActivityResult then either adds the taken picture to MediaStore and the selection, or forwards
 * a result to the caller.
 */
package com.sina.weibo.photoalbum;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbum.camera.CameraActivity;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.utils.DeviceUtils.ImageInfo;

import java.io.File;

/**
 * What an album screen hands on to the rest of the app: it starts the camera and the video player
 * and gives the caller its result. One instance per activity, made by create; the camera's pending
 * output uri survives recreation through the instance state.
 */
class MediaProxy {

    /** Request code of the camera. */
    static final int REQUEST_CAPTURE = 3;
    /** Request code of the video player. */
    static final int REQUEST_PLAY_VIDEO = 4;

    /**
     * Used both as the intent extra for the camera and as the key in the saved instance state.
     */
    private static final String KEY_OUTPUT_URI = "out_put_uri";

    private final boolean invalid;
    /** Where the camera was asked to write, until its result comes back. */
    private Uri outputUri;

    private MediaProxy(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * intent is the starting intent, or null when the activity is recreated. A start whose
     * media_type is none of 1 (pictures), 2 (videos) and 3 (both) is invalid: the activity is
     * closed with RESULT_CANCELED.
     */
    static MediaProxy create(Activity activity, Intent intent) {
        // A recreated activity, with no intent, counts as a picture album; e.g. media_type 0 or 4
        // makes the proxy invalid.
        int mediaType = intent == null ? 1 : intent.getIntExtra("media_type", 1);
        MediaProxy proxy = new MediaProxy(mediaType < 1 || mediaType > 3);
        if (proxy.invalid) {
            activity.setResult(Activity.RESULT_CANCELED);
            // The proxy is still returned, and isInvalid reports that state.
            activity.finish();
        }
        return proxy;
    }

    boolean isInvalid() {
        return this.invalid;
    }

    /** The title's back button; false leaves the cancel to the activity. */
    boolean onBack(Activity activity) {
        return handleCancel(activity);
    }

    /** Drops any pending capture; false leaves the cancel result to the activity. */
    boolean handleCancel(Activity activity) {
        // Always returns false, so the activity's own cancel handling always runs.
        this.outputUri = null;
        return false;
    }

    /** Opens the camera in the album's media type, starting in captureType (1 photo, 2 video). */
    void launch(BaseAlbumActivity activity, int captureType) {
        startCamera(activity, activity.mediaType, captureType, REQUEST_CAPTURE);
    }

    /** Opens the camera for videos only. */
    void startCapture(Activity activity, int requestCode) {
        startCamera(activity, 2, 2, requestCode);
    }

    private void startCamera(Activity activity, int mediaType, int captureType, int requestCode) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Creates DCIM/Camera if it does not yet exist.
        folder.mkdirs();
        // The millisecond timestamp gives distinct names to captures at least a millisecond apart;
        // this uri is what onActivityResult falls back to.
        this.outputUri = Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("media_type", mediaType);
        intent.putExtra("default_show_capture_media_type", captureType);
        intent.putExtra(KEY_OUTPUT_URI, this.outputUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Gives the caller the media as RESULT_OK with return_media_data, closing when finish. */
    void sendMedia(Activity activity, MediaAttachmentList medias, boolean finish) {
        Intent data = new Intent();
        // MediaAttachmentList is Serializable, so the whole selection travels in the intent.
        data.putExtra("return_media_data", medias);
        activity.setResult(Activity.RESULT_OK, data);
        if (finish) {
            activity.finish();
        }
    }

    /** Plays the video in the player, whose RESULT_OK goes on to the caller. */
    void playVideo(Activity activity, VideoAttachment video, boolean showIndex, boolean showTitleBarCount) {
        Intent intent = new Intent(activity, LocalVideoPlayerActivity.class);
        intent.putExtra("video_play_attachment", video);
        intent.putExtra("edit_is_video_show_index", showIndex);
        intent.putExtra("edit_is_video_show_title_bar_count", showTitleBarCount);
        // Its result comes back to onActivityResult under REQUEST_PLAY_VIDEO.
        activity.startActivityForResult(intent, REQUEST_PLAY_VIDEO);
    }

    /** Gives the caller this one video and closes. */
    void attachVideo(Activity activity, VideoAttachment video) {
        MediaAttachmentList medias = new MediaAttachmentList();
        medias.getMediaAttachments().add(video);
        sendMedia(activity, medias, true);
    }

    /**
     * Returns true when the album should redraw. A picture taken goes into MediaStore, the
     * selection (within the limit) and the reloaded album; a video recorded comes back from the
     * player with the selection, which goes on to the caller like the player's own RESULT_OK.
     */
    boolean onActivityResult(BaseAlbumActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE) {
            Uri pending = this.outputUri;
            // Cleared before any check, so a cancelled or failed capture never leaves an old uri
            // for the next result to use.
            this.outputUri = null;
            if (resultCode != Activity.RESULT_OK) {
                return false;
            }
            // A result reporting capture type 2 is passed to the caller unchanged as RESULT_OK,
            // and the album closes.
            if (data != null && data.getIntExtra("default_show_capture_media_type", 1) == 2) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                return false;
            }
            // The uri the camera returns wins; without it the uri chosen in startCamera is used.
            Uri uri = data == null ? null : (Uri) data.getParcelableExtra(KEY_OUTPUT_URI);
            if (uri == null) {
                uri = pending;
            }
            // Only an existing file counts; e.g. a camera that returned OK but wrote nothing
            // leaves the album unchanged.
            if (uri == null || uri.getPath() == null || !new File(uri.getPath()).exists()) {
                return false;
            }
            addPicture(activity, uri.getPath());
            return true;
        } else if (requestCode == REQUEST_PLAY_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                return false;
            }
            // Back from the player keeps the selection it may have changed.
            return true;
        }
        // Other request codes do not belong to this proxy and cause no redraw.
        return false;
    }

    private static void addPicture(BaseAlbumActivity activity, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // MediaStore dates are in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.SIZE, new File(path).length());
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // E.g. with a limit of 9 and 9 already selected, the picture still enters MediaStore and
        // the reloaded album but is not selected.
        if (PhotoAlbumManager.getInstance().getSelectedMedia().size() < activity.maxSelectNumber) {
            ImageInfo info = new ImageInfo();
            info.setUri(path);
            PhotoAlbumManager.getInstance().addSelected(info);
        }
        // Reloads after the insert so the new picture appears in the default bucket.
        activity.loadDefaultBucket();
    }

    void onSaveInstanceState(Bundle outState) {
        // Saved only while a capture is pending.
        if (outState != null && this.outputUri != null) {
            outState.putParcelable(KEY_OUTPUT_URI, this.outputUri);
        }
    }

    void onRestoreInstanceState(Bundle savedInstanceState) {
        loadInstanceState(savedInstanceState);
    }

    void loadInstanceState(Bundle savedInstanceState) {
        // A bundle without the key leaves the current outputUri as it is.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_OUTPUT_URI)) {
            this.outputUri = savedInstanceState.getParcelable(KEY_OUTPUT_URI);
        }
    }
}
