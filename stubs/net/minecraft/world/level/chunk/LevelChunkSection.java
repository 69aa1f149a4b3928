// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection (host program; not served by any registry).
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 cube of block states (plain array, index {@code y << 8 | z << 4 | x}, local coordinates). */
public class LevelChunkSection {

    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
    }

    /** Stores a state; returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        BlockState old = states[i];
        states[i] = state;
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }
}
