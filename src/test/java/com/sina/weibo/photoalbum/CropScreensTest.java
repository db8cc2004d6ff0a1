/*
 * Runs PicCropActivity and Pic9cutCropActivity on generated PNGs of coloured blocks and checks the
 * pictures they write. A test builds an intent carrying one PicAttachment, waits until the crop
 * view shows a drawable, may drag the image, and presses the right toolbar button. It then reads
 * the attachments back from the result's "return_media_data". Loading and cutting finish off the
 * UI thread, so waitFor alternates real sleeps with idling the main looper. Native graphics mode
 * makes the written and decoded pixels real, so colours can be asserted.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.task.BackgroundTask;
import com.sina.weibo.task.TaskExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One colour per block in reading order. Nine entries means a picture has at most nine blocks,
     * as in the 3 x 3 ones.
     */
    private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
            Color.MAGENTA, Color.WHITE, Color.GRAY, Color.BLACK };

    /** A PNG of cols x rows blocks of side cell, coloured from COLORS in reading order. */
    private String picture(int cols, int rows, int cell) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(cols * cell, rows * cell, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows * cell; y++) {
            for (int x = 0; x < cols * cell; x++) {
                // The block index is row times cols plus column. For picture(2, 1, 50), pixel (60,
                // 10) gives 0 * 2 + 60 / 50 = 1, which is GREEN.
                bitmap.setPixel(x, y, COLORS[y / cell * cols + x / cell]);
            }
        }
        return EditTestSupport.writePng(bitmap, folder.newFile()).getPath();
    }

    private static Intent intentFor(Class<?> screen, PicAttachment pic) {
        MediaAttachmentList list = new MediaAttachmentList();
        list.getMediaAttachments().add(pic);
        // The screen reads its single attachment from the "media_request_data" extra as a
        // MediaAttachmentList.
        return new Intent().setClassName("com.sina.weibo", screen.getName()).putExtra("media_request_data", list);
    }

    private static PicAttachment pic(String path, int rotateAngle, String matrixString) {
        PicAttachment pic = new PicAttachment();
        pic.setOriginPicUri(path);
        // Rotation and matrix string sit on the attachment's image status, so a test can hand a
        // screen a previously saved turn or placement.
        pic.getImageStatus().setRotateAngle(rotateAngle);
        pic.getImageStatus().setMatrixString(matrixString);
        return pic;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms real sleep plus 20 ms of looper time, about 5 s of
        // wall time. The sleep lets worker threads progress, and the idle delivers what they
        // posted. The final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static <T extends PicCropActivity> T shown(Class<T> screen, PicAttachment pic) throws Exception {
        T activity = Robolectric.buildActivity(screen, intentFor(screen, pic)).setup().get();
        // setup() returns before the picture is decoded, so the drawable only appears after
        // waiting.
        waitFor(() -> activity.cropImageView.getDrawable() != null);
        return activity;
    }

    private static void drag(PicCropActivity activity, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // All three events start at (100, 100) with one timestamp. The move and the up carry the
        // offset, so the view sees a single drag of dx, dy.
        activity.cropImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.cropImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        activity.cropImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private static Intent confirmed(PicCropActivity activity) throws Exception {
        // The right toolbar button confirms. The result is only set once the activity finishes,
        // after the crop is written.
        activity.findViewById(R.id.photoalbum_tool_bar_right_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static PicAttachment first(Intent result) {
        return ((MediaAttachmentList) result.getSerializableExtra("return_media_data")).getPicAttachmentList()
                .getPicAttachments().get(0);
    }

    /** Equal but for the JPEG's small colour shifts. */
    private static void assertColor(int expected, int actual) {
        // Compares each 8-bit channel (shifts 0, 8, 16, 24) with a tolerance of 11 levels. On
        // failure it reports the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 12);
        }
    }

    @Test
    public void cropWritesTheFramedPictureAndItsPlacementComesBack() throws Exception {
        PicCropActivity activity = shown(PicCropActivity.class, pic(picture(2, 1, 50), 0, null));
        // A 1000-pixel drag to the right far exceeds the picture. The asserts below expect the
        // image to stop at its left edge, with the red half filling the 50-pixel-tall frame.
        drag(activity, 1000, 40);
        // The matrix is copied because the view returns its own live object, which later layout
        // could change.
        Matrix placed = new Matrix(activity.cropImageView.getImageMatrix());
        PicAttachment cropped = first(confirmed(activity));

        Bitmap out = BitmapFactory.decodeFile(cropped.getImageStatus().getCropPicPath());
        assertEquals(50, out.getHeight());
        assertColor(Color.RED, out.getPixel(10, 25));
        assertColor(Color.RED, out.getPixel(40, 25));

        // Reopening with the returned attachment must restore exactly the placement seen at
        // confirm time. This means the saved placement survives the round trip through the image
        // status.
        PicCropActivity again = shown(PicCropActivity.class, cropped);
        assertEquals(placed, again.cropImageView.getImageMatrix());
    }

    @Test
    public void cancelOrAnUnreadablePictureEndsWithoutResult() throws Exception {
        PicCropActivity activity = shown(PicCropActivity.class, pic(picture(2, 1, 50), 0, null));
        // Cancel is synchronous: the activity is already finishing, with RESULT_CANCELED, without
        // any wait.
        activity.findViewById(R.id.photoalbum_tool_bar_left_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        File missing = new File(folder.getRoot(), "gone.jpg");
        // For a path that does not exist, the screen must finish itself cancelled and show the
        // file-deleted toast.
        PicCropActivity broken = Robolectric.buildActivity(PicCropActivity.class,
                intentFor(PicCropActivity.class, pic(missing.getPath(), 0, null))).setup().get();
        waitFor(broken::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(broken).getResultCode());
        assertEquals(broken.getString(R.string.photo_album_file_deiete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void regionMapsThroughExifAndStatusRotationAndTheCropIsKeptUpright() throws Exception {
        String path = picture(2, 1, 50);
        ExifInterface exif = new ExifInterface(path);
        // The EXIF tag turns the file 90 degrees, and the status adds 180. Together that is 270,
        // so the red left half ends at the bottom and the green right half at the top of
        // cropFrame.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        PicCropActivity a = shown(PicCropActivity.class, pic(path, 180, "pic_crop_string"));
        Bitmap out = a.cropFrame();
        assertEquals(Color.GREEN, out.getPixel(out.getWidth() / 2, 2));
        assertEquals(Color.RED, out.getPixel(out.getWidth() / 2, out.getHeight() - 3));

        // The file is kept without the status's turn, which the editor adds when it shows it.
        Bitmap file = BitmapFactory.decodeFile(first(confirmed(a)).getImageStatus().getCropPicPath());
        // With only the EXIF turn applied, the red half is on top and the green half at the
        // bottom.
        assertColor(Color.GREEN, file.getPixel(file.getWidth() / 2, file.getHeight() - 3));
    }

    @Test
    public void nineCutReturnsTheTilesInReadingOrder() throws Exception {
        // Three by three blocks of 40 px form a 120-pixel square, so each of the nine tiles is 40
        // wide and centred on COLORS[i].
        Pic9cutCropActivity activity = shown(Pic9cutCropActivity.class, pic(picture(3, 3, 40), 0, null));
        MediaAttachmentList list = (MediaAttachmentList) confirmed(activity).getSerializableExtra("return_media_data");
        assertEquals(9, list.size());
        for (int i = 0; i < 9; i++) {
            Bitmap tile = BitmapFactory.decodeFile(list.getPicAttachmentList().getPicAttachments().get(i).getOriginPicUri());
            assertEquals(40, tile.getWidth());
            assertColor(COLORS[i], tile.getPixel(20, 20));
        }

        Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        int area = 0;
        // 100 does not divide by three, yet the tile areas must sum to exactly 100 * 100.
        for (Bitmap tile : Pic9cutCropActivity.cutTiles(square)) {
            area += tile.getWidth() * tile.getHeight();
        }
        assertEquals(100 * 100, area);
    }

    @Test
    public void nineCutOfAWidePictureCoversTheFrameAfterADrag() throws Exception {
        Pic9cutCropActivity activity = shown(Pic9cutCropActivity.class, pic(picture(2, 1, 60), 0, null));
        // Before any drag, the frame spans both halves: red at its top-left corner and green at
        // its bottom-right.
        Bitmap unmoved = activity.cropFrame();
        assertColor(Color.RED, unmoved.getPixel(0, 0));
        assertColor(Color.GREEN, unmoved.getPixel(unmoved.getWidth() - 1, unmoved.getHeight() - 1));
        // Dragging far left brings the green right half into view. Every tile's corners must be
        // green, so the image still fills the whole frame after the drag.
        drag(activity, -1000, 30);
        MediaAttachmentList list = (MediaAttachmentList) confirmed(activity).getSerializableExtra("return_media_data");
        for (PicAttachment pic : list.getPicAttachmentList().getPicAttachments()) {
            Bitmap tile = BitmapFactory.decodeFile(pic.getOriginPicUri());
            assertColor(Color.GREEN, tile.getPixel(0, 0));
            assertColor(Color.GREEN, tile.getPixel(tile.getWidth() - 1, tile.getHeight() - 1));
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheCut() throws Exception {
        Pic9cutCropActivity activity = shown(Pic9cutCropActivity.class, pic(picture(3, 3, 40), 0, null));
        CountDownLatch hold = new CountDownLatch(1);
        try {
            // Three tasks that block on hold are queued before the cut. The test relies on them
            // keeping the cut from completing before the dialog is cancelled.
            for (int i = 0; i < 3; i++) {
                TaskExecutor.getInstance().execute(new BackgroundTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            hold.await();
                        } catch (InterruptedException e) {
                        }
                        return null;
                    }
                });
            }
            activity.findViewById(R.id.photoalbum_tool_bar_right_btn).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Cancelling the progress dialog must clear cropTask once the main looper has run.
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.cropTask);
        } finally {
            // Released in finally, so the blocked workers end even if an assert above fails.
            hold.countDown();
        }
        // Gives the released workers time to run. The cancelled cut must then neither finish the
        // activity nor leave "crop_" files in the cache directory.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("crop_")).length);
    }
}
