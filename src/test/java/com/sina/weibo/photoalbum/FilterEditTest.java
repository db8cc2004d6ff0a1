/*
 * Tests the filter editor's crop round trip, the edited picture written by
 * PhotoFilterProcessor.saveEditedPic, and the auto-optimise LUT applied through FilterRenderer and
 * FilterPipeline. Every input is a grey picture, often a twoTone one whose halves are 60 and 180.
 * Expected outputs are therefore single grey levels, read by assertGrey from the red channel.
 */
package com.sina.weibo.photoalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.sina.filter.AutoOptLutUpdater;
import com.sina.res.R;
import com.sina.weibo.models.MediaAttachmentList;
import com.sina.weibo.models.PicAttachment;
import com.sina.weibo.models.PicAttachmentList;
import com.sina.weibo.photoalbum.filter.PhotoFilterProcessor;
import com.sina.weibo.photoalbum.render.FilterPipeline;
import com.sina.weibo.photoalbum.render.FilterRenderer;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterEditTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertGrey(int expected, int pixel) {
        // Only red is compared, within 4 levels, since every tested pixel is grey.
        assertEquals(expected, Color.red(pixel), 4);
    }

    @Test
    public void cropOpensTheCropScreenAndShowsItsResultOptimised() throws Exception {
        PicAttachment a = EditTestSupport.picture(tmp.getRoot(), "a", 40, 30);
        // Auto-optimise id 1 is on, which is why the shown crop reads 30 and 218 instead of the
        // raw 60 and 180.
        a.getImageStatus().setAutoOptId(1);
        PicFilterActivity activity = EditTestSupport.openFilter(0, a);

        activity.findViewById(R.id.btnShowCrop).performClick();
        // The crop button must start PicCropActivity for a result, carrying the picture's original
        // path.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PicCropActivity.class.getName(), started.getComponent().getClassName());
        MediaAttachmentList sent = (MediaAttachmentList) started.getSerializableExtra("media_request_data");
        assertEquals(a.getOriginPicUri(), MediaAttachmentList.pathOf(sent.getMediaAttachments().get(0)));

        // The fake crop result is a clone of a with a 20 x 10 crop file and a matrix string.
        // Receiving it must copy both onto a's own status.
        PicAttachment cropped = a.clone();
        cropped.getImageStatus().setCropPicPath(EditTestSupport.twoTone(tmp.getRoot(), 20, 10));
        cropped.getImageStatus().setMatrixString("2,0,0,0,2,0,0,0,1");
        PicAttachmentList back = new PicAttachmentList();
        back.add(cropped);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("return_media_data", MediaAttachmentList.createFromPicAttachmentList(back)));
        // Width 20 tells the cropped picture apart from the 40-wide original.
        EditTestSupport.await(() -> EditTestSupport.shownWidth(activity) == 20);
        Bitmap shown = EditTestSupport.shown(activity);
        assertGrey(30, shown.getPixel(2, 5));
        assertGrey(218, shown.getPixel(17, 5));
        assertEquals(cropped.getImageStatus().getCropPicPath(), a.getImageStatus().getCropPicPath());
        assertEquals("2,0,0,0,2,0,0,0,1", a.getImageStatus().getMatrixString());
        // Optimising the crop must also leave its output on disk.
        assertTrue(new File(a.getImageStatus().getAutoOptPicPath()).exists());
    }

    @Test
    public void saveEditedPicWritesTheCropTurnedAndOptimised() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PicAttachment pic = EditTestSupport.picture(tmp.getRoot(), "o", 40, 30);
        pic.getImageStatus().setCropPicPath(EditTestSupport.twoTone(tmp.getRoot(), 20, 10));
        // Turned 90 degrees, the 20 x 10 crop becomes 10 wide and 20 tall, with the dark half on
        // top. Optimised, as in the crop test, the levels become 30 and 218.
        pic.getImageStatus().setRotateAngle(90);
        pic.getImageStatus().setAutoOptId(1);
        assertTrue(PhotoFilterProcessor.saveEditedPic(context, pic));
        Bitmap written = BitmapFactory.decodeFile(pic.getImageStatus().getEditedPicPath());
        assertEquals(10, written.getWidth());
        assertEquals(20, written.getHeight());
        assertGrey(30, written.getPixel(5, 3));
        assertGrey(218, written.getPixel(5, 16));

        PicAttachment missing = new PicAttachment();
        missing.setOriginPicUri(new File(tmp.getRoot(), "gone.png").getPath());
        // A picture whose file is missing cannot be saved, so saveEditedPic returns false.
        assertFalse(PhotoFilterProcessor.saveEditedPic(context, missing));
    }

    @Test
    public void lutStretchesTheLevelsByItsStrength() throws Exception {
        Bitmap source = BitmapFactory.decodeFile(EditTestSupport.twoTone(tmp.getRoot(), 20, 10));
        AutoOptLutUpdater updater = new AutoOptLutUpdater();
        Bitmap lut = Bitmap.createBitmap(updater.getLutWidth(), updater.getLutHeight(), Bitmap.Config.ALPHA_8);
        // Before analyze has seen a picture, updateLut reports that it filled nothing.
        assertFalse(updater.updateLut(lut));
        updater.analyze(source);
        updater.setStrength(1f);
        assertTrue(updater.updateLut(lut));
        FilterRenderer renderer = new FilterRenderer(RuntimeEnvironment.getApplication(), source, R.string.filter_vs, 0);
        renderer.setLutBitmap(lut);
        Bitmap target = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // With the flag false, render must return false.
        assertFalse(new FilterPipeline(renderer, new AtomicBoolean(false), 20, 10).render(target));
        assertGrey(0, target.getPixel(2, 5));
        // With the flag true and strength 1, the levels stretch fully: 60 goes to 0 and 180 to
        // 255.
        assertTrue(new FilterPipeline(renderer, new AtomicBoolean(true), 20, 10).render(target));
        assertGrey(0, target.getPixel(2, 5));
        assertGrey(255, target.getPixel(17, 5));

        // At strength 0 the LUT leaves both levels unchanged.
        updater.setStrength(0f);
        updater.updateLut(lut);
        new FilterPipeline(renderer, new AtomicBoolean(true), 20, 10).render(target);
        assertGrey(60, target.getPixel(2, 5));
        assertGrey(180, target.getPixel(17, 5));
    }
}
