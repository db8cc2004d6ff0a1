/*
 * Exercises PhotoAlbumActivity under Robolectric: bucket browsing, thumbnails, multi and single
 * selection, recent-picture preselection, the preview, camera and video player round trips, video
 * limits, cancelling and the bitmap cache. Media files are written by the base class helpers and
 * listed through MediaStoreStub, and activities take their extras as key and value pairs. As the
 * counts here show, grid positions begin with three spacer cells, then the camera cell unless it
 * is turned off, then media newest first. Three filler cells follow in multi-select starts and
 * none in single-select ones. Selection state lives in the PhotoAlbumManager singleton, which the
 * tests read and change directly.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbum.camera.CameraActivity;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.stubs.MediaStoreStub;
import com.sina.weibo.utils.DeviceUtils.BucketInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumActivityTest extends AlbumTestBase {

    /**
     * Turns a list into plain path strings through MediaAttachmentList.pathOf, so results can be
     * compared as text.
     */
    private static List<String> paths(MediaAttachmentList list) {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            paths.add(MediaAttachmentList.pathOf(list.getMediaAttachments().get(i)));
        }
        return paths;
    }

    /**
     * Collects bucket names in adapter order into one string for comparison.
     */
    private static String bucketNames(BaseAlbumActivity activity) {
        List<String> names = new ArrayList<String>();
        for (BucketInfo bucket : activity.bucketAdapter.getBuckets()) {
            names.add(bucket.getName());
        }
        return names.toString();
    }

    @Test
    public void browsesBucketsAndLoadsThumbnails() throws Exception {
        // the camera folder is the one BucketAdapter knows: DCIM/Camera of the external storage
        Field dcim = BucketAdapter.class.getDeclaredField("DCIM_DIR");
        // DCIM_DIR is private, so it is read by reflection; this makes the test's camera folder
        // the same one the adapter treats as the camera folder.
        dcim.setAccessible(true);
        root = new File((String) dcim.get(null));
        // That folder is a fixed location rather than a fresh temporary one, so files left by
        // earlier runs are removed first; reverse order deletes children before their parents.
        if (root.exists()) {
            try (Stream<Path> old = Files.walk(root.toPath())) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // MediaStoreStub lists media found beneath this root.
        MediaStoreStub.setRoot(root);
        File camera = picture("Camera", "c.png", 100, 0);
        File a1 = picture("A", "a1.png", 400, 0);
        File a2 = picture("A", "a2.png", 300, 0);
        picture("B", "b.png", 200, 0);

        // A select number of 9 makes this a multi-select start, which is why the grid has fillers.
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class, "photo_select_number", 9);

        // With three folders, Camera sits after the all-photos entry and A rather than last.
        assertEquals("[All photos, A, Camera, B]", bucketNames(activity));
        assertEquals(4096, activity.bucketAdapter.getCurrentBucketId());
        // three spacers, the camera cell, four pictures newest first, three fillers
        assertEquals(11, activity.mediaAdapter.getCount());
        // Position 3 is the camera cell, with view type 0; a1, the newest, is at 4 and the camera
        // picture, the oldest, is at 7.
        assertEquals(0, activity.mediaAdapter.getItemViewType(3));
        assertEquals(a1.getPath(), activity.mediaAdapter.getMediaInfo(4).getPath());
        assertEquals(camera.getPath(), activity.mediaAdapter.getMediaInfo(7).getPath());
        // Thumbnails are cached by path during start, and the cell draws that same bitmap
        // instance.
        Bitmap thumbnail = activity.getCachedBitmap(a1.getPath());
        assertNotNull(thumbnail);
        ImageView image = (ImageView) cell(activity, 4).findViewById(R.id.photo_album_grideview_item_image);
        assertSame(thumbnail, ((BitmapDrawable) image.getDrawable()).getBitmap());

        activity.titleMiddle.performClick();
        assertEquals(View.VISIBLE, activity.bucketPanel.getVisibility());
        // Item 2 of the bucket list is Camera; choosing it closes the panel, retitles the screen
        // and reloads the grid, which settle waits for.
        activity.bucketListView.performItemClick(null, 2, 2);
        settle(activity);
        assertEquals(View.GONE, activity.bucketPanel.getVisibility());
        assertEquals("Camera", activity.titleText.getText().toString());
        // One picture plus the camera cell plus six spacers and fillers.
        assertEquals(1 + 6 + 1, activity.mediaAdapter.getCount());
        assertEquals(camera.getPath(), activity.mediaAdapter.getMediaInfo(4).getPath());

        // with fewer folders the camera folder goes last rather than being lost
        new File(root, "B/b.png").delete();
        assertEquals("[All photos, A, Camera]", bucketNames(start(PhotoAlbumActivity.class)));

        // Starting on an empty folder shows the empty view and its text.
        MediaStoreStub.setRoot(tmp.newFolder("empty"));
        PhotoAlbumActivity empty = start(PhotoAlbumActivity.class);
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        assertEquals("No photos", empty.emptyTextView.getText().toString());
    }

    private static void toggle(PhotoAlbumActivity activity, int position) {
        // The click goes to the select region inside the cell, the part that toggles selection.
        cell(activity, position).findViewById(R.id.photo_album_grideview_item_select_click_region).performClick();
    }

    @Test
    public void multiSelectTogglesShowsTheOriginalSizeAndReturnsTheSelection() throws Exception {
        File p1 = picture("A", "p1.png", 300, 1_500_000);
        File p2 = picture("A", "p2.png", 200, 2_000_000);
        picture("A", "p3.png", 100, 0);
        // The limit of 2, the original-size option and the button text come from the extras; with
        // nothing selected the button is disabled.
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class, "photo_select_number", 2,
                "photo_is_show_send_original", true, "album_action_next_button_text", "Send");
        assertEquals("Send", activity.nextButton.getText().toString());
        assertFalse(activity.nextButton.isEnabled());

        // p1, p2 and p3 sit at 4, 5 and 6; the third toggle exceeds the limit, so it only shows a
        // toast and p3 stays unselected.
        toggle(activity, 4);
        toggle(activity, 5);
        toggle(activity, 6);
        assertEquals("You can select up to 2 items", ShadowToast.getTextOfLatestToast());
        assertEquals("Send(2)", activity.nextButton.getText().toString());
        assertEquals(View.VISIBLE, cell(activity, 5)
                .findViewById(R.id.photo_album_grideview_item_image_select_cover).getVisibility());

        // 3,500,000 bytes and two tiny pictures: 3.34 MB
        assertEquals(View.VISIBLE, activity.selectOriginalText.getVisibility());
        activity.selectOriginalText.performClick();
        // The label shows the selected sizes in megabytes: about 3,500,000 / 1,048,576, or 3.34.
        assertEquals("Original (3.34M)", activity.selectOriginalText.getText().toString());
        // Clicking the surrounding layout turns the option back off and drops the size.
        activity.selectOriginalLayout.performClick();
        assertEquals("Original", activity.selectOriginalText.getText().toString());

        // Deselecting p1 leaves p2 as the only path returned with RESULT_OK.
        toggle(activity, 4);
        assertEquals("Send(1)", activity.nextButton.getText().toString());
        activity.nextButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("[" + p2.getPath() + "]", paths(returned(activity)).toString());
    }

    @Test
    public void recentPicturesAreSelectedAndThePreviewAnswers() throws Exception {
        File p1 = picture("A", "p1.png", 300, 0);
        File p2 = picture("A", "p2.png", 200, 0);
        picture("A", "p3.png", 100, 0);
        // "select_recent_pic_number" 2 puts the two newest pictures into the manager's selection
        // at start.
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class, "photo_select_number", 9,
                "select_recent_pic_number", 2);
        assertEquals("[" + p1.getPath() + ", " + p2.getPath() + "]",
                paths(PhotoAlbumManager.getInstance().getSelectedMedia()).toString());
        assertEquals("Next(2)", activity.nextButton.getText().toString());

        // Tapping p3's cell opens ImagePreviewActivity with request code 500 and "edit_index" 2,
        // p3's index among the three album pictures handed to the manager.
        tap(activity, 6);
        IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(500, preview.requestCode);
        assertEquals(2, preview.intent.getIntExtra("edit_index", -1));
        assertEquals(3, PhotoAlbumManager.getInstance().getAlbumPicAttachmentList().size());

        // the preview dropped p1; any state but 1 marks the album again
        PhotoAlbumManager.getInstance().removeSelected(p1.getPath());
        // The album stays open; cell 4 now shows p1 unselected and cell 5 shows p2 selected, and
        // the count drops to 1.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK,
                new Intent().putExtra("album_return_data_state", 0));
        assertFalse(activity.isFinishing());
        assertFalse(activity.mediaAdapter.getMediaInfo(4).isSelected());
        assertTrue(activity.mediaAdapter.getMediaInfo(5).isSelected());
        assertEquals("Next(1)", activity.nextButton.getText().toString());

        // State 1 finishes with the current selection; here the result goes straight to
        // onActivityResult with the same request code.
        activity.onActivityResult(500, Activity.RESULT_OK, new Intent().putExtra("album_return_data_state", 1));
        assertTrue(activity.isFinishing());
        assertEquals("[" + p2.getPath() + "]", paths(returned(activity)).toString());
    }

    @Test
    public void singleSelectReturnsThePictureAtOnce() throws Exception {
        File newest = picture("A", "p1.png", 200, 0);
        File older = picture("A", "p2.png", 100, 0);
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class);
        // Without "photo_select_number" there is no next button and the grid has no fillers.
        assertNull(activity.nextButton);
        assertEquals(2 + 3 + 1, activity.mediaAdapter.getCount());
        // Position 5 is the older picture, after the camera cell at 3 and the newest at 4; a tap
        // returns it at once.
        tap(activity, 5);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("[" + older.getPath() + "]", paths(returned(activity)).toString());

        // without the camera cell the pictures start right after the spacers
        PhotoAlbumActivity noCamera = start(PhotoAlbumActivity.class, "photo_is_show_camera_icon", false);
        assertEquals(2 + 3, noCamera.mediaAdapter.getCount());
        tap(noCamera, 3);
        assertEquals("[" + newest.getPath() + "]", paths(returned(noCamera)).toString());
    }

    @Test
    public void cameraPictureComesBackIntoTheAlbumAndTheSelection() throws Exception {
        picture("A", "p1.png", 100, 0);
        ActivityController<PhotoAlbumActivity> controller = Robolectric
                .buildActivity(PhotoAlbumActivity.class, intent("photo_select_number", 3,
                        "photo_is_show_send_original", true)).setup();
        settle(controller.get());
        // Position 3 is the camera cell; tapping it starts CameraActivity with media type 1 and an
        // output uri for the new picture.
        tap(controller.get(), 3);
        IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(1, camera.intent.getIntExtra("media_type", 0));
        assertEquals(1, camera.intent.getIntExtra("default_show_capture_media_type", 0));
        Uri output = camera.intent.getParcelableExtra("out_put_uri");

        // the album is recreated while the camera runs: the pending output uri and the
        // multi-select controls are kept
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, camera.intent).setup(state).get();
        settle(album);
        // The picture is written at the output path with the current time, which makes it the
        // newest.
        png(new File(output.getPath()), System.currentTimeMillis() / 1000, 0);
        // An OK result adds that file to the selection and puts it first in the grid at position
        // 4, and a Camera bucket appears.
        album.onActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        settle(album);
        assertEquals("[" + output.getPath() + "]", paths(PhotoAlbumManager.getInstance().getSelectedMedia()).toString());
        assertEquals(output.getPath(), album.mediaAdapter.getMediaInfo(4).getPath());
        assertTrue(bucketNames(album).contains("Camera"));
        assertEquals(View.VISIBLE, cell(album, 4)
                .findViewById(R.id.photo_album_grideview_item_select_click_region).getVisibility());
        assertEquals(View.VISIBLE, album.selectOriginalLayout.getVisibility());
        assertEquals("Next(1)", album.nextButton.getText().toString());

        // the camera's 36870 reloads the buckets
        picture("A", "p2.png", 200, 0);
        album.onActivityResult(camera.requestCode, 36870, null);
        settle(album);
        // After the reload, the first bucket, the one covering all pictures, counts three: p1, the
        // camera picture and p2.
        assertEquals(3, album.bucketAdapter.getBuckets().get(0).getCount());
        // p2 was never selected, so only the camera picture is returned.
        album.nextButton.performClick();
        assertEquals("[" + output.getPath() + "]", paths(returned(album)).toString());
    }

    @Test
    public void videosShowTheirDurationAreBlockedOverTheLimitsAndPlay() throws Exception {
        picture("Pics", "p.png", 100, 0);
        File playable = video("Movies", "a.mp4", 200, 1000);
        video("Movies", "long.mp4", 300, 2000);
        video("Movies", "c.mkv", 400, 1000);
        // With a duration limit of 1, a.mp4 at 1000 passes while long.mp4 at 2000 is refused, as
        // the toasts below check.
        PhotoAlbumManager.getInstance().getVideoUploadConfig().setDuration(1);
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class, "media_type", 3);
        List<BucketInfo> buckets = activity.bucketAdapter.getBuckets();
        assertEquals(4096, buckets.get(0).getBucketId());
        assertEquals(4097, buckets.get(1).getBucketId());
        assertEquals(4, buckets.size());

        // newest first: c.mkv, long.mp4, a.mp4, p.png
        View cell = cell(activity, 6);
        // Video durations use a single-digit minute field, "0:01" for 1000, unlike the player's
        // "00:01".
        assertEquals("0:01", ((TextView) cell.findViewById(R.id.video_album_gridview_item_duration)).getText().toString());
        assertEquals(View.GONE, cell.findViewById(R.id.video_album_grideview_item_disable_bg).getVisibility());
        assertTrue(((ImageView) cell.findViewById(R.id.video_album_grideview_item_image)).getDrawable() instanceof BitmapDrawable);
        // Blocked cells show a disabled cover whose click explains the block: the .mkv is refused
        // by type and long.mp4 by size or length.
        cell(activity, 4).findViewById(R.id.video_album_grideview_item_disable_bg).performClick();
        assertEquals("This video type is not supported", ShadowToast.getTextOfLatestToast());
        cell(activity, 5).findViewById(R.id.video_album_grideview_item_disable_bg).performClick();
        assertEquals("This video is too large or too long to upload", ShadowToast.getTextOfLatestToast());

        // A playable video opens LocalVideoPlayerActivity with its attachment, and an OK result
        // from the player finishes the album with OK and a returned list.
        tap(activity, 6);
        IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocalVideoPlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals(playable.getPath(),
                ((VideoAttachment) player.intent.getSerializableExtra("video_play_attachment")).getVideoPath());
        shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK,
                new Intent().putExtra("return_media_data", new MediaAttachmentList()));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(returned(activity));
    }

    private static void back(Activity activity) {
        // A down followed by an up makes a full press of the back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backAndTheLeftButtonCancel() throws Exception {
        picture("A", "p.png", 100, 0);
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class, "photo_select_number", 9);
        activity.titleLeftButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // back first closes an open bucket panel
        activity = start(PhotoAlbumActivity.class);
        activity.titleMiddle.performClick();
        // With the bucket panel open, the first back only closes the panel and the second one
        // cancels.
        back(activity);
        assertTrue(activity.isBucketPanelClosed());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // a media type the album does not know ends the start
        activity = start(PhotoAlbumActivity.class, "media_type", 7);
        assertTrue(activity.isFinishing());
        assertNull(activity.mediaGridView);
    }

    @Test
    public void theStrongCacheKeepsTheMostRecentlyUsedAndHandsTheEldestToTheSoftCache() throws Exception {
        PhotoAlbumActivity activity = start(PhotoAlbumActivity.class);
        // One more bitmap than the strong tier holds forces exactly one eviction.
        Bitmap[] bitmaps = new Bitmap[BitmapCacheMap.MAX_ENTRIES + 1];
        for (int i = 0; i < bitmaps.length; i++) {
            // Reading k0 just before the overflowing insert makes it the most recently used, so k1
            // becomes the eldest and is the one handed to the soft tier.
            if (i == BitmapCacheMap.MAX_ENTRIES) {
                activity.getCachedBitmap("k0");
            }
            bitmaps[i] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            activity.cacheBitmap("k" + i, bitmaps[i]);
        }
        Bitmap other = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        activity.cacheBitmap("k0", other);
        activity.cacheBitmap("k1", other);
        // k0 was used last and stays strong, so it is replaced; k1 went to the soft tier, which wins
        assertSame(other, activity.getCachedBitmap("k0"));
        assertSame(bitmaps[1], activity.getCachedBitmap("k1"));
        // The evicted bitmap is handed over rather than recycled, so it can still be returned.
        assertFalse(bitmaps[1].isRecycled());
    }
}
