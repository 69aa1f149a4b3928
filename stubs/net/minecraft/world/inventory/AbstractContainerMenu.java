// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (host program; not served by any registry).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * An open menu: its slots, its shared ints and the stack on the cursor. Server and client menus
 * live in one process here, so nothing is synchronised: {@link #broadcastChanges()} does nothing.
 */
public abstract class AbstractContainerMenu {

    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    @Nullable
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    public void broadcastChanges() {
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** A button of the menu's screen was pressed; true when the menu handled it. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract boolean stillValid(Player player);

    /**
     * A click on slot {@code slotId} (button 0 the whole stack, 1 one item or half): PICKUP takes the slot's stack
     * onto the cursor or puts the cursor's down; QUICK_MOVE shift-moves, again while the slot shows the same item
     * (a result slot is taken as often as its inputs allow).
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            for (ItemStack moved = quickMoveStack(player, slotId);
                    !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                    moved = quickMoveStack(player, slotId)) {
            }
            return;
        }
        ItemStack there = slot.getItem();
        if (carried.isEmpty()) {
            if (!there.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 0 ? there.getCount() : (there.getCount() + 1) / 2);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried) && (there.isEmpty() || ItemStack.isSameItemSameComponents(there, carried))) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - there.getCount());
            if (n <= 0) return;
            if (there.isEmpty()) {
                slot.setByPlayer(carried.split(n));
            } else {
                there.grow(n);
                carried.shrink(n);
                slot.setChanged();
            }
        }
    }

    /** True while the block at the access's position is {@code block} and the player is within 8 blocks. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    /** Shift-click on slot {@code index}: moves its stack elsewhere; returns what moved or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public ItemStack getCarried() {
        return carried;
    }

    /** The menu closes: the stack on the cursor goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            giveBack(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Empties {@code container} into the player's inventory (or at their feet when they are dead). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            giveBack(player, container.removeItemNoUpdate(i));
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (player.isDeadOrDying()) {
            if (player.level() != null) {
                player.level().addFreshEntity(new ItemEntity(player.level(),
                        player.getX(), player.getY(), player.getZ(), stack));
            }
        } else {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /**
     * Moves as much of {@code stack} as fits into slots {@code [start, end)}: first onto matching
     * stacks, then into empty slots that accept it. The stack shrinks by what moved; true if any did.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int n = Math.min(slot.getMaxStackSize(there) - there.getCount(), stack.getCount());
                    if (n > 0) {
                        there.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                if (n <= 0) continue;
                slot.setByPlayer(stack.split(n));
                moved = true;
            }
        }
        return moved;
    }
}
