package za.co.weldedor.neromaps.colour;

import za.co.weldedor.neromaps.settings.MinimapSettings;

/**
 * The map's colour palette. Constants are packed ARGB ints, so they work for
 * GUI fills and rgb tints alike.
 */
public final class MapPalette {

    private MapPalette() {
    }

    // interface colours
    public static final int G_DARK = 0xff1a1d22, GRAPHITE = 0xff2c3137, TRIM = 0xff5b6670,
            STEEL = 0xff7a8492;
    public static final int G_LIGHT = 0xff8e98a4, GLASS = 0xff0b1119, PANEL = 0xff141c26,
            PANEL_EDGE = 0xff2a3a4d;
    public static final int TEXT = 0xffe8ecf4, TEXT_SECONDARY = 0xff97a6bc;
    public static final int MAP_ACCENT = 0xff7c8cff, MAP_ACCENT_BRIGHT = 0xffb2beff,
            MAP_ACCENT_DIM = 0xff3a4270;
    public static final int VOID = 0xff070b12, VOID_STAR = 0xff1e2a3a, VOID_EDGE = 0xff2a3350;
    /** Marker swatch colours. */
    public static final int M_ORANGE = 0xffe69f00, M_SKY = 0xff56b4e9, M_GREEN = 0xff009e73, M_YELLOW = 0xfff0e442,
            M_VERMILLION = 0xffd55e00, M_PURPLE = 0xffcc79a7, M_WHITE = 0xfff2f5f8;

    public static final int NIGHT = 0xff6f7fc8;  // night blue-tint target
    public static final float NIGHT_MAX = 0.45f; // strongest night tint blend

    public static final int LAVA = 0xffe8651a;
    public static final int HC_LAVA = 0xffff7a00;
    public static final int HC_WATER = 0xff0b2a7a;
    public static final int HEIGHT_WATER = 0xff2c5fa8;
    public static final int[] HC_BANDS = {
            0xff3a3a3a, 0xff6b6b6b, 0xff9c9c9c, 0xffd0d0d0 };

    /**
     * Height ramp: {rel, argb} stops, rel = height relative to sea level.
     */
    public static final int[] HEIGHT_STOPS = {
            -95, 0xff101a33, -63, 0xff1b3a5c, 0, 0xff1f6f78, 24, 0xff3f9e78,
            64, 0xff9cc76b, 112, 0xffe3d77a, 176, 0xfff1ebcb, 256, 0xffffffff };

    /** Default marker swatches. */
    public static final int[] MARKERS = {
            M_ORANGE, M_SKY, M_GREEN, M_YELLOW, M_VERMILLION, M_PURPLE, M_WHITE };

    /** Paul Tol 'bright' counterparts, slot for slot. */
    public static final int[] MARKERS_TOL = {
            0xffee6677, 0xff66ccee, 0xff228833, 0xffccbb44, 0xffaa3377, 0xff4477aa, 0xffbbbbbb };

    /**
     * Recolours a marker ARGB for the chosen palette, keeping its alpha.
     * TOL_BRIGHT remaps the known swatch colours to {@link #MARKERS_TOL}; other
     * palettes and unknown colours pass through untouched.
     */
    public static int marker(int argb, MinimapSettings.MarkerPalette palette) {
        if (palette != MinimapSettings.MarkerPalette.TOL_BRIGHT)
            return argb;
        int rgb = argb & 0xffffff;
        for (int i = 0; i < MARKERS.length; i++) {
            if ((MARKERS[i] & 0xffffff) == rgb)
                return (argb & 0xff000000) | (MARKERS_TOL[i] & 0xffffff);
        }
        // blue 0x0072b2 shares the sky slot
        if (rgb == 0x0072b2)
            return (argb & 0xff000000) | (MARKERS_TOL[1] & 0xffffff);
        return argb;
    }
}
