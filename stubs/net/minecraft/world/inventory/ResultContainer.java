// Stand-in for Minecraft's net.minecraft.world.inventory.ResultContainer (host program; not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The one-slot container a crafting result sits in. */
public class ResultContainer implements Container {

    private ItemStack item = ItemStack.EMPTY;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? item : ItemStack.EMPTY;
    }

    /** Takes the whole result, whatever the count asked. */
    @Override
    public ItemStack removeItem(int slot, int count) {
        return removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot != 0) return ItemStack.EMPTY;
        ItemStack s = item;
        item = ItemStack.EMPTY;
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) item = stack == null ? ItemStack.EMPTY : stack;
    }

    @Override
    public void setChanged() {
    }
}
