/*
 * Tests ImagePreviewActivity opened as the photo picker opens it, over a three-picture album held
 * by the PhotoAlbumManager singleton. It covers confirming, which selects and saves the shown
 * picture, and toggling selection against the "photo_select_number" limit. It also covers
 * cancelling, which must undo edits made to selected pictures. The result's
 * "album_return_data_state" tells the two exits apart: 1 after confirm, 0 after cancel.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.sina.res.R;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.photoalbuminterface.PhotoAlbumManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sizes 40 x 30, 20 x 50 and 30 x 30 give each page a distinct shown width to wait on.
     */
    private final PicAttachmentList album = new PicAttachmentList();

    @Before
    public void putAlbum() throws Exception {
        album.add(EditTestSupport.picture(tmp.getRoot(), "a", 40, 30));
        album.add(EditTestSupport.picture(tmp.getRoot(), "b", 20, 50));
        album.add(EditTestSupport.picture(tmp.getRoot(), "c", 30, 30));
        PhotoAlbumManager.getInstance().setAlbumPicAttachmentList(album);
        // The manager is a singleton that outlives a test, so the album is set again and the
        // selection cleared before each one.
        PhotoAlbumManager.getInstance().clearSelected();
    }

    /** As the photo picker opens it. */
    private ImagePreviewActivity open(boolean onlySelected, int index, int max) {
        Intent intent = new Intent();
        intent.putExtra("is_preview_selected_pic", onlySelected);
        intent.putExtra("edit_index", index);
        intent.putExtra("photo_select_number", max);
        intent.putExtra("edit_right_button_text", "Next");
        intent.putExtra("edit_is_show_edit_bar", true);
        intent.putExtra("is_launch_filter_panel", true);
        return Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void previewShowsPictureAndConfirmSelectsAndSavesIt() throws Exception {
        // Picture b is 20 x 50 turned 90 degrees, so the page shows it 50 wide and the saved file
        // must be 50 x 20.
        album.getPicAttachments().get(1).getImageStatus().setRotateAngle(90);
        ImagePreviewActivity activity = open(false, 1, 9);
        EditTestSupport.await(() -> EditTestSupport.shownWidth(activity) == 50);
        assertEquals(1, activity.filterPager.getCurrentItem());
        assertEquals("Next", activity.rightButton.getText().toString());

        activity.rightButton.performClick();
        EditTestSupport.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // State 1 marks a confirm. The cancel test expects 0.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("album_return_data_state", -1));
        PicAttachment saved = PhotoAlbumManager.getInstance().getSelectedMediaList().getPicAttachmentList()
                .getPicAttachments().get(0);
        assertEquals(album.getPicAttachments().get(1).getOriginPicUri(), saved.getOriginPicUri());
        Bitmap written = BitmapFactory.decodeFile(saved.getImageStatus().getEditedPicPath());
        assertEquals(50, written.getWidth());
        assertEquals(20, written.getHeight());
    }

    @Test
    public void indexTogglesSelectionUpToTheLimit() throws Exception {
        // A limit of 2 shows the index toggle. A limit of 1 hides it, as the last assert checks.
        ImagePreviewActivity activity = open(false, 0, 2);
        View index = activity.findViewById(R.id.preview_index_root);
        assertEquals(View.VISIBLE, index.getVisibility());
        index.performClick();
        activity.filterPager.setCurrentItem(1);
        index.performClick();
        // The right button shows the chosen text with the selected count in brackets.
        assertEquals("Next(2)", activity.rightButton.getText().toString());

        activity.filterPager.setCurrentItem(2);
        // A third selection is refused with a toast, and the count stays at 2.
        index.performClick();
        assertEquals("You can select up to 2 items", ShadowToast.getTextOfLatestToast());
        assertEquals(2, PhotoAlbumManager.getInstance().getSelectedMediaList().size());

        activity.filterPager.setCurrentItem(0);
        // Deselecting the first picture leaves only b selected and the button at "Next(1)".
        index.performClick();
        assertEquals("Next(1)", activity.rightButton.getText().toString());
        assertEquals(album.getPicAttachments().get(1),
                PhotoAlbumManager.getInstance().getSelectedMediaList().getMediaAttachments().get(0));
        assertEquals(View.GONE, open(false, 0, 1).findViewById(R.id.preview_index_root).getVisibility());
    }

    @Test
    public void cancelPutsBackTheEditsOfTheSelection() throws Exception {
        PicAttachment c = album.getPicAttachments().get(2);
        PhotoAlbumManager.getInstance().addAttachment(c);
        ImagePreviewActivity activity = open(true, 0, 9);
        // In selected-only mode, the pager holds only the one selected picture.
        assertEquals(1, activity.pagerAdapter.getCount());
        EditTestSupport.await(() -> EditTestSupport.shownWidth(activity) == 30);

        activity.findViewById(R.id.btnRotate).performClick();
        // Each rotate click turns the selected picture 90 degrees on its status, giving 180.
        activity.findViewById(R.id.btnRotate).performClick();
        assertEquals(180, c.getImageStatus().getRotateAngle());
        // Cancel still finishes with RESULT_OK, but with state 0. The rotation must be put back to
        // 0, and the picture must no longer count as edited.
        activity.leftButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("album_return_data_state", -1));
        assertEquals(0, c.getImageStatus().getRotateAngle());
        assertFalse(c.isEdited());
    }
}
