package za.co.weldedor.neromaps.colour;

/** The rasteriser settings the chunk fill reads. */
public final class RasterOptions {
    public MapStyle style = MapStyle.DAY_NIGHT;
    public boolean chunkLines;
    public boolean gridLines;
    /** Sea level; height bands are measured relative to it. */
    public int seaLevel = 63;
    /** Bumped on any change. */
    public int version;

    public void set(MapStyle style, boolean chunkLines, boolean gridLines, int seaLevel) {
        if (style != this.style || chunkLines != this.chunkLines
                || gridLines != this.gridLines || seaLevel != this.seaLevel) {
            this.style = style;
            this.chunkLines = chunkLines;
            this.gridLines = gridLines;
            this.seaLevel = seaLevel;
            this.version++;
        }
    }
}
