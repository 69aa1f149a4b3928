// Stand-in for Minecraft's net.minecraft.world.Container (host program; not served by any registry).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container {

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to {@code count} items out of a slot. */
    ItemStack removeItem(int slot, int count);

    /** Takes the whole stack out of a slot without notifying anyone. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    void setChanged();

    default boolean stillValid(Player player) {
        return true;
    }

    void clearContent();
}
