/*
 * Helpers shared by the edit-screen tests. picture and twoTone write PNGs into a test folder.
 * openFilter starts PicFilterActivity the way a caller does, and await lets a test run the UI
 * queue until a condition holds. shown and shownWidth read the bitmap on the pager's current page.
 * They report nothing unless the drawable is exactly a BitmapDrawable, so await conditions built
 * on them treat any other drawable as a load still pending.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.os.Looper;

import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.PicAttachmentList;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Pictures written into a folder, and a wait that lets the worker threads and the UI thread run. */
final class EditTestSupport {

    /**
     * Private, so the class only offers its static helpers.
     */
    private EditTestSupport() {
    }

    /** A w x h PNG of one colour in the folder, as a picture to edit. */
    static PicAttachment picture(File folder, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Fills the whole bitmap with the one colour.
        bitmap.eraseColor(color);
        File file = writePng(bitmap, new File(folder, name + ".png"));
        android.graphics.BitmapFactory.decodeFile(file.getPath());
        PicAttachment pic = new PicAttachment();
        // Only the origin path is set, and the image status keeps its defaults.
        pic.setOriginPicUri(file.getPath());
        return pic;
    }

    static PicAttachment picture(File folder, String name, int w, int h) throws Exception {
        // Grey by default, so assertions can read one channel.
        return picture(folder, name, w, h, Color.GRAY);
    }

    /** Writes the bitmap into the file as a PNG. */
    static File writePng(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The filter editor as a caller opens it, once its page and filter tab are shown. */
    static PicFilterActivity openFilter(int index, PicAttachment... pics) throws Exception {
        PicAttachmentList list = new PicAttachmentList();
        for (PicAttachment pic : pics) {
            // Pictures keep argument order, and "edit_index" picks which page opens first.
            list.add(pic);
        }
        Intent intent = new Intent();
        intent.putExtra("media_request_data", MediaAttachmentList.createFromPicAttachmentList(list));
        intent.putExtra("edit_index", index);
        PicFilterActivity activity = Robolectric.buildActivity(PicFilterActivity.class, intent).setup().get();
        // Returns only once the current page shows a loaded bitmap and filterTabView has exactly
        // one child.
        await(() -> shown(activity) != null && activity.filterTabView.getChildCount() == 1);
        return activity;
    }

    /** A w x h PNG whose left half is grey 60 and right half grey 180. */
    static String twoTone(File folder, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(180, 180, 180));
        // Columns below w / 2 become grey 60. For w = 20, columns 0 to 9 are dark and 10 to 19
        // stay grey 180. The fixed name "tones.png" means a second call in the same folder
        // overwrites the first.
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, Color.rgb(60, 60, 60));
            }
        }
        return writePng(bitmap, new File(folder, "tones.png")).getPath();
    }

    /** Runs the UI thread's queue until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the UI thread, checks, then sleeps 10 ms, so 1000 rounds give the 10 s
        // limit.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The bitmap the current page shows once no load is pending on it, or null. */
    static Bitmap shown(FilterBaseActivity activity) {
        ItemEditPicView page = activity.pagerAdapter.getPrimaryItemView();
        if (page == null || page.getImageView().getDrawable() == null
                || page.getImageView().getDrawable().getClass() != android.graphics.drawable.BitmapDrawable.class) {
            return null;
        }
        return ((android.graphics.drawable.BitmapDrawable) page.getImageView().getDrawable()).getBitmap();
    }

    /** The width of what the current page shows, -1 while nothing or a pending load is shown. */
    static int shownWidth(FilterBaseActivity activity) {
        Bitmap bitmap = shown(activity);
        return bitmap == null ? -1 : bitmap.getWidth();
    }
}
