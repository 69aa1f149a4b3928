/*
 * Places the mod's blocks through simulated player commands in one shared game, then checks what
 * each block does. The signpost test covers facing, plate count and label editing, including the
 * name filter and reach limit. The trail marker test covers post and stake forms and colour
 * cycling. Other tests check markers appearing on and leaving the client map layers with distance,
 * wall map panels joining into a grid and splitting when one breaks, and the map table's span
 * cycle. The game starts once, with a config whose name deny list holds "grief". Each test builds
 * at its own coordinates so the tests can share the world.
 */
package za.co.weldedor.neromaps.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import example.Example;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.atlas.WallPrint;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.screen.SignpostEditScreen;
import za.co.weldedor.neromaps.registry.ModDataComponents;

/** The placed blocks' jobs, run from the player's actions in the example (the ground is at y 69 here). */
class BlockJobsTest {

    @TempDir
    static Path dir;
    static Example game;
    static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before Example.start, so the started game has "grief" on its deny list; the
        // signpost test relies on this to see "grief camp" refused.
        Files.writeString(dir.resolve("config/neromaps.properties"), "nameDenyList=grief\n");
        game = Example.start(dir);
        level = game.server.overworld();
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * The at argument is "x y z face", and the block lands on the neighbour across that face: "2
     * 69 0 up" puts it at 2 70 0, and "0 69 0 west" puts it at -1 69 0.
     */
    private static void place(String item, String at) {
        game.run("give neromaps:" + item);
        game.run("hold neromaps:" + item);
        game.run("use " + at);
    }

    private static String lastLine() {
        List<String> lines = game.lines();
        return lines.get(lines.size() - 1);
    }

    /**
     * Returns the open screen's first child whose message text equals the label; orElseThrow fails
     * the test if no widget carries that label.
     */
    private static AbstractWidget widget(String label) {
        return Minecraft.getInstance().gui.screen().children().stream()
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** Opens the signpost's editor, types the label and presses Save while standing at x. */
    private static void edit(String label, double x) {
        // A use without sneaking opens the editor; the signpost test sneaks only for its
        // plate-adding use.
        game.run("use 2 70 0 north");
        assertInstanceOf(SignpostEditScreen.class, Minecraft.getInstance().gui.screen());
        ((EditBox) widget("Label")).setValue(label);
        // Save is pressed after moving to x, so a caller can test reach; the player is put back at
        // the origin afterwards.
        game.run("tp " + x + " 70 0.5");
        ((Button) widget("Save")).onPress();
        // Three ticks let the save reach the server and be applied before the caller reads the
        // block entity.
        game.tick(3);
        game.run("tp 0.5 70 0.5");
    }

    @Test
    void signpost() {
        place("signpost", "2 69 0 up");
        BlockPos pos = new BlockPos(2, 70, 0);
        assertEquals(4, level.getBlockState(pos).getValue(MapBlockProperties.ROTATION), "faces the player (yaw 0)");
        // A sneaking use adds a second plate instead of opening the editor, which is why PLATES
        // reads 2 afterwards.
        game.run("sneak on");
        game.run("use 2 70 0 north");
        game.run("sneak off");
        assertEquals(2, level.getBlockState(pos).getValue(MapBlockProperties.PLATES));

        edit("Camp", 0.5);
        SignpostBlockEntity be = (SignpostBlockEntity) level.getBlockEntity(pos);
        assertEquals("Camp", be.label());
        assertTrue(level.sounds.contains("neromaps:signpost.write"));
        assertNull(Minecraft.getInstance().gui.screen());
        // The label stays Camp because "grief" is on the configured deny list.
        edit("grief camp", 0.5);
        assertEquals("Camp", be.label(), "the name filter refuses it");
        // At x 40 the player is about 38 blocks from the signpost at x 2, so the save is refused.
        edit("Far", 40);
        assertEquals("Camp", be.label(), "out of reach");
    }

    @Test
    void trailMarker() {
        place("trail_marker", "2 69 2 up");
        BlockState post = level.getBlockState(new BlockPos(2, 70, 2));
        assertFalse(post.getValue(MapBlockProperties.WALL));
        // Using the west face of 0 69 0 makes a wall stake at -1 69 0 facing west, while the
        // earlier up-face use made a free-standing post.
        place("trail_marker", "0 69 0 west");
        BlockState stake = level.getBlockState(new BlockPos(-1, 69, 0));
        assertTrue(stake.getValue(MapBlockProperties.WALL));
        assertEquals(Direction.WEST, stake.getValue(MapBlockProperties.FACING));
        assertTrue(level.sounds.contains("neromaps:trail_marker.place"));

        // Using a placed marker steps its colour from 0 to 1 and names the new colour on the
        // action bar.
        game.run("use 2 70 2 north");
        assertEquals(1, level.getBlockState(new BlockPos(2, 70, 2)).getValue(MapBlockProperties.COLOUR));
        assertEquals("[action bar] Marker colour: Sky Blue", lastLine());
    }

    @Test
    void placedOnesShowOnTheirLayers() {
        place("signpost", "4 69 -3 up");
        place("trail_marker", "5 69 -3 up");
        // Layer item ids are a prefix plus the block position packed by BlockPos.asLong.
        String sign = "signpost/" + new BlockPos(4, 70, -3).asLong();
        String trail = "trail/" + new BlockPos(5, 70, -3).asLong();
        assertTrue(shownWithin(30, sign, "neromaps:signposts", true));
        assertTrue(shownWithin(1, trail, "neromaps:trail_markers", true));
        // From x -85 the trail marker at 5, -3 is about 90 blocks away and the signpost at 4, -3
        // about 89. That is past the trail layer's 64 but inside the signpost layer's 128.
        game.run("tp -85 70 0");
        assertTrue(shownWithin(30, trail, "neromaps:trail_markers", false), "past the trail layer's 64 blocks");
        assertTrue(shownWithin(1, sign, "neromaps:signposts", true), "within the signpost layer's 128");
        game.run("tp 0.5 70 0.5");
        assertTrue(shownWithin(30, trail, "neromaps:trail_markers", true));
        game.run("break 5 70 -3");
        assertTrue(shownWithin(30, trail, "neromaps:trail_markers", false), "a removed one drops out");
    }

    /** Whether the client's layer items come to hold (or lose) the marker within so many seconds. */
    private static boolean shownWithin(int seconds, String id, String layer, boolean shown) {
        // Checks once per game second (20 ticks) and returns true as soon as the presence matches
        // shown. With seconds set to 1 it checks once, waits one second, then returns false.
        for (int i = 0; i < seconds; i++) {
            if (ClientState.INSTANCE.items("minecraft:overworld").values().stream()
                    .anyMatch(item -> item.id().equals(id) && item.layer().equals(layer)) == shown) {
                return true;
            }
            game.tick(20);
        }
        return false;
    }

    @Test
    void wallMapPanelsJoin() {
        game.run("give neromaps:wall_map 3");
        game.run("hold neromaps:wall_map");
        // Every panel placed from this stack carries this WallPrint, which the joined top panel is
        // expected to report.
        game.player.getInventory().getSelectedItem().set(ModDataComponents.WALL_PRINT.get(),
                new WallPrint("minecraft:overworld", 8, 8, 64));
        // The three uses make panels at 5 70 4 and 6 70 4 side by side, and one at 5 71 4 above
        // the first.
        game.run("use 5 69 4 up");
        game.run("use 6 69 4 up");
        game.run("use 5 70 4 up");
        game.tick(2);
        BlockPos a = new BlockPos(5, 70, 4), b = new BlockPos(6, 70, 4), c = new BlockPos(5, 71, 4);
        assertEquals(List.of(1 | 8, 2, 4), List.of(mask(a), mask(b), mask(c)), "facing north: the right is west");
        WallMapBlockEntity top = (WallMapBlockEntity) level.getBlockEntity(c);
        // The top panel reports its place as column 1, row 0 of a 2 by 2 grid, although only three
        // panels exist.
        assertEquals(List.of(1, 0, 2, 2), List.of(top.col(), top.row(), top.cols(), top.rows()));
        assertEquals(new WallPrint("minecraft:overworld", 8, 8, 64), top.print());
        assertTrue(level.getBlockState(a).getValue(MapBlockProperties.LIT));
        assertTrue(level.sounds.contains("neromaps:wall_map.set"));

        // Breaking the lower left panel leaves the right one alone: its mask drops to 0 and it
        // becomes a 1 by 1 map at 0, 0.
        game.run("break 5 70 4");
        game.tick(2);
        assertEquals(0, mask(b));
        WallMapBlockEntity right = (WallMapBlockEntity) level.getBlockEntity(b);
        assertEquals(List.of(0, 0, 1, 1), List.of(right.col(), right.row(), right.cols(), right.rows()));
    }

    private static int mask(BlockPos pos) {
        return level.getBlockState(pos).getValue(MapBlockProperties.MASK);
    }

    @Test
    void mapTableCyclesItsSpan() {
        // Using the top face of -3 68 3 puts the table at -3 69 3. Its span starts at 64, one use
        // makes it 128, and two more bring it back to 64, so the cycle has three steps.
        place("map_table", "-3 68 3 up");
        SimpleTickingBlockEntity table = (SimpleTickingBlockEntity) level.getBlockEntity(new BlockPos(-3, 69, 3));
        assertEquals(64, table.span());
        game.run("use -3 69 3 up");
        assertEquals(128, table.span());
        game.run("use -3 69 3 up");
        game.run("use -3 69 3 up");
        assertEquals(64, table.span());
    }
}
