/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.image.palettes;

import java.util.List;

public final class PaletteManager {

    public static List<Palette> getDefaultPalettes() {
        return List.of(new Palette(0xFF200060, 0xFFFFE000), new Palette(0xFF000000, 0xFFFFFFFF));
    }
}
