/*
 * Makes a square JPEG from a bitmap: the square's side is the shorter edge, so an 800x600 input
 * becomes a 600x600 image. The pixels are drawn into a new RGB_565 bitmap, which is compressed at
 * quality 100, and the bytes are returned.
 */
package com.draneren.qkds.huawei.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {

    // Crops the bitmap to a square taken from its top-left corner and encodes it as JPEG.
    public static byte[] toSquareJpeg(Bitmap bitmap, boolean recycle) {
        int width, height;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            width = bitmap.getWidth();
            height = bitmap.getWidth();
        } else {
            width = bitmap.getHeight();
            height = bitmap.getHeight();
        }
        // RGB_565 has no alpha channel, so any transparent pixels are not kept in the output.
        Bitmap bitmapCopy = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmapCopy);
        while (true) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, width, height),
                    new Rect(0, 0, width, height), null);
            // When recycle is true the caller's bitmap is released right after the draw, so the
            // caller must not use it again.
            if (recycle) {
                bitmap.recycle();
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapCopy.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // The copy is released once compressed, because only the encoded bytes are returned.
            bitmapCopy.recycle();

            byte[] bytes = baos.toByteArray();
            try {
                baos.close();
                return bytes;
            } catch (Exception e) {
                width = bitmap.getHeight();
                height = bitmap.getHeight();
            }
        }
    }
}
