package za.co.weldedor.neromaps.colour;

/** How map columns are coloured. */
public enum MapStyle {
    /** Block colours with slope shading. */
    DAY_NIGHT,
    /** Flat biome colours with softened shading and darker biome borders. */
    BIOME,
    /** Height ramp with 4-block bands and contours. */
    HEIGHT,
    /** Block colours without slope shading. */
    FLAT,
    /**
     * Maximum legibility: grey height bands, no shading, black fog and a white
     * 1px line where mapped area meets unmapped.
     */
    HIGH_CONTRAST;

    /** Case-insensitive parse; fallback when nothing matches. */
    public static MapStyle parse(String s, MapStyle fallback) {
        for (MapStyle v : values()) {
            if (v.name().equalsIgnoreCase(s))
                return v;
        }
        return fallback;
    }
}
