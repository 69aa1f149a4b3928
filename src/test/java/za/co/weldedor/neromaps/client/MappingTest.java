/*
 * Checks the client map's tiles in one booted game. It covers the surface columns of a lake, a
 * hill and a desert, the Nether's roofed mapping, and a lava change picked up after the overworld
 * tile is read back. It also covers cave mode, a broken block, and colour tables built from
 * bundled data and a resource pack. Mapping results arrive over several ticks, so every check
 * waits through until first.
 */
package za.co.weldedor.neromaps.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import example.Example;
import net.minecraft.core.BlockPos;
import net.minecraft.server.HostTerrain;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.colour.ColourTable;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.tile.Tile;

/** The client map: mapping into cached tiles, and the colour tables. */
class MappingTest {
    @TempDir
    static Path dir;
    static Example game;

    @BeforeAll
    static void boot() {
        game = Example.start(dir);
        game.tick(40);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Ticks and sleeps 10 ms up to 300 times until done holds, then asserts it, so a timeout fails
     * the test.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            game.tick(1);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the stored tile at tile coordinates tx, tz, or null until the store holds it.
     */
    static Tile tile(int tx, int tz) {
        return ClientMap.store().get(0, tx, tz);
    }

    @Test
    void mapsSurfaceRoofedAndCaveIntoCachedTiles() throws Exception {
        // Tile -1 covers x -256 to -1, so world x -28 is local x 228. Likewise top is local z 232
        // in tile 0, -1, which is world z -24.
        int i = Tile.index(228, 20); // the lake's deepest column, x -28 z 20
        int top = Tile.index(24, 256 - 24);
        until(() -> tile(-1, 0) != null && tile(-1, 0).present(i) && tile(0, -1) != null
                && tile(0, -1).present(top) && tile(0, 0) != null && tile(0, 0).present(Tile.index(40, 0)));
        Tile lake = tile(-1, 0);
        // The lake's deepest column has only the water flag, a surface height of 62, a depth of 6
        // and a sand floor.
        assertEquals(Tile.F_PRESENT | Tile.F_WATER, lake.flags[i]);
        assertEquals(62, lake.height[i]);
        assertEquals(6, lake.depth[i]);
        assertEquals("minecraft:sand", lake.blockId(lake.block[i]));
        Tile hill = tile(0, -1);
        assertEquals("minecraft:snow_block", hill.blockId(hill.block[top]));
        assertEquals(HostTerrain.overworldHeight(24, -24), hill.height[top]);
        assertEquals("minecraft:desert", tile(0, 0).biomeId(tile(0, 0).biome[Tile.index(40, 0)]));

        int h = HostTerrain.overworldHeight(16, 0);
        // Flag 3 updates neighbours and sends the change to clients; the lava must show in the
        // tile only after the player has left the overworld and come back.
        game.server.overworld().setBlock(new BlockPos(16, h, 0), Blocks.LAVA.defaultBlockState(), 3);
        // Leaving for the Nether must write the overworld tile 0, 0 to its cache file and switch
        // the store to the Nether's roofed tiles.
        game.player.teleportTo(game.server.getLevel(Level.NETHER), 0.5, 33, 0.5);
        Path world = ClientMap.worldDir();
        until(() -> Files.isRegularFile(world.resolve("minecraft/overworld/0/0.0.nmt")));
        until(() -> tile(0, 0) != null);
        assertTrue(ClientMap.roofed());
        assertEquals(Tile.F_PRESENT | Tile.F_CEILING, tile(0, 0).flags[Tile.index(3, 3)]);
        assertEquals("minecraft:netherrack", tile(0, 0).blockId(tile(0, 0).block[Tile.index(3, 3)]));

        // A rise in tilesRead shows that the overworld tile was loaded again on return, and that
        // tile must then carry the lava flag.
        long read = PerfCounters.tilesRead.get();
        game.player.teleportTo(game.server.overworld(), 0.5, HostTerrain.overworldHeight(0, 0) + 1, 0.5);
        until(() -> PerfCounters.tilesRead.get() > read && tile(0, 0) != null
                && (tile(0, 0).flags[Tile.index(16, 0)] & Tile.F_LAVA) != 0);

        ClientMap.SETTINGS.caveMode = true;
        ClientMap.SETTINGS.changed();
        // Cave mode keeps its own tiles, reached through cave rather than get.
        until(() -> ClientMap.store().cave(0, 0) != null);
        assertTrue(ClientMap.caveActive());
        assertTrue(ClientMap.store().cave(0, 0).present(Tile.index(0, 0)));
        // Turned back off for the tests that follow in the same game.
        ClientMap.SETTINGS.caveMode = false;
        game.tick(1);
    }

    @Test
    void mapsABlockBrokenInALoadedChunk() throws Exception {
        int h = HostTerrain.overworldHeight(2, 3);
        int i = Tile.index(2, 3);
        until(() -> tile(0, 0) != null && tile(0, 0).present(i));
        assertEquals(h, tile(0, 0).height[i]);
        game.run("break 2 " + h + " 3");
        // Breaking the top block must lower the column's height by exactly one once the chunk is
        // remapped.
        until(() -> tile(0, 0).height[i] == h - 1);
    }

    @Test
    void colourTablesLayerVanillaBundledAndPacks() throws Exception {
        ColourTable t = ColourTables.current();
        assertEquals(0x4C4C4C, t.block("neromaps:signpost"));
        // Grass carries its tint kind in the top byte, above the RGB.
        assertEquals(ColourTable.TINT_GRASS << 24 | 0x939393, t.block("minecraft:grass_block"));
        assertEquals(0xDBCFA3, t.block("minecraft:sand"));
        assertArrayEquals(new int[] {0x91BD59, 0x77AB2F, 0x3F76E4}, t.biome("minecraft:plains"));
        assertEquals(0xE3D08B, t.biomeStyle("minecraft:desert"));

        // The pack lives under the game directory's resourcepacks/test and is applied by the
        // reload command below.
        Path pack = dir.resolve("resourcepacks/test/assets");
        Files.createDirectories(pack.resolve("neromaps/map_colours"));
        Files.writeString(pack.resolve("neromaps/map_colours/vanilla.json"),
                "{\"blocks\": {\"minecraft:sand\": {\"rgb\": \"ff0000\"}}}");
        Files.createDirectories(pack.resolve("minecraft/textures/block"));
        // The two pixels average per channel to 0x20, 0x38 and 0x50, the 0x203850 expected for
        // stone after the reload.
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFF102030);
        img.setRGB(1, 0, 0xFF305070);
        ImageIO.write(img, "png", pack.resolve("minecraft/textures/block/stone.png").toFile());
        game.run("reload");
        t = ColourTables.current();
        assertEquals(0xFF0000, t.block("minecraft:sand"));
        assertEquals(0x203850, t.block("minecraft:stone"));

        // Deleting the override and reloading restores sand's bundled colour, so each reload
        // rebuilds the tables from what is present.
        Files.delete(pack.resolve("neromaps/map_colours/vanilla.json"));
        game.run("reload");
        assertEquals(0xDBCFA3, ColourTables.current().block("minecraft:sand"));
    }
}
