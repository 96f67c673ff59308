/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.image;

import com.flir.thermalsdk.image.fusion.FusionMode;
import com.flir.thermalsdk.image.palettes.Palette;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * One frame: a small grid of temperatures that shifts with the frame number.
 */
public class ThermalImage {

    public static final int WIDTH = 80;
    public static final int HEIGHT = 60;
    /**
     * What the visual camera shows under VISUAL_ONLY: plain grey.
     */
    private static final int VISUAL_COLOR = 0xFF808080;
    private final double[] celsius = new double[WIDTH * HEIGHT];
    private final Fusion fusion = new Fusion();
    private Palette palette;

    public ThermalImage(final int frameNumber) {
        for (int i = 0; i < celsius.length; i++) {
            celsius[i] = 20 + 10 * Math.sin((i % WIDTH + frameNumber) / 8.0) + 0.1 * (i / WIDTH);
        }
    }

    public void setPalette(final Palette palette) {
        this.palette = palette;
    }

    public Fusion getFusion() {
        return fusion;
    }

    public JavaImageBuffer getImage() {
        int[] argb = render();
        byte[] bytes = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            bytes[4 * i] = (byte) (argb[i] >> 16);
            bytes[4 * i + 1] = (byte) (argb[i] >> 8);
            bytes[4 * i + 2] = (byte) argb[i];
            bytes[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        return new JavaImageBuffer(WIDTH, HEIGHT, bytes);
    }

    /**
     * Writes the picture that getImage gives as a JPEG file.
     */
    public void saveAs(final String path) throws IOException {
        // Writes only the rendered colours as an ordinary JPEG, unlike the SDK's saveAs, which
        // keeps the temperatures in the file.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, WIDTH, HEIGHT, render(), 0, WIDTH);
        if (!ImageIO.write(image, "jpg", new File(path))) {
            throw new IOException("No JPEG writer for " + path);
        }
    }

    private int[] render() {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double c : celsius) {
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        int[] argb = new int[celsius.length];
        for (int i = 0; i < argb.length; i++) {
            // VISUAL_ONLY gives plain grey here, where the SDK shows the visual camera's picture.
            argb[i] = fusion.mode == FusionMode.VISUAL_ONLY ? VISUAL_COLOR : palette.color((celsius[i] - min) / (max - min));
        }
        return argb;
    }

    public static class Fusion {

        private volatile FusionMode mode = FusionMode.MSX;

        public void setFusionMode(final FusionMode mode) {
            this.mode = mode;
        }
    }
}
