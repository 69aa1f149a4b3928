/*
 * Registers the cartography desk menu type under the neromaps namespace through a shared
 * registration provider, keeping the provider and the resulting entry in static fields.
 */
package za.co.weldedor.neromaps.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.menu.CartographyDeskMenu;

/** All mod menu types. */
public final class ModMenus {

    public static final RegistrationProvider<MenuType<?>> MENUS =
            RegistrationProvider.get(Registries.MENU, "neromaps");

    /**
     * The menu factory is the CartographyDeskMenu constructor reference, and the type is created
     * with the vanilla feature flag set.
     */
    public static final RegistrationProvider.RegistryEntry<MenuType<CartographyDeskMenu>> CARTOGRAPHY_DESK =
            MENUS.register("cartography_desk", key ->
                    new MenuType<>(CartographyDeskMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenus() {}

    /**
     * Calling it forces class initialization, so the field initializers above run and register
     * their entries.
     */
    public static void init() {}
}
