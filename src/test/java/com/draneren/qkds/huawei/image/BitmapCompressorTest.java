/*
 * Checks that toSquareJpeg, called with true, recycles the input and returns JPEG bytes of a
 * square whose side is the shorter one: 60 x 40 gives 40 x 40, and 30 x 50 gives 30 x 30.
 */
package com.draneren.qkds.huawei.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapCompressorTest {
    private static Bitmap squareOf(Bitmap bitmap) {
        byte[] jpeg = BitmapCompressor.toSquareJpeg(bitmap, true);
        // The first two bytes are the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(bitmap.isRecycled());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void jpegHoldsTheSquareOfTheShorterSide() {
        Bitmap wide = squareOf(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        assertEquals(40, wide.getWidth());
        assertEquals(40, wide.getHeight());

        Bitmap tall = squareOf(Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888));
        assertEquals(30, tall.getWidth());
        assertEquals(30, tall.getHeight());
    }
}
