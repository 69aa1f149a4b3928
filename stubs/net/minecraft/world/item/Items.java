// Stand-in for Minecraft's net.minecraft.world.item.Items (host program; not served by any registry).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;

/**
 * The vanilla items the mod names, registered as {@code minecraft:*} in
 * {@link BuiltInRegistries#ITEM} (the sign in {@code #minecraft:signs}) by {@link #bootstrap()}.
 */
public final class Items {

    private static boolean bootstrapped;

    public static final Item AIR = new Item(props("air"));
    public static final Item PAPER = new Item(props("paper"));
    public static final Item OAK_SIGN = new Item(props("oak_sign").stacksTo(16));

    private Items() {
    }

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    private static Item.Properties props(String name) {
        return new Item.Properties().setId(key(name));
    }

    /** Registers the items above and their tags (once; later calls do nothing). */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        BuiltInRegistries.ITEM.register(key("air"), AIR);
        BuiltInRegistries.ITEM.register(key("paper"), PAPER);
        BuiltInRegistries.ITEM.register(key("oak_sign"), OAK_SIGN);
        BuiltInRegistries.ITEM.addToTag(ItemTags.SIGNS, OAK_SIGN);
    }
}
