// Stand-in for Minecraft's net.minecraft.tags.ItemTags (host program; not served by any registry).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Item tags the mod checks. Members are bound by the host through {@code Registry#addToTag}. */
public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> SIGNS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("signs"));
}
