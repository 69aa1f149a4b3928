/*
 * Wires the client side of the mod into Fabric: a minimap HUD layer, key bindings, the cartography
 * desk screen, renderers for the wall map and map table block entities, client network handlers,
 * client state, a per-tick ClientMap update and client-only commands. Each step only registers a
 * hook; the drawing, input and tick work happen later, when Fabric or Minecraft calls back.
 */
package za.co.weldedor.neromaps.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.client.ClientCommands;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.MapKeys;
import za.co.weldedor.neromaps.client.hud.MinimapHud;
import za.co.weldedor.neromaps.client.render.MapTableRenderer;
import za.co.weldedor.neromaps.client.render.WallMapRenderer;
import za.co.weldedor.neromaps.client.screen.CartographyDeskScreen;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.registry.ModMenus;

/**
 * Fabric client entry point.
 */
public final class NeroMapsFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        NeroMapsCommon.LOGGER.debug("[NeroMaps] Fabric client bootstrap");
        // Appended after the HUD layers already registered, so the minimap is drawn on top of
        // them; the frame delta is ignored.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("neromaps", "minimap"),
                (graphics, delta) -> MinimapHud.render(graphics));
        MapKeys.all().forEach(KeyMappingHelper::registerKeyMapping);
        MenuScreens.register(ModMenus.CARTOGRAPHY_DESK.get(), CartographyDeskScreen::new);
        // The factory ignores its context argument and builds a new renderer each time Minecraft
        // asks for one.
        BlockEntityRendererRegistry.register(ModBlockEntities.WALL_MAP.get(),
                ctx -> new WallMapRenderer());
        BlockEntityRendererRegistry.register(ModBlockEntities.MAP_TABLE.get(),
                ctx -> new MapTableRenderer());
        FabricMapNetwork.registerClient();
        ClientState.install();
        // Runs on the client thread after each client tick completes.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ClientMap.tick());
        // Registers commands on the client command dispatcher only; the registry access argument
        // is not passed on.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> ClientCommands.register(dispatcher));
    }
}
