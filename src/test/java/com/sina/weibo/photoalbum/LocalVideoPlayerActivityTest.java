/*
 * Exercises the local video player screen, its temp variant, LocalMediaController and
 * LocalVideoView under Robolectric, with ShadowMediaPlayer standing in for playback. Each test
 * launches an activity through start, which puts the VideoAttachment and any boolean flags into
 * the intent. Robolectric never creates a surface, so start then raises one by calling the view's
 * surfaceCallback directly. Time moves only through idle, which advances the paused main looper;
 * the shadow player's position and every delayed task follow that clock. The selection list
 * fetched from PhotoAlbumManager is shared by all tests and by the activity, so setUp empties it.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;

import com.sina.weibo.models.MediaAttachment;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoPlayerActivityTest {

    private String path;
    /**
     * The tests add to this list and read it after the activity acts, so they rely on it being the
     * very list the activity uses; it outlives each test, hence the clear in setUp.
     */
    private final List<MediaAttachment> selected = PhotoAlbumManager.getInstance().getSelectedMediaList().getMediaAttachments();

    @Before
    public void setUp() throws Exception {
        // The absolute path is the key both shadows look up, so it must equal the string the
        // activity hands to the player and to the retriever.
        path = new File(getClass().getResource("/media/a.mp4").toURI()).getAbsolutePath();
        // 5000 ms is the duration that the "00:05" total and the completion after five seconds of
        // looper time are checked against.
        media(path, 5000);
        selected.clear();
    }

    private static void media(String path, int durationMs) {
        // Registers the source with the shadow so the player can be prepared; the second MediaInfo
        // argument is the preparation delay, zero here, so preparing needs no looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private static VideoAttachment video(String path) {
        VideoAttachment video = new VideoAttachment();
        video.setVideoPath(path);
        return video;
    }

    /** Starts the player as its callers do, then does the host's part: the surface comes up. */
    private <T extends LocalVideoPlayerActivity> ActivityController<T> start(Class<T> type, String videoPath, String... flags) {
        Intent intent = new Intent().putExtra("video_play_attachment", video(videoPath));
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        // setup() takes the activity through create, start and resume; only after that is the
        // surface raised, the same order as on a device.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        surface(controller.get().videoView, true);
        return controller;
    }

    private static void surface(LocalVideoView view, boolean created) {
        SurfaceHolder holder = view.getHolder();
        if (created) {
            // surfaceCreated comes before surfaceChanged, as on a real surface, and gives the view
            // a nonzero size.
            view.surfaceCallback.surfaceCreated(holder);
            view.surfaceCallback.surfaceChanged(holder, 0, 480, 640);
        } else {
            view.surfaceCallback.surfaceDestroyed(holder);
        }
        // Runs whatever the callbacks posted without moving the clock, so callers see the prepared
        // state at once.
        idle(0);
    }

    private static void idle(long ms) {
        // idleFor runs every message that falls due within the span, in timestamp order; zero only
        // drains what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(View view) {
        // A down followed by an up at the same point makes one tap; a lone down would leave the
        // gesture unfinished.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void playsPausesAndPlaysAgainAfterTheEnd() throws Exception {
        // The frame is registered at 2,500,000 microseconds, the midpoint of the 5000 ms duration,
        // and the width, height and duration metadata match it.
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "3");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(path, 2500000, frame);
        LocalVideoPlayerActivity activity = start(LocalVideoPlayerActivity.class, path).get();
        LocalVideoView view = activity.videoView;
        LocalMediaController controller = activity.mediaController;
        // The cover arrives asynchronously, so the loop sleeps in real time and drains the looper
        // in turns, giving up after 100 rounds of 10 ms.
        for (int i = 0; i < 100 && !(activity.coverImage.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(activity.coverImage.getDrawable() instanceof BitmapDrawable);
        assertTrue(controller.isShowing());
        assertFalse(view.isPlaying());

        // Playback must start by itself within 600 ms of looper time, and the cover is hidden once
        // it does.
        idle(600);
        assertTrue(view.isPlaying());
        assertEquals(View.GONE, activity.coverImage.getVisibility());
        idle(1000);
        // With a max of 1000, one second of a 5000 ms video is 1000 / 5000 * 1000 = 200; the
        // tolerance of 5 absorbs the offset at which playback started.
        assertEquals(1000, controller.progressBar.getMax());
        assertEquals(200, controller.progressBar.getProgress(), 5);
        assertEquals("00:01", controller.currentTimeView.getText().toString());
        assertEquals("00:05", controller.totalTimeView.getText().toString());

        tap(view);
        assertFalse(view.isPlaying());
        activity.playPauseButton.performClick();
        assertTrue(view.isPlaying());

        // 5000 ms more runs past the roughly 4000 ms left, so playback completes; the controller
        // then resets to 0 and "00:00", and play starts over near the beginning.
        idle(5000);
        assertFalse(view.isPlaying());
        assertEquals(0, controller.progressBar.getProgress());
        assertEquals("00:00", controller.currentTimeView.getText().toString());
        activity.playPauseButton.performClick();
        assertTrue(view.isPlaying());
        assertTrue(view.getCurrentPosition() < 100);
    }

    private MediaAttachmentList result(Activity activity, int resultCode) {
        // Every return path must both finish and set the code; the list comes back under
        // "return_media_data".
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return (MediaAttachmentList) shadowOf(activity).getResultIntent().getSerializableExtra("return_media_data");
    }

    @Test
    public void selectsTheVideoAndReturnsIt() {
        // The "edit_is_video_show_index" flag shows the selection control; clicking it adds the
        // video, and the button label gains the count.
        LocalVideoPlayerActivity activity = start(LocalVideoPlayerActivity.class, path, "edit_is_video_show_index").get();
        assertEquals(View.VISIBLE, activity.indexLayout.getVisibility());
        assertEquals("Next", activity.rightButton.getText().toString());
        activity.indexLayout.performClick();
        assertEquals("Next(1)", activity.rightButton.getText().toString());

        activity.rightButton.performClick();
        MediaAttachmentList list = result(activity, Activity.RESULT_OK);
        assertEquals(1, list.size());
        assertEquals(0, list.indexOf(path));
        Intent data = shadowOf(activity).getResultIntent();
        // A returned video carries 2 as "default_show_capture_media_type" and its file uri as the
        // intent data.
        assertEquals(2, data.getIntExtra("default_show_capture_media_type", 0));
        assertEquals(Uri.fromFile(new File(path)), data.getData());
    }

    @Test
    public void selectionKeepsOneVideoAndEveryWayBackReturnsTheList() {
        LocalVideoPlayerActivity activity = start(LocalVideoPlayerActivity.class, path, "edit_is_video_show_index").get();
        // Two clicks select and then deselect, leaving the list empty.
        activity.indexText.performClick();
        activity.indexText.performClick();
        assertEquals(0, selected.size());
        assertEquals("Next", activity.rightButton.getText().toString());

        VideoAttachment other = video("/sdcard/other.mp4");
        // With another video already selected, selecting this one only shows a toast; the list
        // keeps the single earlier video, and the right button returns it unchanged.
        selected.add(other);
        activity.indexLayout.performClick();
        assertEquals("You can select only one video", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(other), selected);
        activity.rightButton.performClick();
        assertEquals(List.of(other), result(activity, Activity.RESULT_OK).getMediaAttachments());

        // The list carries over to new activities, so cancelling with the left button or with the
        // back key still returns it, with RESULT_CANCELED.
        activity = start(LocalVideoPlayerActivity.class, path).get();
        activity.leftButton.performClick();
        assertEquals(List.of(other), result(activity, Activity.RESULT_CANCELED).getMediaAttachments());
        activity = start(LocalVideoPlayerActivity.class, path).get();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(other), result(activity, Activity.RESULT_CANCELED).getMediaAttachments());

        PicAttachment picture = new PicAttachment();
        selected.add(picture);
        // With "is_from_square_camera" the result holds two items: this video at index 0 in place
        // of the earlier video, and the picture, the same instance, at index 1.
        activity = start(LocalVideoPlayerActivity.class, path, "is_from_square_camera").get();
        activity.rightButton.performClick();
        MediaAttachmentList list = result(activity, Activity.RESULT_OK);
        assertEquals(2, list.size());
        assertEquals(0, list.indexOf(path));
        assertSame(picture, list.getMediaAttachments().get(1));
    }

    @Test
    public void aFileThatWontPlayShowsTheErrorAndCloses() {
        // Setting the data source now throws IOException, which the activity must turn into an
        // alert dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        // Round 0 presses the positive button and round 1 cancels the dialog; both must finish the
        // activity, and it must not finish before either.
        for (int button = 0; button < 2; button++) {
            LocalVideoPlayerActivity activity = start(LocalVideoPlayerActivity.class, path).get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("This video cannot be played", shadowOf(dialog).getMessage().toString());
            assertFalse(activity.isFinishing());
            if (button == 0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                dialog.cancel();
            }
            idle(0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void tempPlayerOnlyPlaysAndResumesAfterARestart() {
        // The index flag is passed so the test can check that the temp player ignores it: the
        // index layout and the right button stay hidden.
        ActivityController<LocalVideoPlayerTempActivity> controller = start(LocalVideoPlayerTempActivity.class, path, "edit_is_video_show_index");
        LocalVideoPlayerTempActivity activity = controller.get();
        idle(600);
        assertTrue(activity.videoView.isPlaying());
        assertEquals(View.GONE, activity.coverImage.getVisibility());
        assertEquals(View.GONE, activity.rightButton.getVisibility());
        assertEquals(View.GONE, activity.indexLayout.getVisibility());

        // Stopping pauses playback; the surface is torn down after stop and rebuilt after resume,
        // as a host does, and playback resumes only once the new surface exists.
        controller.pause().stop();
        assertFalse(activity.videoView.isPlaying());
        surface(activity.videoView, false);
        controller.restart().resume();
        surface(activity.videoView, true);
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void controllerShowsProgressAndTimesAndSeeksWhenDragged() {
        // 3,725,000 ms is 1 h 2 min 5 s, shown as "1:02:05": times of an hour or more gain an hour
        // field, while 65,000 ms stays "01:05".
        media("/sdcard/long.mp4", 3725000);
        LocalVideoPlayerActivity activity = start(LocalVideoPlayerActivity.class, "/sdcard/long.mp4").get();
        idle(600);
        LocalMediaController controller = activity.mediaController;
        SeekBar bar = (SeekBar) controller.progressBar;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // 700 of 1000 maps to 0.7 * 3,725,000 = 2,607,500 ms, or 43 min 27.5 s, shown as "43:27";
        // while the finger is down setProgress returns 0 and leaves the bar alone.
        drag.onProgressChanged(bar, 700, true);
        assertEquals("43:27", controller.currentTimeView.getText().toString());
        assertEquals(0, controller.setProgress());
        // The seek happens on release and lands at 2,607,500 ms; a second later the position is
        // 2,608,500 ms, shown as "43:28", which still scales to 700 of 1000.
        drag.onStopTrackingTouch(bar);
        idle(0);
        assertEquals(2607500, activity.videoView.getCurrentPosition(), 50);
        assertEquals(700, bar.getProgress());
        assertEquals("1:02:05", controller.totalTimeView.getText().toString());
        idle(1000);
        assertEquals("43:28", controller.currentTimeView.getText().toString());
        assertEquals(700, bar.getProgress());
        assertEquals("01:05", controller.stringForTime(65000));
    }

    @Test
    public void videoViewHoldsRequestsUntilPreparedAndStopsOnErrors() {
        LocalVideoView view = new LocalVideoView(RuntimeEnvironment.getApplication());
        // The array counts prepared and completion callbacks and records the last error's what
        // code; the error listener returns true only for negative codes, so it returns false here.
        int[] calls = new int[3];
        view.setOnPreparedListener(mp -> calls[0]++);
        view.setOnCompletionListener(mp -> calls[1]++);
        view.setOnErrorListener((mp, what, extra) -> (calls[2] = what) < 0);
        view.setVideoPath(path);
        // Requests made before the surface exists are held: nothing plays, and getDuration reports
        // -1 until preparation.
        view.seekTo(2000);
        view.start();
        assertFalse(view.isPlaying());
        assertEquals(-1, view.getDuration());
        // Once the surface comes up, the view prepares once and applies the held seek to 2000 ms
        // and the held start.
        surface(view, true);
        assertEquals(1, calls[0]);
        assertTrue(view.isPlaying() && view.canPause());
        assertEquals(2000, view.getCurrentPosition(), 50);
        assertEquals(5000, view.getDuration());
        view.pause();
        assertFalse(view.isPlaying());

        // From about 2000 ms, 3500 ms of looper time passes the 5000 ms end and gives one
        // completion; start then replays from near 0.
        view.start();
        idle(3500);
        assertEquals(1, calls[1]);
        assertFalse(view.isPlaying());
        view.start();
        assertTrue(view.isPlaying());
        assertTrue(view.getCurrentPosition() < 100);
        // Destroying the surface stops playback and resets the position to 0.
        surface(view, false);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPosition());

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The shadow raises MEDIA_ERROR_SERVER_DIED 1000 ms into playback, so 1500 ms is enough;
        // the error is not counted as a completion, and after it start no longer plays.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.mp4"), broken);
        view.setVideoPath("/sdcard/broken.mp4");
        surface(view, true);
        view.start();
        idle(1500);
        assertEquals(MediaPlayer.MEDIA_ERROR_SERVER_DIED, calls[2]);
        assertEquals(1, calls[1]);
        view.start();
        assertFalse(view.isPlaying());
    }
}
