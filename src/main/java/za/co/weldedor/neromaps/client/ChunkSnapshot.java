package za.co.weldedor.neromaps.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import za.co.weldedor.neromaps.scan.ColumnSource;
import za.co.weldedor.neromaps.scan.LevelChunkSource;

/**
 * One chunk copied on the client thread into plain arrays, so the scan thread can read it
 * while the level moves on. Cells hold a block key ({@link StateKeys}) and a
 * {@link ColumnSource} kind; biomes are kept per 4x4x4 cell, as the game stores them.
 */
public final class ChunkSnapshot implements ColumnSource {

    /** What the scan will look for, which bounds what is copied. */
    public enum Mode {
        SURFACE,
        ROOFED,
        CAVE
    }

    public final int chunkX;
    public final int chunkZ;

    private final int minY;
    private final int maxY;
    /** Per cell, {@code (y - minY) << 8 | z << 4 | x}: an index into {@link #palette}. */
    private final char[] cells;
    /** Block key {@code << 3} | kind, per distinct state met; entry 0 is air. */
    private int[] palette = new int[16];
    private int paletteSize;
    private final int air = StateKeys.key("minecraft:air");
    private final int[] surface = new int[256];
    private final boolean[] emptySections;
    /** Per 4x4x4 cell: an index into {@link #biomeIds}. */
    private final int[] biomes;
    private final List<String> biomeIds = new ArrayList<>();

    private ChunkSnapshot(int chunkX, int chunkZ, int minY, int maxY) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minY = minY;
        this.maxY = maxY;
        int height = maxY - minY;
        this.cells = new char[height << 8];
        this.palette[paletteSize++] = air << 3 | KIND_INVISIBLE;
        this.emptySections = new boolean[(height + 15) >> 4];
        this.biomes = new int[((height + 3) >> 2) << 4];
    }

    /**
     * Copies what {@code mode} needs of the chunk, section by section (all-air sections are
     * skipped): every cell, or in cave mode the cells from {@code slice} down. Each biome met is
     * resolved into the colour tables here, on the client thread.
     */
    public static ChunkSnapshot of(LevelChunk chunk, ClientLevel level, Mode mode, int slice) {
        int minY = level.getMinY();
        int maxY = minY + level.dimensionType().height();
        ChunkSnapshot s = new ChunkSnapshot(chunk.getPos().x, chunk.getPos().z, minY, maxY);
        int bx = s.chunkX << 4;
        int bz = s.chunkZ << 4;
        int top = mode == Mode.CAVE ? Math.max(minY, Math.min(maxY, slice + 1)) : maxY;
        Arrays.fill(s.surface, minY);
        Arrays.fill(s.emptySections, true);
        Map<BlockState, Integer> seen = new IdentityHashMap<>();
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = Math.min(sections.length, s.emptySections.length) - 1; i >= 0; i--) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            for (int ly = 15; ly >= 0; ly--) {
                int y = minY + (i << 4) + ly;
                if (y >= top) continue;
                int row = (y - minY) << 8;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, ly, z);
                        Integer index = seen.get(state);
                        if (index == null) {
                            index = s.add(cell(state, level, new BlockPos(bx + x, y, bz + z)));
                            seen.put(state, index);
                        }
                        s.cells[row | z << 4 | x] = (char) (int) index;
                        if ((s.palette[index] & 7) != KIND_INVISIBLE) {
                            s.emptySections[i] = false;
                            int column = z << 4 | x;
                            if (s.surface[column] == minY) s.surface[column] = y + 1;
                        }
                    }
                }
            }
        }
        Map<Holder<Biome>, Integer> biomeIndex = new IdentityHashMap<>();
        for (int qy = 0; qy < s.biomes.length >> 4; qy++) {
            for (int qz = 0; qz < 4; qz++) {
                for (int qx = 0; qx < 4; qx++) {
                    Holder<Biome> h = chunk.getNoiseBiome((bx >> 2) + qx, (minY >> 2) + qy, (bz >> 2) + qz);
                    Integer index = biomeIndex.get(h);
                    if (index == null) {
                        String id = h.unwrapKey().map(k -> k.identifier().toString()).orElse("minecraft:plains");
                        ColourTables.resolveBiome(h, id);
                        index = s.biomeIds.size();
                        s.biomeIds.add(id);
                        biomeIndex.put(h, index);
                    }
                    s.biomes[qy << 4 | qz << 2 | qx] = index;
                }
            }
        }
        return s;
    }

    /** Adds a cell value to the palette; a chunk has far fewer than 65536 states. */
    private int add(int cell) {
        if (paletteSize == palette.length) palette = Arrays.copyOf(palette, paletteSize * 2);
        palette[paletteSize] = cell;
        return paletteSize++;
    }

    private static int cell(BlockState state, ClientLevel level, BlockPos pos) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        int key = StateKeys.key(id == null ? "minecraft:air" : id.toString());
        return key << 3 | LevelChunkSource.kind(state, level, pos);
    }

    /** The biome id of an index that {@link #biome} returned. */
    public String biomeIdOf(int index) {
        return index >= 0 && index < biomeIds.size() ? biomeIds.get(index) : "minecraft:plains";
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    @Override
    public int surfaceY(int x, int z) {
        return surface[(z & 15) << 4 | (x & 15)];
    }

    @Override
    public boolean sectionEmpty(int sectionWorldY) {
        if (sectionWorldY < minY || sectionWorldY >= maxY) return true;
        return emptySections[(sectionWorldY - minY) >> 4];
    }

    @Override
    public int kind(int x, int y, int z) {
        return y < minY || y >= maxY ? KIND_INVISIBLE : palette[cells[index(x, y, z)]] & 7;
    }

    @Override
    public int block(int x, int y, int z) {
        return y < minY || y >= maxY ? airBlock() : palette[cells[index(x, y, z)]] >>> 3;
    }

    @Override
    public int biome(int x, int y, int z) {
        int qy = (Math.max(minY, Math.min(maxY - 1, y)) - minY) >> 2;
        return biomes[qy << 4 | ((z & 15) >> 2) << 2 | (x & 15) >> 2];
    }

    @Override
    public int airBlock() {
        return air;
    }

    private int index(int x, int y, int z) {
        return (y - minY) << 8 | (z & 15) << 4 | (x & 15);
    }

    /** Block ids as small ints, the same on every thread for the life of the game. */
    public static final class StateKeys {
        private static final Map<String, Integer> KEYS = new HashMap<>();
        private static final List<String> IDS = new ArrayList<>();

        private StateKeys() {}

        /** The key of a block id, assigned on first sight. */
        static synchronized int key(String id) {
            Integer k = KEYS.get(id);
            if (k == null) {
                k = IDS.size();
                IDS.add(id);
                KEYS.put(id, k);
            }
            return k;
        }

        /** The block id of a key, such as {@code minecraft:stone}. */
        public static synchronized String id(int key) {
            return key >= 0 && key < IDS.size() ? IDS.get(key) : "minecraft:air";
        }
    }
}
