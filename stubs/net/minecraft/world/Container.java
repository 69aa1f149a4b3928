// Stand-in for Minecraft's net.minecraft.world.Container (host program; not served by any registry).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container {

    int getContainerSize();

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
}
