// Stand-in for Minecraft's net.minecraft.world.MenuProvider (host program; not served by any registry).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** What {@code Player.openMenu} takes: a menu constructor with a title. */
public interface MenuProvider extends MenuConstructor {

    Component getDisplayName();
}
