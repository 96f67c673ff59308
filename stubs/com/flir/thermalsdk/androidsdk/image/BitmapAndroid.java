/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.androidsdk.image;

import android.graphics.Bitmap;

import com.flir.thermalsdk.image.JavaImageBuffer;

import java.nio.ByteBuffer;

public final class BitmapAndroid {

    private final Bitmap bitmap;

    private BitmapAndroid(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapAndroid createBitmap(final JavaImageBuffer buffer) {
        Bitmap bitmap = Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer.pixelBuffer));
        return new BitmapAndroid(bitmap);
    }

    public Bitmap getBitMap() {
        return bitmap;
    }
}
