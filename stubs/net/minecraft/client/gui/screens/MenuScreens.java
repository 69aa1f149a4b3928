// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens (host program; not served by any registry).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.jetbrains.annotations.Nullable;

/** Which screen opens for which menu type. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        synchronized (SCREENS) {
            SCREENS.put(type, constructor);
        }
    }

    /** Host: whether a screen is registered for the menu type. */
    public static boolean has(MenuType<?> type) {
        synchronized (SCREENS) {
            return SCREENS.containsKey(type);
        }
    }

    /** Host: builds the screen registered for the menu type, or null when there is none. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> @Nullable Screen create(
            MenuType<?> type, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> constructor;
        synchronized (SCREENS) {
            constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        }
        return constructor == null ? null : constructor.create(menu, inventory, title);
    }

    /** Makes the screen for a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
