// Launcher (a stand-in for the host app): starts one screen under Robolectric with the intent the
// app would give it, does the host's part that Robolectric leaves out, prints the texts on screen
// and writes a PNG of the window under target/.
//   mvn -B -q test -Dtest=Launch -Dactivity=<class> [-Dmedia=<folder>] [-Dpictures=<files>]
//       [-Dvideo=<file>] [-Dextras=key=value,...]
package com.sina.weibo.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.VideoAttachment;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Paths may be given relative to the working folder; the screens get them absolute.
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            media = new File(media).getAbsolutePath();
            MediaStoreStub.setRoot(new File(media));
            Robolectric.setupContentProvider(MediaStoreStub.class, "media");
            try (Stream<Path> files = Files.walk(Paths.get(media))) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    addMediaInfo(file.toFile());
                }
            }
        }
        Intent intent = new Intent();
        String pictures = System.getProperty("pictures", "");
        if (!pictures.isEmpty()) {
            MediaAttachmentList list = new MediaAttachmentList();
            for (String path : pictures.split(",")) {
                PicAttachment picture = new PicAttachment();
                picture.setOriginPicUri(new File(path).getAbsolutePath());
                // Robolectric's native decoder is started here, on the main thread: started by
                // two of the screen's loaders at once, it now and then aborts the JVM.
                BitmapFactory.decodeFile(picture.getOriginPicUri());
                list.getMediaAttachments().add(picture);
            }
            intent.putExtra("media_request_data", list);
            // The photo picker hands its pictures to the preview through the album list.
            PhotoAlbumManager.getInstance().setAlbumPicAttachmentList(list.getPicAttachmentList());
        }
        String video = System.getProperty("video", "");
        if (!video.isEmpty()) {
            VideoAttachment attachment = new VideoAttachment();
            attachment.setVideoPath(new File(video).getAbsolutePath());
            attachment.setDuration(addMediaInfo(new File(video)));
            intent.putExtra("video_play_attachment", attachment);
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                putExtra(intent, pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        Class<? extends Activity> type = Class.forName(System.getProperty("activity"))
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        fireSurfaces(root);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(250);
            // Robolectric's main looper is paused and runs nothing by itself, unlike a device's;
            // each pass runs whatever falls due in one more second of its fake clock, and the
            // sleep gives the screen's background threads real time to post their work first.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finished, result "
                + Shadows.shadowOf(activity).getResultCode() + ")" : ""));
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window: " + png.getAbsolutePath());
    }

    /** The media player and reader want each file's duration: the one read from the MP4. */
    private static long addMediaInfo(File file) throws Exception {
        long duration = 0;
        if (file.getName().endsWith(".mp4")) {
            try (IsoFile iso = new IsoFile(file)) {
                duration = iso.getMovieBox().getMovieHeaderBox().getDuration() * 1000
                        / iso.getMovieBox().getMovieHeaderBox().getTimescale();
            }
        }
        // Robolectric's media player and metadata reader know nothing of a file until it is
        // registered here, whereas a device reads the file itself; a file that is not .mp4 is
        // registered with a duration of 0, and the player's second argument, its preparation
        // delay, is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        return duration;
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (value.startsWith("file://") || value.startsWith("content://")) {
            intent.putExtra(key, Uri.parse(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /** A SurfaceView's holder callbacks are the host's part: fire created and changed. */
    private static void fireSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : Shadows.shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fireSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
