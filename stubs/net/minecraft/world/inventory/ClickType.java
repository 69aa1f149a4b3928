// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType (host program; not served by any registry).
package net.minecraft.world.inventory;

/** How a slot was clicked: a plain click picks up or puts down, a shift-click moves the stack across. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
