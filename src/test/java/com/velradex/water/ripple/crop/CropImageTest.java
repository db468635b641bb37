/*
 * Checks CropImage on two pictures from PhotoTest.picture. A 100x100 one, cropped at 3:5, has its
 * frame centred, clamped when dragged and saved over the source file. A 30x50 one is cancelled: it
 * returns RESULT_CANCELED, finishes, and leaves the file's length unchanged.
 */
package com.velradex.water.ripple.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velradex.water.ripple.PhotoTest;
import com.velradex.water.ripple.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    @Test
    public void cropFrameKeepsItsShapeOnThePicture() throws Exception {
        File file = PhotoTest.picture("crop.png", 100, 100);
        Intent intent = new Intent().putExtra("image-path", file.getPath()).putExtra("aspectX", 3)
                .putExtra("aspectY", 5);
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        CropImage.CropView view = (CropImage.CropView) cropImage.findViewById(R.id.crop_view);
        // 3:5 on 100x100 gives height 100 and width 100 * 3 / 5 = 60, centred at left = (100 - 60)
        // / 2 = 20.
        assertEquals(20, view.frame.left);
        assertEquals(60, view.frame.width());
        assertEquals(100, view.frame.height());
        // A drag far right and up is clamped: left stops at 100 - 60 = 40 and top at 0.
        view.moveFrame(500, -3);
        assertEquals(40, view.frame.left);
        assertEquals(0, view.frame.top);

        // onSave overwrites the source path, so decoding it gives the 60-px crop. The colour
        // checks depend on how PhotoTest.picture paints.
        cropImage.onSave(null);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(60, saved.getWidth());
        assertTrue(Color.blue(saved.getPixel(55, 50)) > 200 && Color.red(saved.getPixel(40, 50)) > 200);

        File untouched = PhotoTest.picture("cancel.png", 30, 50);
        long before = untouched.length();
        CropImage cancelled = Robolectric.buildActivity(CropImage.class,
                new Intent().putExtra("image-path", untouched.getPath())).setup().get();
        cancelled.onCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
        assertEquals(before, untouched.length());
    }
}
