/*
 * Registers the mod's client-side hooks at startup: the minimap GUI layer, key mappings, menu
 * screen, block entity renderers and the colour-table reload listener go on the mod event bus,
 * while the per-tick map update and client commands go on the game-wide NeoForge bus. Calling init
 * twice would add every listener twice.
 */
package za.co.weldedor.neromaps.neoforge;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

import za.co.weldedor.neromaps.client.ClientCommands;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.ColourTables;
import za.co.weldedor.neromaps.client.MapKeys;
import za.co.weldedor.neromaps.client.hud.MinimapHud;
import za.co.weldedor.neromaps.client.render.MapTableRenderer;
import za.co.weldedor.neromaps.client.render.WallMapRenderer;
import za.co.weldedor.neromaps.client.screen.CartographyDeskScreen;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.registry.ModMenus;

/** Client-only wiring: HUD layer, keybinds, reload listeners, renderers. */
public final class NeoForgeClientSetup {
    private NeoForgeClientSetup() {}

    public static void init(IEventBus modEventBus) {
        // Runs before any listener below is added.
        ClientState.install();

        // The minimap is drawn above every other GUI layer; the second lambda argument is ignored,
        // so MinimapHud.render gets only the graphics context.
        modEventBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAboveAll(Identifier.fromNamespaceAndPath("neromaps", "minimap"),
                        (g, t) -> MinimapHud.render(g)));

        // Each mapping returned by MapKeys.all() is registered with the event.
        modEventBus.addListener((RegisterKeyMappingsEvent e) ->
                MapKeys.all().forEach(e::register));

        // Binds the cartography desk menu type to its screen constructor, so opening that menu on
        // the client builds a CartographyDeskScreen.
        modEventBus.addListener((RegisterMenuScreensEvent e) ->
                e.register(ModMenus.CARTOGRAPHY_DESK.get(), CartographyDeskScreen::new));

        // Both factories ignore the renderer context and build a new renderer on each call.
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(ModBlockEntities.WALL_MAP.get(), ctx -> new WallMapRenderer());
            e.registerBlockEntityRenderer(ModBlockEntities.MAP_TABLE.get(), ctx -> new MapTableRenderer());
        });

        // Set at init time rather than when the reload event fires, so the flag is already true
        // before any resource reload runs.
        ClientMap.colourTablesRegisteredByLoader = true;
        modEventBus.addListener((AddClientReloadListenersEvent e) ->
                e.addListener(Identifier.fromNamespaceAndPath("neromaps", "colour_tables"),
                        ColourTables.INSTANCE));

        // Game events go on NeoForge.EVENT_BUS, not the mod bus; ClientMap.tick runs at the end of
        // each client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientMap.tick());
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                ClientCommands.register(e.getDispatcher()));
    }
}
