// Stand-in for Minecraft's net.minecraft.world.MenuConstructor (host program; not served by any registry).
package net.minecraft.world;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

/** Builds the menu a player opens. */
@FunctionalInterface
public interface MenuConstructor {

    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
