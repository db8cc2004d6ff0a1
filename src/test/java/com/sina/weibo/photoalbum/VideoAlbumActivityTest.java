/*
 * Robolectric tests of the video album screen, built on AlbumTestBase's helpers. Each test creates
 * video files with video(bucket, name, ..., duration in ms), starts VideoAlbumActivity and drives
 * its grid by cell position. They check the bucket list, each cell's duration label, and the
 * toasts for blocked, unsupported or deleted videos. They also cover the camera cell's hand-off to
 * CameraActivity and the single video handed back as the activity's result.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbum.camera.CameraActivity;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoAlbumActivityTest extends AlbumTestBase {

    /**
     * Asserts the result holds exactly one attachment before reading its video path, so a result
     * with extra items fails here instead of passing on the first path.
     */
    private static String returnedVideo(Activity activity) {
        MediaAttachmentList list = returned(activity);
        assertEquals(1, list.size());
        return list.getVideoAttachment().getVideoPath();
    }

    @Test
    public void browsesVideoBucketsWithDurationsAndBlocksOverTheLimits() throws Exception {
        // The last argument is the duration in milliseconds: 1000 is shown as 0:01 and 65_000 as
        // 1:05 below.
        video("V", "a.mp4", 200, 1000);
        video("V", "big.mp4", 300, 65_000);
        video("W", "c.webm", 400, 1000);
        // With a 60-second limit, big.mp4 at 65 seconds must show as blocked, while a.mp4 at one
        // second stays selectable.
        PhotoAlbumManager.getInstance().getVideoUploadConfig().setDuration(60);
        VideoAlbumActivity activity = start(VideoAlbumActivity.class);
        // Bucket 0 has id 4097, the all-videos bucket that the camera's album button returns to in
        // the third test; the named buckets follow, W before V.
        assertEquals(4097, activity.bucketAdapter.getBuckets().get(0).getBucketId());
        assertEquals("W", activity.bucketAdapter.getBuckets().get(1).getName());
        assertEquals("V", activity.bucketAdapter.getBuckets().get(2).getName());

        // newest first: c.webm, big.mp4, a.mp4
        View cell = cell(activity, 6);
        // Cell 6 is a.mp4: one second formats as 0:01, its disable overlay is gone and a thumbnail
        // bitmap has been loaded.
        assertEquals("0:01", ((TextView) cell.findViewById(R.id.video_album_gridview_item_duration)).getText().toString());
        assertEquals(View.GONE, cell.findViewById(R.id.video_album_grideview_item_disable_bg).getVisibility());
        assertTrue(((ImageView) cell.findViewById(R.id.video_album_grideview_item_image)).getDrawable() instanceof BitmapDrawable);
        cell = cell(activity, 5);
        assertEquals("1:05", ((TextView) cell.findViewById(R.id.video_album_gridview_item_duration)).getText().toString());
        // On a blocked video the overlay takes the click and explains the block with a toast.
        cell.findViewById(R.id.video_album_grideview_item_disable_bg).performClick();
        assertEquals("This video is too large or too long to upload", ShadowToast.getTextOfLatestToast());
        // Cell 4 is c.webm, which is within the limits but refused for its type.
        cell(activity, 4).findViewById(R.id.video_album_grideview_item_disable_bg).performClick();
        assertEquals("This video type is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAVideoAttachesIt() throws Exception {
        File video = video("V", "a.mp4", 200, 1000);
        File gone = video("V", "b.mp4", 300, 1000);
        VideoAlbumActivity activity = start(VideoAlbumActivity.class);
        // The file is deleted after the grid was built, so its cell is still listed and the tap
        // itself must notice the missing file.
        gone.delete();
        // Cell 4 is b.mp4, the newer of the two: the toast shows and the activity stays open.
        tap(activity, 4);
        assertEquals("This file has been deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Cell 5 is a.mp4: one tap finishes with RESULT_OK and its path as the only attachment,
        // with no confirm step.
        tap(activity, 5);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(video.getPath(), returnedVideo(activity));
    }

    @Test
    public void theCameraCellRecordsAVideoWhenStorageIsMounted() throws Exception {
        video("V", "a.mp4", 200, 1000);
        VideoAlbumActivity activity = start(VideoAlbumActivity.class);
        // With storage removed, the camera cell at position 3 only shows a toast and starts
        // nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(activity, 3);
        assertEquals("Please insert an SD card", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(activity, 3);
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        // The camera is opened for a result under request code 3, the code the results below come
        // back with, and with media_type 2.
        assertEquals(3, camera.requestCode);
        assertEquals(2, camera.intent.getIntExtra("media_type", 0));

        // the camera's album button: back to all videos
        activity.onActivityResult(3, 36870, new Intent().putExtra("is_default_show_video_dir", true));
        settle(activity);
        assertEquals(4097, activity.bucketAdapter.getCurrentBucketId());

        // the camera hands on what its player returned: the recorded video in the selection
        VideoAttachment recorded = new VideoAttachment();
        // The recorded video comes back inside a MediaAttachmentList under return_media_data, and
        // the activity finishes with it as its own single result.
        recorded.setVideoPath(new File(root, "VID_1.mp4").getPath());
        MediaAttachmentList selection = new MediaAttachmentList();
        selection.getMediaAttachments().add(recorded);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent()
                .putExtra("default_show_capture_media_type", 2).putExtra("return_media_data", selection));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(recorded.getVideoPath(), returnedVideo(activity));
    }
}
