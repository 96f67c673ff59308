/* Stand-in for the FLIR thermal SDK and its USB camera, which cannot be had here (see README). */
package com.flir.thermalsdk.image.palettes;

/**
 * Colours temperatures from cold to hot along a straight line between two ARGB colours.
 */
public class Palette {

    private final int cold;
    private final int hot;

    public Palette(final int cold, final int hot) {
        this.cold = cold;
        this.hot = hot;
    }

    /**
     * @param t 0 for the coldest point of the frame, 1 for the hottest
     */
    public int color(final double t) {
        int argb = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (cold >>> shift) & 0xFF;
            int to = (hot >>> shift) & 0xFF;
            argb |= ((int) Math.round(from + (to - from) * t)) << shift;
        }
        return argb;
    }
}
