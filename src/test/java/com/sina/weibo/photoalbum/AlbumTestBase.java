/*
 * Shared Robolectric base for tests of the album screens. Before each test it makes a temporary
 * media folder, points MediaStoreStub at it and registers that stub as the "media" content
 * provider. It also resets the selection, original flag and video limits on the PhotoAlbumManager
 * singleton and marks external storage mounted. Tests then create pictures and videos under root
 * and launch a screen with start(), which builds the activity from extras and waits in settle().
 * They drive the grid with tap() and read the result with returned().
 */
package com.sina.weibo.photoalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;
import com.sina.weibo.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/** Album screens over a folder served by the MediaStore stand-in. */
abstract class AlbumTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new folder for each test, removed by the TemporaryFolder rule after the test.
     */
    File root;

    @Before
    public void setUpAlbum() throws IOException {
        root = tmp.newFolder("media");
        MediaStoreStub.setRoot(root);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // The singleton keeps its state across tests, so it is reset here before any screen
        // starts.
        PhotoAlbumManager manager = PhotoAlbumManager.getInstance();
        manager.setSelectedMedia(new MediaAttachmentList());
        manager.setSendOriginal(false);
        // Sets fixed video size and duration limits so each test starts from the same values.
        manager.getVideoUploadConfig().setSize(50);
        manager.getVideoUploadConfig().setDuration(300);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** An 8x8 PNG in root/folder, modified at the given second, followed by padding bytes. */
    File picture(String folder, String name, long second, int padding) throws IOException {
        return png(new File(new File(root, folder), name), second, padding);
    }

    static File png(File file, long second, int padding) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The padding makes the file larger without changing its 8x8 pixels; padding 1024 adds
            // exactly 1024 bytes after the PNG data.
            out.write(new byte[padding]);
        }
        // File.setLastModified takes milliseconds, so the second is multiplied by 1000.
        file.setLastModified(second * 1000);
        return file;
    }

    /** A shipped MP4 copied to root/folder/name; the media retriever knows its duration and a frame. */
    File video(String folder, String name, long second, long durationMs) throws IOException {
        File file = new File(new File(root, folder), name);
        file.getParentFile().mkdirs();
        // The relative path is resolved against the working directory, so tests must run from the
        // module root.
        Files.copy(new File("src/test/resources/media/a.mp4").toPath(), file.toPath());
        file.setLastModified(second * 1000);
        String path = file.getPath();
        // Robolectric's retriever decodes nothing, so the duration and size are registered for
        // this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
        // Frame times are in microseconds, so durationMs * 500 is the midpoint: 4000 ms puts the
        // frame at 2,000,000 µs, which is 2 s.
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 500, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        return file;
    }

    static Intent intent(Object... extras) {
        Intent intent = new Intent();
        // Arguments alternate key and value, for example intent("max", 9, "video", true).
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                // Unboxes the value so the int or boolean overload of putExtra is chosen; every
                // other value is cast to String.
                intent.putExtra((String) extras[i], (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra((String) extras[i], (boolean) (Boolean) value);
            } else {
                intent.putExtra((String) extras[i], (String) value);
            }
        }
        return intent;
    }

    static <T extends BaseAlbumActivity> T start(Class<T> type, Object... extras) throws InterruptedException {
        // setup() takes the activity through create, start and resume before settle waits for its
        // loading.
        T activity = Robolectric.buildActivity(type, intent(extras)).setup().get();
        settle(activity);
        return activity;
    }

    /** Runs the main looper until the loaders are done and no result is left to hand on. */
    static void settle(BaseAlbumActivity activity) throws InterruptedException {
        // quiet counts idle rounds in a row; three in a row end the loop, and 300 rounds of 100 ms
        // cap it at about 30 s of looper time.
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ThreadPoolExecutor executor = (ThreadPoolExecutor) activity.executor;
            boolean idle = executor == null || executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            // Any busy round resets the count, because a finished background load can post more
            // work to the main thread.
            quiet = idle && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            // A real sleep gives background threads time to run, since idleFor only advances the
            // main looper's clock.
            Thread.sleep(10);
        }
    }

    /** The grid cell at an adapter position. */
    static View cell(BaseAlbumActivity activity, int position) {
        // getChildAt counts only the rows on screen, so the first visible position is subtracted;
        // a cell that is off screen gives null.
        return activity.mediaGridView.getChildAt(position - activity.mediaGridView.getFirstVisiblePosition());
    }

    static void tap(BaseAlbumActivity activity, int position) {
        // Fires the grid's item click listener for that cell and position, with id 0.
        activity.mediaGridView.performItemClick(cell(activity, position), position, 0);
    }

    /** The media a screen returned under "return_media_data". */
    static MediaAttachmentList returned(Activity activity) {
        // Reads the intent the activity passed to setResult.
        return (MediaAttachmentList) shadowOf(activity).getResultIntent().getSerializableExtra("return_media_data");
    }
}
