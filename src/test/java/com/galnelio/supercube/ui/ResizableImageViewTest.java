/*
 * Checks that ResizableImageView derives its measured height from the exact width it is given and
 * the aspect ratio of its drawable, here a 200 by 100 bitmap.
 */
package com.galnelio.supercube.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizableImageViewTest {
    @Test
    public void takesTheWidthAndTheHeightFromTheAspectRatio() {
        ResizableImageView view = new ResizableImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(301, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals(301, view.getMeasuredWidth());
        // 301 × 100 / 200 is 150.5, expected as 151; the height spec allows at most 50, yet the
        // aspect ratio wins over that cap.
        assertEquals(151, view.getMeasuredHeight());
    }
}
