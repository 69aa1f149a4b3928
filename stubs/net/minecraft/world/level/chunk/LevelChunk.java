// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (host program; not served by any registry).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One 16-wide column of the level as plain data: sections of block states bottom to top (null
 * while all air), one biome per block column, the top non-air y per block column, and the block
 * entities by position.
 */
public class LevelChunk {

    private final Level level;
    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;
    private final Holder<Biome>[] biomes;
    private final int[] heights = new int[256];
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.minY = level.getMinY();
        this.sections = new LevelChunkSection[(level.getHeight() + 15) >> 4];
        this.biomes = new Holder[256];
        Arrays.fill(biomes, Biomes.holder(Biomes.defaultFor(level.dimension())));
        Arrays.fill(heights, minY - 1);
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** Sections bottom to top; an entry is null while that section is all air. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** Index into {@link #getSections()} of the section holding world y. */
    public int getSectionIndex(int y) {
        return (y - minY) >> 4;
    }

    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length || sections[i] == null) return Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX(), p.getY() - minY, p.getZ());
    }

    /**
     * Stores a state at a position of this chunk; returns the state it replaced, or null when the
     * state was already there (or y is out of range). A block entity is made for a new
     * {@link EntityBlock} and removed when its block goes.
     */
    @Nullable
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return null;
        LevelChunkSection section = sections[i];
        if (section == null) {
            if (state.isAir()) return null;
            section = sections[i] = new LevelChunkSection();
        }
        int x = p.getX() & 15;
        int z = p.getZ() & 15;
        BlockState old = section.setBlockState(x, p.getY() - minY, z, state);
        if (old == state) return null;
        updateHeight(x, p.getY(), z, state);

        Block oldBlock = old.getBlock();
        Block newBlock = state.getBlock();
        BlockPos at = p.immutable();
        if (oldBlock != newBlock && old.hasBlockEntity()) removeBlockEntity(at);
        if (newBlock instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(at);
            if (be == null || oldBlock != newBlock) {
                BlockEntity made = eb.newBlockEntity(at, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        }
        return old;
    }

    private void updateHeight(int x, int y, int z, BlockState state) {
        int col = z << 4 | x;
        if (!state.isAir()) {
            if (y > heights[col]) heights[col] = y;
        } else if (y == heights[col]) {
            int h = y - 1;
            while (h >= minY && getBlockState(new BlockPos(x, h, z)).isAir()) h--;
            heights[col] = h;
        }
    }

    /** The y of the highest non-air block in column (x, z) (world or local x/z); {@code getMinY() - 1} when none. */
    public int getHeight(int x, int z) {
        return heights[(z & 15) << 4 | (x & 15)];
    }

    /** The biome at quarter-block coordinates (one biome per block column in this stand-in). */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return biomes[((quartZ << 2) & 15) << 4 | ((quartX << 2) & 15)];
    }

    /** Host: sets the biome of block column (x, z) (world or local x/z). */
    public void setBiome(int x, int z, Holder<Biome> biome) {
        biomes[(z & 15) << 4 | (x & 15)] = biome;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos p) {
        return blockEntities.get(p);
    }

    /** The block entities of this chunk by position (read-only view). */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity previous = blockEntities.put(be.getBlockPos().immutable(), be);
        if (previous != null && previous != be) previous.setRemoved();
    }

    public void removeBlockEntity(BlockPos p) {
        BlockEntity be = blockEntities.remove(p);
        if (be != null) be.setRemoved();
    }
}
