/*
 * Plays the desk through the example's command verbs: place it, record two atlases, open it, then
 * copy, merge, label and print, checking the sound of each take and the player's item counts after
 * it. Counts read only the player's inventory, so items lying in the desk's slots are not counted
 * until the menu closes and hands them back. The last part checks that closing and walking away
 * both return to the inventory menu without losing the atlas left on the desk.
 */
package za.co.weldedor.neromaps.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import example.Example;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.atlas.AtlasItem;
import za.co.weldedor.neromaps.client.screen.CartographyDeskScreen;
import za.co.weldedor.neromaps.registry.ModDataComponents;
import za.co.weldedor.neromaps.registry.ModItems;

/** The cartography desk, used from the example: its menu, its four modes, its sounds and its inputs. */
class CartographyDeskTest {

    /**
     * Not static, so each test gets its own directory for its game.
     */
    @TempDir
    Path dir;
    Example game;

    /**
     * Walks every slot of the player's inventory, matching by item; stacks inside the open desk
     * are not included.
     */
    private Stream<ItemStack> stacks(Item item) {
        Inventory inv = game.player.getInventory();
        return IntStream.range(0, inv.getContainerSize()).mapToObj(inv::getItem).filter(s -> s.is(item));
    }

    private int count(Item item) {
        return stacks(item).mapToInt(ItemStack::getCount).sum();
    }

    private void run(String... lines) {
        for (String line : lines) game.run(line);
    }

    /**
     * Takes from slot 3, then checks that the newest sound in the overworld's list is neromaps:
     * plus the given name, so a take that plays nothing fails on the previous sound.
     */
    private void take(String sound) {
        game.run("take 3");
        List<String> sounds = game.server.overworld().sounds;
        assertEquals("neromaps:" + sound, sounds.get(sounds.size() - 1));
    }

    @Test
    void copiesMergesLabelsAndPrints() {
        game = Example.start(dir);
        Item atlas = ModItems.ATLAS.get();
        // The desk is placed on the block at 3 69 -1, so it stands at 3 70 -1, where it is used
        // below; using a blank twice turns two of the four blanks into atlases.
        run("give neromaps:cartography_desk", "hold neromaps:cartography_desk", "use 3 69 -1 up",
                "give neromaps:atlas_blank 4", "tick 25", "hold neromaps:atlas_blank", "use", "use");
        assertEquals(2, count(atlas), "two atlases recorded");
        game.run("use 3 70 -1 up");
        assertInstanceOf(CartographyDeskMenu.class, game.player.containerMenu);
        assertInstanceOf(CartographyDeskScreen.class, Minecraft.getInstance().gui.screen());

        // Copy mode: an atlas in slot 0 and the two remaining blanks in slot 1.
        run("hold neromaps:atlas", "put 0", "hold neromaps:atlas_blank", "put 1");
        take("desk.copy");
        // With one atlas on the desk, the inventory's three are the one kept plus two copies, and
        // no blanks remain.
        assertEquals(List.of(0, 3), List.of(count(ModItems.ATLAS_BLANK.get()), count(atlas)), "both blanks copied");

        // Button 1 switches to merging, with a second atlas in slot 1.
        run("button 1", "hold neromaps:atlas", "put 1");
        take("atlas.merge");
        assertEquals(3, count(atlas), "two in, one merged out");

        // Button 2 switches to labelling; the name goes into the screen's first EditBox, and the
        // ticks let it reach the server's menu before the take.
        run("button 2", "hold neromaps:atlas", "put 0");
        ((EditBox) Minecraft.getInstance().gui.screen().children().stream().filter(EditBox.class::isInstance)
                .findFirst().orElseThrow()).insertText("North");
        game.tick(3);
        take("signpost.write");
        assertEquals(1, stacks(atlas).filter(s -> AtlasItem.data(s).label().equals("North")).count());
        assertEquals(3, count(atlas));

        // Button 3 is printing, with button 10 as a print option; three paper in slot 2 become
        // three wall maps, each with a print span of 128.
        run("button 3", "button 10", "hold neromaps:atlas", "put 0", "give minecraft:paper 3", "hold minecraft:paper",
                "put 2");
        take("desk.print");
        assertEquals(0, count(Items.PAPER));
        assertEquals(3, count(ModItems.WALL_MAP.get()));
        assertEquals(128, stacks(ModItems.WALL_MAP.get()).findFirst().orElseThrow()
                .get(ModDataComponents.WALL_PRINT.get()).span());
        // An oak sign in the same slot prints a signpost instead.
        run("give minecraft:oak_sign", "hold minecraft:oak_sign", "put 2");
        take("desk.print");
        assertEquals(1, count(ModItems.SIGNPOST.get()));

        // One atlas still sits on the desk; closing must give it back, raising the count to 3.
        assertEquals(2, count(atlas));
        game.run("close");
        assertSame(game.player.inventoryMenu, game.player.containerMenu);
        assertNull(Minecraft.getInstance().gui.screen());
        assertEquals(3, count(atlas), "the atlas left on the desk came back");
        // Reopens the desk with an atlas in slot 0 and teleports about 17 blocks away; one tick
        // later the menu must be closed and the atlas back.
        run("use 3 70 -1 up", "hold neromaps:atlas", "put 0", "tp 20 70 0", "tick 1");
        assertSame(game.player.inventoryMenu, game.player.containerMenu, "walked off");
        assertEquals(3, count(atlas));
        game.stop();
    }
}
