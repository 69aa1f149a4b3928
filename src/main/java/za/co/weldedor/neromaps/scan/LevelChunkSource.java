/*
 * Reads one loaded chunk for the column scanner. Chunk-local x and z are mapped to world
 * positions, block states are sorted into cell kinds, and blocks and biomes get small numbers in
 * the order first met. After the scan, blockId and biomeId turn those numbers back into registry
 * names. The numbering lives in this instance, so numbers from one instance mean nothing in
 * another.
 */
package za.co.weldedor.neromaps.scan;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * A loaded chunk of a level read in place, on the thread that owns the level: the server's
 * capture scans through it. Block and biome ids are numbered per chunk; {@link #blockId} and
 * {@link #biomeId} name them. {@link #kind(BlockState, BlockGetter, BlockPos)} is the cell rule
 * the client's {@code ChunkSnapshot} applies too.
 */
public final class LevelChunkSource implements ColumnSource {

    private final Level level;
    private final LevelChunk chunk;
    private final int x0;
    private final int z0;
    private final int minY;
    private final int maxY;
    private final List<String> blocks = new ArrayList<>();
    /**
     * Identity maps: each Block object and each biome Holder object keys its own number.
     */
    private final Map<Block, Integer> blockIndex = new IdentityHashMap<>();
    private final List<String> biomes = new ArrayList<>();
    private final Map<Holder<Biome>, Integer> biomeIndex = new IdentityHashMap<>();

    public LevelChunkSource(Level level, LevelChunk chunk) {
        this.level = level;
        this.chunk = chunk;
        // Chunk coordinate times 16; chunk x 3 gives x0 48.
        this.x0 = chunk.getPos().x << 4;
        this.z0 = chunk.getPos().z << 4;
        this.minY = level.getMinY();
        // maxY is exclusive: minY -64 with height 384 gives 320, one above the top block 319.
        this.maxY = minY + level.dimensionType().height();
        // Air is seeded as number 0, which airBlock returns without a lookup.
        blockIndex.put(Blocks.AIR, 0);
        blocks.add("minecraft:air");
    }

    /** The cell class the map gives a state: its fluid, waterlogged, invisible (no map colour) or solid. */
    public static int kind(BlockState state, BlockGetter level, BlockPos pos) {
        FluidState fluid = state.getFluidState();
        boolean water = fluid.getType().isSame(Fluids.WATER);
        // No fluid: a state with no map colour is invisible, anything else is solid.
        if (fluid.isEmpty()) return state.getMapColor(level, pos) == MapColor.NONE ? KIND_INVISIBLE : KIND_SOLID;
        // Fluid inside a non-liquid block: water makes it waterlogged, and any other fluid leaves
        // it solid.
        if (!(state.getBlock() instanceof LiquidBlock)) return water ? KIND_WATERLOGGED : KIND_SOLID;
        return water ? KIND_WATER : fluid.getType().isSame(Fluids.LAVA) ? KIND_LAVA : KIND_FLUID_OTHER;
    }

    public String blockId(int id) {
        return blocks.get(id);
    }

    public String biomeId(int id) {
        return biomes.get(id);
    }

    @Override
    public int minY() {
        return minY;
    }

    @Override
    public int maxY() {
        return maxY;
    }

    /** The top of the level: the scan leaps down through empty sections. */
    @Override
    public int surfaceY(int x, int z) {
        return maxY;
    }

    @Override
    public boolean sectionEmpty(int sectionWorldY) {
        // Heights outside the level count as empty, so the scan passes over them.
        if (sectionWorldY < minY || sectionWorldY >= maxY) return true;
        LevelChunkSection s = chunk.getSections()[chunk.getSectionIndex(sectionWorldY)];
        // A missing section counts as empty, just like an all-air one.
        return s == null || s.hasOnlyAir();
    }

    @Override
    public int kind(int x, int y, int z) {
        BlockPos pos = pos(x, y, z);
        return kind(chunk.getBlockState(pos), level, pos);
    }

    @Override
    public int block(int x, int y, int z) {
        Block b = chunk.getBlockState(pos(x, y, z)).getBlock();
        return blockIndex.computeIfAbsent(b, k -> {
            Identifier id = BuiltInRegistries.BLOCK.getKey(k);
            // A block without a registry key is named air but still gets its own new number.
            blocks.add(id == null ? "minecraft:air" : id.toString());
            return blocks.size() - 1;
        });
    }

    @Override
    public int biome(int x, int y, int z) {
        return biomeIndex.computeIfAbsent(level.getBiome(pos(x, y, z)), h -> {
            // A biome without a resource key is named plains.
            biomes.add(h.unwrapKey().map(k -> k.identifier().toString()).orElse("minecraft:plains"));
            return biomes.size() - 1;
        });
    }

    @Override
    public int airBlock() {
        return 0;
    }

    private BlockPos pos(int x, int y, int z) {
        // x & 15 keeps the low four bits, so x 17 becomes local 1 and x -1 becomes 15; with x0 48,
        // x 17 reads world x 49.
        return new BlockPos(x0 + (x & 15), y, z0 + (z & 15));
    }
}
