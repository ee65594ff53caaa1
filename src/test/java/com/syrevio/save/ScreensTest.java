/*
 * Checks two screens under Robolectric: the gallery is built over real files written into the
 * image and video folders, then its child views and the Intent fired by a click are inspected, and
 * the about screen's text views are read in layout order. The gallery test writes its files before
 * building the activity, because the activity lists the folders while it is being set up.
 */
package com.syrevio.save;

import static com.syrevio.save.MainActivityTest.lastStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes JPEG compression and decoding real, so the decoded drawable keeps the
 * bitmap's 40 pixel width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Test
    public void galleryShowsSavedPhotosAndVideosAndOpensThem() throws Exception {
        SavePostTest.forgetProviderRoots();
        File images = SavePostTest.folder(AllStaticData.ImageDirectory), videos = SavePostTest.folder(AllStaticData.VideoDirectory);
        images.mkdirs();
        videos.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(images, "IMG_1.jpg"))) {
            // The 40 by 30 size is what makes the width check below meaningful, since 40 can only
            // come from decoding this file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The video is 1000 zero bytes, because the gallery only shows its file name as text and
        // never decodes it.
        Files.write(new File(videos, "Video_1.mp4").toPath(), new byte[1000]);
        GallaryActivity gallery = Robolectric.buildActivity(GallaryActivity.class).setup().get();
        // Two children means one per file, with the photo first as an ImageView and the video
        // second as a TextView.
        assertEquals(2, gallery.lout_gallery.getChildCount());
        assertEquals(40, ((ImageView) gallery.lout_gallery.getChildAt(0)).getDrawable().getIntrinsicWidth());
        TextView video = (TextView) gallery.lout_gallery.getChildAt(1);
        assertEquals("Video_1.mp4", video.getText().toString());
        // Clicking the video row must start a view Intent, which lastStarted returns for
        // inspection.
        video.performClick();
        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The data is a provider URI for the video, not a plain file path.
        assertEquals(SavePostTest.providerUri(AllStaticData.VideoDirectory, "Video_1.mp4"), view.getData().toString());
    }

    @Test
    public void aboutShowsNameVersionAndEmail() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // Reading the version view's parent gives the whole column of texts in layout order.
        LinearLayout screen = (LinearLayout) about.findViewById(R.id.txt_version).getParent();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < screen.getChildCount(); i++)
            if (screen.getChildAt(i) instanceof TextView)
                text.append(((TextView) screen.getChildAt(i)).getText()).append('|');
        // Each TextView's text is followed by a bar, so a missing, extra or reordered line changes
        // the string.
        assertEquals("Post Saver|1.0|developer@syrevio.com|", text.toString());
    }
}
