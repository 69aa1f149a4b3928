/*
 * Wires the client side of the mod into Forge. It installs client state, then adds listeners that
 * attach the cartography desk screen, the wall map and map table renderers, the key mappings, a
 * per-tick map update and the client commands. The minimap HUD layer is registered last, and only
 * if the running Forge build has the overlay event class, so a missing class stops just that step.
 * init must run once, during mod construction, before these events fire.
 */
package za.co.weldedor.neromaps.forge;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.client.ClientCommands;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.MapKeys;
import za.co.weldedor.neromaps.client.render.MapTableRenderer;
import za.co.weldedor.neromaps.client.render.WallMapRenderer;
import za.co.weldedor.neromaps.client.screen.CartographyDeskScreen;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.registry.ModMenus;

/** Client-only Forge wiring: block-entity renderers + the minimap HUD overlay. */
public final class ForgeClientSetup {
    private ForgeClientSetup() {
    }

    public static void init(FMLJavaModLoadingContext context) {
        ClientState.install();
        // Screen registration is deferred with enqueueWork so that it runs on the main thread
        // rather than on the parallel setup worker.
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(event -> event.enqueueWork(() ->
                MenuScreens.register(ModMenus.CARTOGRAPHY_DESK.get(),
                        (menu, inventory, title) -> new CartographyDeskScreen(menu, inventory, title))));
        EntityRenderersEvent.RegisterRenderers.BUS.addListener(event -> {
            event.registerBlockEntityRenderer(ModBlockEntities.WALL_MAP.get(), ctx -> new WallMapRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.MAP_TABLE.get(), ctx -> new MapTableRenderer());
        });
        // Key bindings — the platform owns registration (paired with MapKeys).
        RegisterKeyMappingsEvent.BUS.addListener(event -> MapKeys.all().forEach(event::register));
        // Drive client state + the key handlers once per client tick.
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> ClientMap.tick());
        RegisterClientCommandsEvent.BUS.addListener(event ->
                ClientCommands.register(event.getDispatcher()));
        // Older Forge builds lack AddGuiOverlayLayersEvent — probe for it first so the
        // rest of the client (map UI, keybinds, commands) keeps working without the HUD.
        try {
            // Passing false loads the class without initialising it, so the probe only checks that
            // the class exists.
            Class.forName(ForgeHudOverlays.EVENT_CLASS, false, ForgeClientSetup.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] This Forge build has no GUI overlay layer event; "
                    + "the minimap HUD is disabled (the world map still works). Update Forge to the latest "
                    + "build for your version.");
            // Every listener above is already added, so returning here drops only the HUD.
            return;
        }
        try {
            // LinkageError is caught here as well, because the class can be present yet fail to
            // link once its members are used.
            ForgeHudOverlays.register(context);
        } catch (LinkageError e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] Could not register the minimap HUD layer on this Forge "
                    + "build ({}).", e.getClass().getSimpleName());
        }
    }
}
