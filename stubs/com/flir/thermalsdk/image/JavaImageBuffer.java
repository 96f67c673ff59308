/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.image;

public class JavaImageBuffer {

    public final int width;
    public final int height;
    /**
     * Four bytes a pixel, R, G, B, A, row by row: the layout that Bitmap.copyPixelsFromBuffer
     * reads for ARGB_8888 on a device.
     */
    public final byte[] pixelBuffer;

    public JavaImageBuffer(final int width, final int height, final byte[] pixelBuffer) {
        this.width = width;
        this.height = height;
        this.pixelBuffer = pixelBuffer;
    }
}
