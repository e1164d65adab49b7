package com.draneren.qkds.huawei.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCompressorTest {
    @Test
    public void jpegHoldsTheTopLeftSquare() {
        Bitmap wide = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                wide.setPixel(x, y, Color.RED);
            }
        }
        byte[] jpeg = BitmapCompressor.toSquareJpeg(wide, true);

        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, square.getWidth());
        assertEquals(40, square.getHeight());
        int corner = square.getPixel(39, 20);
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.blue(corner) < 60);
        assertTrue(wide.isRecycled());
    }
}
