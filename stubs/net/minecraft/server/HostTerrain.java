// Host class of the Minecraft stand-in (no counterpart in the game): the little fixed terrain of the
// stand-in server's three levels, written block by block through Level#setBlock.
package net.minecraft.server;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Overworld: 96 x 96 blocks around the origin (chunks -3..2), rolling grass land near y 67, a snowy hill
 * to the north-east, a lake below sea level (63) with sandy shores to the south-west, desert from x 28 on,
 * and a few oak trees. Nether: 32 x 32 blocks of netherrack floor and ceiling between bedrock. End: a
 * small end-stone island. Each level's spawn is set on its surface at x 0, z 0.
 */
public final class HostTerrain {
    private HostTerrain() {}

    // terrain is written as generation does: no neighbour shape updates
    private static final int FLAGS = Block.UPDATE_KNOWN_SHAPE;
    public static final int OVERWORLD_CHUNK_RADIUS = 3;
    public static final int SEA_LEVEL = 63;
    public static final int DESERT_FROM_X = 28;

    /** Surface height of the overworld at a column. */
    public static int overworldHeight(int x, int z) {
        double h = 67 + 1.5 * Math.sin(x / 11.0) + 1.5 * Math.cos(z / 13.0);
        double hill = bump(x - 24, z + 24, 18);
        h += 20 * hill * hill;
        h -= 10 * bump(x + 28, z - 20, 14);
        return (int) Math.round(h);
    }

    /** 1 at the centre falling smoothly to 0 at radius r. */
    private static double bump(int dx, int dz, double r) {
        double d2 = (dx * dx + dz * dz) / (r * r);
        return d2 >= 1 ? 0 : 1 - d2;
    }

    public static void overworld(ServerLevel level) {
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState sand = Blocks.SAND.defaultBlockState();
        BlockState snow = Blocks.SNOW_BLOCK.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        Holder<Biome> plains = Biomes.holder(Biomes.PLAINS);
        Holder<Biome> desert = Biomes.holder(Biomes.DESERT);
        int minY = level.getMinY();
        int r = OVERWORLD_CHUNK_RADIUS;
        for (int cx = -r; cx < r; cx++) {
            for (int cz = -r; cz < r; cz++) {
                level.getOrCreateChunk(cx, cz);
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        int x = cx * 16 + lx;
                        int z = cz * 16 + lz;
                        int h = overworldHeight(x, z);
                        boolean isDesert = x >= DESERT_FROM_X;
                        boolean shore = h < SEA_LEVEL + 1;
                        level.setBiome(x, z, isDesert ? desert : plains);
                        set(level, x, minY, z, bedrock);
                        for (int y = minY + 1; y <= h - 4; y++) set(level, x, y, z, stone);
                        BlockState under = isDesert || shore ? sand : dirt;
                        for (int y = Math.max(minY + 1, h - 3); y < h; y++) set(level, x, y, z, under);
                        BlockState top = isDesert || shore ? sand : h >= 84 ? snow : grass;
                        set(level, x, h, z, top);
                        for (int y = h + 1; y < SEA_LEVEL; y++) set(level, x, y, z, water);
                    }
                }
            }
        }
        int[][] trees = {{8, 8}, {-12, -20}, {-36, -38}, {12, 36}, {-6, 30}};
        for (int[] t : trees) tree(level, t[0], t[1]);
        level.setDefaultSpawnPos(new BlockPos(0, overworldHeight(0, 0) + 1, 0));
    }

    private static void tree(ServerLevel level, int x, int z) {
        int h = overworldHeight(x, z);
        if (h < SEA_LEVEL + 1 || x >= DESERT_FROM_X) return;
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        int top = h + 4;
        for (int dy = -1; dy <= 0; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                    set(level, x + dx, top + dy, z + dz, leaves);
                }
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                set(level, x + dx, top + 1, z + dz, leaves);
            }
        }
        for (int y = h + 1; y <= top; y++) set(level, x, y, z, log);
    }

    public static void nether(ServerLevel level) {
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        BlockState rack = Blocks.NETHERRACK.defaultBlockState();
        Holder<Biome> wastes = Biomes.holder(Biomes.NETHER_WASTES);
        int minY = level.getMinY();
        int roof = minY + 127;
        for (int cx = -1; cx < 1; cx++) {
            for (int cz = -1; cz < 1; cz++) {
                level.getOrCreateChunk(cx, cz);
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        int x = cx * 16 + lx;
                        int z = cz * 16 + lz;
                        level.setBiome(x, z, wastes);
                        int floor = minY + 32 + (int) Math.round(3 * Math.sin(x / 5.0) * Math.cos(z / 7.0));
                        int ceiling = minY + 100 + (int) Math.round(4 * Math.cos(x / 6.0 + z / 9.0));
                        set(level, x, minY, z, bedrock);
                        for (int y = minY + 1; y <= floor; y++) set(level, x, y, z, rack);
                        for (int y = ceiling; y < roof; y++) set(level, x, y, z, rack);
                        set(level, x, roof, z, bedrock);
                    }
                }
            }
        }
        int floor = minY + 32 + (int) Math.round(3 * Math.sin(0) * Math.cos(0));
        level.setDefaultSpawnPos(new BlockPos(0, floor + 1, 0));
    }

    public static void end(ServerLevel level) {
        BlockState endStone = Blocks.END_STONE.defaultBlockState();
        Holder<Biome> theEnd = Biomes.holder(Biomes.THE_END);
        int top = 56;
        for (int cx = -2; cx < 2; cx++) {
            for (int cz = -2; cz < 2; cz++) {
                level.getOrCreateChunk(cx, cz);
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        int x = cx * 16 + lx;
                        int z = cz * 16 + lz;
                        level.setBiome(x, z, theEnd);
                        double d = Math.sqrt(x * x + z * z);
                        if (d >= 28) continue;
                        int depth = (int) Math.round(16 * (1 - d / 28)) + 1;
                        for (int y = top - depth + 1; y <= top; y++) set(level, x, y, z, endStone);
                    }
                }
            }
        }
        level.setDefaultSpawnPos(new BlockPos(0, top + 1, 0));
    }

    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.setBlock(new BlockPos(x, y, z), state, FLAGS);
    }
}
