package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.sina.weibo.models.PicAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Pictures written into a folder, and a wait that lets the worker threads and the UI thread run. */
final class EditTestSupport {

    private EditTestSupport() {
    }

    /** A w x h PNG of one colour in the folder, as a picture to edit. */
    static PicAttachment picture(File folder, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        android.graphics.BitmapFactory.decodeFile(file.getPath());
        PicAttachment pic = new PicAttachment();
        pic.setOriginPicUri(file.getPath());
        return pic;
    }

    static PicAttachment picture(File folder, String name, int w, int h) throws Exception {
        return picture(folder, name, w, h, Color.GRAY);
    }

    /** Runs the UI thread's queue until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The bitmap the current page shows, or null. */
    static Bitmap shown(FilterBaseActivity activity) {
        ItemEditPicView page = activity.pagerAdapter.getPrimaryItemView();
        if (page == null || !(page.getImageView().getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) {
            return null;
        }
        return ((android.graphics.drawable.BitmapDrawable) page.getImageView().getDrawable()).getBitmap();
    }
}
