/*
 * Robolectric tests of the capture screen in photo and video mode, using ShadowJpegCamera and a
 * MediaStoreStub provider rooted in a temporary DCIM folder. setUp registers two cameras and a
 * sample JPEG. start() builds the activity with an output file and a starting mode, fires the
 * preview surface callbacks and advances the main looper, which every test needs before touching
 * controls. Presses and holds are simulated with touch events and clock advances, and background
 * work is waited for with await. Results are read from the activity's shadow: the saved JPEG's
 * EXIF, the joined MP4, the MediaStore row and the result codes.
 */
package com.sina.weibo.photoalbum.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.sina.resources.R;
import com.sina.weibo.photoalbum.LocalVideoPlayerActivity;
import com.sina.weibo.photoalbum.view.ScrollEdgeView;
import com.sina.weibo.stubs.MediaStoreStub;
import com.sina.weibo.stubs.ShadowJpegCamera;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
@SuppressWarnings("deprecation")
public class CameraActivityTest {

    /**
     * A fresh folder for each test holds both the media root and the output file, so nothing
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file that start() passes as out_put_uri; photo results must point at it.
     */
    private File output;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera 0 faces back and is mounted at 90 degrees, camera 1 faces front at 270; the EXIF
        // orientations asserted later follow from these.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        File media = tmp.newFolder("DCIM");
        // A real 40x30 JPEG named newest.jpg, the only file in the media root, gives the album
        // button a thumbnail to load.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(media, "newest.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreStub.setRoot(media);
        // Registering the stub under the authority media routes MediaStore queries, such as the
        // row check in video(), to that folder.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        output = new File(tmp.newFolder("out"), "IMG_1.jpg");
    }

    private CameraActivity start(int mediaType) {
        // media_type is always 3 here; the mode to open in comes from
        // default_show_capture_media_type, which the tests set to 1 for photo and 2 for video.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("out_put_uri", Uri.fromFile(output))
                .putExtra("media_type", 3)
                .putExtra("default_show_capture_media_type", mediaType);
        // Window focus is given explicitly, because setup() alone does not deliver it.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        // After the surface callbacks run, 300 ms of looper time lets delayed start-up work finish
        // before the test looks at the preview.
        surface(activity);
        idle(300);
        return activity;
    }

    /** The host's part: the preview surface is there for whoever waits on it. */
    private static void surface(CameraActivity activity) {
        // Robolectric's fake surface holder creates no surface, so each registered callback is
        // told by hand. The tests call this again after each mode switch so the newly shown
        // preview starts too.
        SurfaceView surface = activity.findViewById(R.id.camera_preview);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms, running every task posted or delayed up
        // to then; recorded durations follow this clock, as video() shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Background tasks post back to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms real sleeps, about five seconds, draining the main
        // looper between checks so work posted back from other threads is handled; the final
        // assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds a new event for each call with zero times and meta state, delivered through
        // dispatchTouchEvent as a real touch would be.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void hold(CameraActivity activity, long ms) {
        // Holds the shutter for ms of looper time; in video mode this records one part of about
        // that length, as video() checks with getDuration.
        View shutter = activity.findViewById(R.id.camera_bottom_middle);
        touch(shutter, MotionEvent.ACTION_DOWN, 1, 1);
        idle(ms);
        touch(shutter, MotionEvent.ACTION_UP, 1, 1);
    }

    private static int samples(String mp4) throws Exception {
        // Only the first track is counted, for the source clips and the joined file alike.
        Track track = MovieCreator.build(mp4).getTracks().get(0);
        int count = track.getSamples().size();
        track.close();
        return count;
    }

    private static int resId(View view) {
        // Robolectric records which drawable resource a background came from, so comparing ids
        // checks which state drawable a button shows.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }


    @Test
    public void photo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and a simulated GPS fix make the saved JPEG carry coordinates, which
        // are checked in its EXIF at the end.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        location.setTime(1);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);

        CameraActivity activity = start(1);
        // The supplier re-reads the device's camera on each call, so it follows the camera switch
        // below.
        Supplier<Camera> camera = () -> activity.pictureController.device.camera;
        // Photo mode opens camera 0, the back one, first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera.get()).isPreviewing());
        ImageView album = activity.findViewById(R.id.camera_bottom_right_album);
        // The album thumbnail is loaded from newest.jpg in the background, so the test waits for
        // it.
        await(() -> album.getDrawable() instanceof BitmapDrawable);

        View flash = activity.findViewById(R.id.camera_flash);
        // Each click steps the flash from off to auto, then from auto to on, the order
        // FlashMode.toggle(true) gives in CaptureRulesTest; both the icon and the camera parameter
        // change.
        flash.performClick();
        assertEquals(R.drawable.camera_flashlight_auto, resId(flash));
        assertEquals("auto", camera.get().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.camera_flashlight_on, resId(flash));
        assertEquals("on", camera.get().getParameters().getFlashMode());

        // The switch opens camera 1, and idle(10) is needed before the new camera is open and
        // previewing.
        activity.findViewById(R.id.camera_switch).performClick();
        idle(10);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera.get()).isPreviewing());

        View preview = activity.findViewById(R.id.camera_preview);
        // A tap at (50, 60) requests auto focus with one focus area and shows the focus marker.
        touch(preview, MotionEvent.ACTION_DOWN, 50, 60);
        touch(preview, MotionEvent.ACTION_UP, 50, 60);
        assertTrue(shadowOf(camera.get()).hasRequestedAutoFocus());
        assertEquals(1, camera.get().getParameters().getFocusAreas().size());
        assertEquals(View.VISIBLE, activity.focusView.getVisibility());

        // The shutter click takes the picture; saving finishes off the main thread, so the test
        // waits until the activity is finishing.
        activity.findViewById(R.id.camera_bottom_middle).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result points at the caller's output file and reports mode 1.
        assertEquals(Uri.fromFile(output), result.getData());
        assertEquals(1, result.getIntExtra("default_show_capture_media_type", 0));
        ExifInterface exif = new ExifInterface(output.getPath());
        // front camera at 270 degrees, device upright
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(39.9, latLong[0], 0.001);
        assertEquals(116.4, latLong[1], 0.001);

        // A second activity in photo mode: its album button ends it with result code 36870 instead
        // of RESULT_OK, the code VideoAlbumActivityTest feeds back to return to the album.
        CameraActivity again = start(1);
        again.findViewById(R.id.camera_bottom_right_album).performClick();
        assertEquals(36870, shadowOf(again).getResultCode());
    }

    @Test
    public void video() throws Exception {
        CameraActivity activity = start(2);
        hold(activity, 2000);
        assertEquals(1, activity.videoSession.getParts().size());
        assertEquals(2000, activity.videoSession.getDuration(), 50);
        // The parts' files hold no real video under Robolectric, so a real clip is copied over
        // this part's file for the join to read.
        Files.copy(new File("src/test/resources/media/a.mp4").toPath(),
                activity.videoSession.getPart(0).file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        View next = activity.findViewById(R.id.camera_bottom_right_next);
        assertEquals(View.VISIBLE, next.getVisibility());
        // At two seconds the next button is shown but does not go on: it opens the record guide
        // and starts no player.
        next.performClick();
        assertTrue(activity.recordGuide.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // held past the 15-second budget: it stops by itself
        View shutter = activity.findViewById(R.id.camera_bottom_middle);
        touch(shutter, MotionEvent.ACTION_DOWN, 1, 1);
        // The budget counts all parts. With 2 s already recorded, 20 s of holding stops the total
        // at 15000 ms, so this part is about 13 s long and recording ends before the finger lifts.
        idle(20000);
        assertFalse(activity.recording);
        assertEquals(15000, activity.videoSession.getDuration(), 50);
        // Lifting after the auto-stop still leaves only two parts.
        touch(shutter, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(2, activity.videoSession.getParts().size());
        Files.copy(new File("src/test/resources/media/b.mp4").toPath(),
                activity.videoSession.getPart(1).file.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Joining runs in the background, and the player is started for a result once the join is
        // done.
        next.performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocalVideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The joined file's length and samples come from the copied clips, not from the recorded
        // 15 s. Its duration divided by its timescale, in whole seconds by integer division, must
        // be 2, and its sample count must be the two clips' sum.
        String path = activity.videoSession.getPath();
        try (IsoFile iso = new IsoFile(new File(path))) {
            assertEquals(2, iso.getMovieBox().getMovieHeaderBox().getDuration()
                    / iso.getMovieBox().getMovieHeaderBox().getTimescale());
        }
        assertEquals(samples("src/test/resources/media/a.mp4") + samples("src/test/resources/media/b.mp4"),
                samples(path));
        // The joined file is also registered with the media provider, here the stub, as exactly
        // one row with its path.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, "_data=?", new String[] {path}, null)) {
            assertEquals(1, cursor.getCount());
        }

        // The player's result is passed on as this activity's own result, the same Intent, and the
        // joined file is kept.
        Intent data = new Intent().setData(Uri.fromFile(new File(path)));
        shadowOf(activity).receiveResult(player, Activity.RESULT_OK, data);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(data, shadowOf(activity).getResultIntent());
        assertTrue(new File(path).exists());
    }

    @Test
    public void photoAfterStartingInVideoMode() throws Exception {
        // Starts in video mode; scrolling the mode strip to its left end switches to photo, 500 ms
        // lets the switch run, and surface() starts the new preview.
        CameraActivity activity = start(2);
        ((ScrollEdgeView) activity.findViewById(R.id.hscrollview)).scrollTo(0, 0);
        idle(500);
        surface(activity);
        activity.findViewById(R.id.camera_bottom_middle).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
        // The back camera, mounted at 90 degrees, gives ORIENTATION_ROTATE_90 with the device
        // upright, where the front camera in photo() gave 270.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(output.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void switchingMode() {
        CameraActivity activity = start(1);
        ScrollEdgeView strip = activity.findViewById(R.id.hscrollview);
        View shutter = activity.findViewById(R.id.camera_bottom_middle);
        for (int i = 0; i < 2; i++) {
            // Scrolling far right, clamped at the strip's end, selects video: the progress bar
            // shows, the shutter takes the video background and the recorder's device previews.
            strip.scrollTo(10000, 0);
            idle(500);
            surface(activity);
            assertEquals(View.VISIBLE, activity.progressView.getVisibility());
            assertEquals(R.drawable.camera_video_background, resId(shutter));
            assertTrue(activity.videoRecorder.device.previewing);
            // The first pass goes back to photo by scrolling and the second by tapping the photo
            // label, so both ways are covered.
            if (i == 0) {
                strip.scrollTo(0, 0);
            } else {
                activity.findViewById(R.id.takePicTextView).performClick();
            }
            idle(500);
            surface(activity);
            assertEquals(View.INVISIBLE, activity.progressView.getVisibility());
            assertEquals(R.drawable.camera_camera_background_selector, resId(shutter));
            assertTrue(activity.pictureController.device.previewing);
        }
        // Robolectric draws no frames, so the label's smooth scroll back is done here
        strip.scrollTo(0, 0);
        strip.scrollTo(10000, 0);
        idle(500);
        assertEquals(View.VISIBLE, activity.progressView.getVisibility());
        // In video mode the album button returns 36870 with is_default_show_video_dir set, which
        // the album reads to show all videos.
        activity.findViewById(R.id.camera_bottom_right_album).performClick();
        assertEquals(36870, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_default_show_video_dir", false));
    }

    /**
     * Native graphics mode makes draw() render real pixels, which the progress bar colour checks
     * read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deleteBackProgressAndFailedJoin() throws Exception {
        MediaStoreStub.setRoot(tmp.newFolder("empty"));
        CameraActivity activity = start(2);
        // Records two parts, of 1.5 s and 0.5 s.
        hold(activity, 1500);
        hold(activity, 500);
        CheckedTextView delete = activity.findViewById(R.id.camera_bottom_left_delete);
        // The first delete click only arms the delete: it checks the button and marks the last
        // part as selected, deleting nothing.
        delete.performClick();
        assertTrue(delete.isChecked());
        assertTrue(activity.videoSession.getPart(1).selected);
        ProgressView progress = activity.progressView;
        Bitmap drawn = Bitmap.createBitmap(progress.getWidth(), progress.getHeight(), Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(drawn));
        // Samples the middle row of a 15-second bar. width/30 is 0.5 s, inside the first part (0
        // to 1.5 s, the first 10%). width*17/150 is 1.7 s, inside the selected part (1.5 to 2 s,
        // 10% to 13.3%). width/2 is 7.5 s, past anything recorded.
        int y = progress.getHeight() / 2;
        int part = activity.getResources().getColor(R.color.camera_progress_part);
        assertEquals(part, drawn.getPixel(progress.getWidth() / 30, y));
        assertEquals(activity.getResources().getColor(R.color.camera_progress_selected),
                drawn.getPixel(progress.getWidth() * 17 / 150, y));
        assertEquals(activity.getResources().getColor(R.color.camera_progress_background),
                drawn.getPixel(progress.getWidth() / 2, y));

        // Using another control, here flash, disarms the delete and clears the part's selection.
        activity.findViewById(R.id.camera_flash).performClick();
        assertFalse(delete.isChecked());
        assertFalse(activity.videoSession.getPart(1).selected);
        // Arming and then confirming removes the last part and leaves the button unchecked.
        delete.performClick();
        delete.performClick();
        assertEquals(1, activity.videoSession.getParts().size());
        assertFalse(delete.isChecked());

        // anything recorded: back asks first
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the parts' files hold no video, so joining them fails
        hold(activity, 2000);
        activity.findViewById(R.id.camera_bottom_right_next).performClick();
        // The join fails in the background; the test waits for the failure toast, and no player
        // starts.
        await(() -> activity.getString(R.string.video_generating_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A short recording still makes back ask first; once its only part is deleted, back
        // finishes at once and no parts are left.
        CameraActivity shortOne = start(2);
        hold(shortOne, 600);
        shortOne.onBackPressed();
        assertFalse(shortOne.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        CheckedTextView shortDelete = shortOne.findViewById(R.id.camera_bottom_left_delete);
        shortDelete.performClick();
        shortDelete.performClick();
        shortOne.onBackPressed();
        assertTrue(shortOne.isFinishing());
        assertTrue(shortOne.videoSession.getParts().isEmpty());
    }
}
