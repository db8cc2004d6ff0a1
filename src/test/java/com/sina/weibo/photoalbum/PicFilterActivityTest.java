/*
 * Tests PicFilterActivity: rotating through the first filter tab, saving edited pictures, opening
 * an auto-optimised picture, deleting pages and cancelling. EditTestSupport writes the pictures
 * into a temporary folder and opens the screen on a given index. Work that finishes asynchronously
 * is awaited with EditTestSupport.await. Native graphics mode gives bitmaps real pixels, so widths
 * and pixel colours can be checked.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicFilterActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the page counter, which shows the current page over the total.
     */
    private static String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txt_count)).getText().toString();
    }

    @Test
    public void rotatesWithTheTabAndSavesTheEditedPictures() throws Exception {
        PicAttachment a = EditTestSupport.picture(tmp.getRoot(), "a", 40, 30);
        PicAttachment b = EditTestSupport.picture(tmp.getRoot(), "b", 20, 50);
        // The send-original setting lives in the shared manager and is set back to false at the
        // end of the test.
        PhotoAlbumManager.getInstance().setSendOriginal(true);
        PicFilterActivity activity = EditTestSupport.openFilter(0, a, b);
        assertEquals("1/2", count(activity));

        // Each click on the first tab rotates by 90 degrees: after one click the 40 by 30 picture
        // shows 30 wide, and after three the angle is 270.
        activity.filterTabView.getChildAt(0).performClick();
        assertEquals(30, EditTestSupport.shown(activity).getWidth());
        activity.filterTabView.getChildAt(0).performClick();
        activity.filterTabView.getChildAt(0).performClick();
        assertEquals(270, a.getImageStatus().getRotateAngle());

        // Saving completes asynchronously, so the test waits for finishing before it reads the
        // result.
        activity.rightButton.performClick();
        EditTestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MediaAttachmentList result = (MediaAttachmentList) shadowOf(activity).getResultIntent()
                .getSerializableExtra("return_media_data");
        PicAttachment savedA = result.getPicAttachmentList().getPicAttachments().get(0);
        // For a, both the saved file and the recorded size swap width and height, while b,
        // untouched, keeps 20x50.
        assertEquals(30, BitmapFactory.decodeFile(savedA.getImageStatus().getEditedPicPath()).getWidth());
        assertEquals("30x40", dims(savedA));
        assertEquals("20x50", dims(result.getPicAttachmentList().getPicAttachments().get(1)));
        PhotoAlbumManager.getInstance().setSendOriginal(false);
    }

    private static String dims(PicAttachment pic) throws Exception {
        // width and height are private, so they are read by reflection.
        java.lang.reflect.Field w = PicAttachment.class.getDeclaredField("width");
        java.lang.reflect.Field h = PicAttachment.class.getDeclaredField("height");
        w.setAccessible(true);
        h.setAccessible(true);
        return w.get(pic) + "x" + h.get(pic);
    }

    @Test
    public void anAutoOptimisedPictureOpensOptimised() throws Exception {
        PicAttachment a = new PicAttachment();
        a.setOriginPicUri(EditTestSupport.twoTone(tmp.getRoot(), 20, 10));
        a.getImageStatus().setAutoOptId(1);
        PicFilterActivity activity = EditTestSupport.openFilter(0, a);
        // Waits until the shown bitmap's red value at pixel (2, 5) drops below 45, then expects
        // the optimised file on disk.
        EditTestSupport.await(() -> EditTestSupport.shown(activity) != null
                && Color.red(EditTestSupport.shown(activity).getPixel(2, 5)) < 45);
        assertTrue(new File(a.getImageStatus().getAutoOptPicPath()).isFile());
    }

    @Test
    public void deletingStepsBackFromTheLastPageAndTheLastPictureEndsTheScreen() throws Exception {
        PicAttachment a = EditTestSupport.picture(tmp.getRoot(), "a", 40, 30);
        PicAttachment b = EditTestSupport.picture(tmp.getRoot(), "b", 20, 50);
        PicAttachment c = EditTestSupport.picture(tmp.getRoot(), "c", 30, 30);
        // opened on b, so every page is built while b is current
        PicFilterActivity activity = EditTestSupport.openFilter(1, a, b, c);
        // Deleting the first page leaves b on screen, 20 wide, and the counter at 1/2.
        activity.filterPager.setCurrentItem(0);
        activity.findViewById(R.id.lyDelete).performClick();
        assertEquals("1/2", count(activity));
        EditTestSupport.await(() -> EditTestSupport.shownWidth(activity) == 20);

        activity.filterPager.setCurrentItem(1);
        // Deleting the last page steps back, so editIndex becomes 0 and b is the one left.
        activity.findViewById(R.id.lyDelete).performClick();
        assertEquals(0, activity.editIndex);
        assertEquals("1/1", count(activity));
        assertEquals(1, activity.mediaAttachmentList.size());
        EditTestSupport.await(() -> EditTestSupport.shownWidth(activity) == 20);

        // Deleting the only picture finishes with result 36868 and an empty list.
        activity.findViewById(R.id.lyDelete).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(36868, shadowOf(activity).getResultCode());
        assertEquals(0, ((MediaAttachmentList) shadowOf(activity).getResultIntent()
                .getSerializableExtra("return_media_data")).size());
    }

    @Test
    public void cancelRestoresFromTheBackups() throws Exception {
        PicAttachment a = EditTestSupport.picture(tmp.getRoot(), "a", 40, 30);
        // a picture with an empty origin path has a page too
        PicAttachment empty = new PicAttachment();
        empty.setOriginPicUri("");
        PicFilterActivity activity = EditTestSupport.openFilter(0, a, empty);
        assertEquals("1/2", count(activity));
        // Rotating marks a as edited; cancelling returns RESULT_CANCELED and restores angle 0 and
        // the unedited state.
        activity.findViewById(R.id.btnRotate).performClick();
        assertTrue(a.isEdited());

        activity.leftButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, a.getImageStatus().getRotateAngle());
        assertFalse(a.isEdited());
    }
}
