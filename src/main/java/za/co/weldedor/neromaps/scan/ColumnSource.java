package za.co.weldedor.neromaps.scan;

/**
 * One chunk's worth of read-only world queries, in section terms so the
 * scanning algorithms can skip empty sections. Coordinates are chunk-local
 * for x/z.
 *
 * <p>Cells are classified into the {@code KIND_} constants: invisible,
 * solid, water, lava, other fluid, waterlogged. Block/biome ids are
 * registry ids widened to int.
 */
public interface ColumnSource {

    /** World Y of the lowest addressable cell. */
    int minY();

    /** World Y of the highest addressable cell (exclusive). */
    int maxY();

    /**
     * World Y just above the topmost non-empty cell in column (x,z) — the
     * heightmap value.
     */
    int surfaceY(int x, int z);

    /** True when every cell in the section containing world Y is invisible. */
    boolean sectionEmpty(int sectionWorldY);

    int KIND_INVISIBLE = 0;
    int KIND_SOLID = 1;
    int KIND_WATER = 2;
    int KIND_LAVA = 3;
    int KIND_FLUID_OTHER = 4;
    /** Block carrying a water waterlog property. */
    int KIND_WATERLOGGED = 5;

    /** Cell class (one of the {@code KIND_} constants) at (x,y,z). */
    int kind(int x, int y, int z);

    /** Block-registry id at (x,y,z). */
    int block(int x, int y, int z);

    /** Biome-registry id at (x,y,z). */
    int biome(int x, int y, int z);

    /** Air block id. */
    int airBlock();
}
