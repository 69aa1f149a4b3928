// Stand-in for Minecraft's net.minecraft.world.level.ItemLike (host program; not served by any registry).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (items, blocks with an item). */
public interface ItemLike {

    Item asItem();
}
