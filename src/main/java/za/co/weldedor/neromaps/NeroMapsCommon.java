/*
 * Runs the mod's common start-up once the loader calls init(), bringing each subsystem up in a
 * fixed sequence. Platform services, configuration and telemetry come first, then the content
 * registries, then saved data, per-player storage, map layers, networking and the link module. The
 * only cross-wiring done here is the erase callback from the player store to the map server.
 */
package za.co.weldedor.neromaps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.data.NeroMapsData;
import za.co.weldedor.neromaps.link.MapsLinkModule;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.registry.ModBlocks;
import za.co.weldedor.neromaps.registry.ModCreativeTab;
import za.co.weldedor.neromaps.registry.ModDataComponents;
import za.co.weldedor.neromaps.registry.ModItems;
import za.co.weldedor.neromaps.registry.ModMenus;
import za.co.weldedor.neromaps.registry.ModSounds;
import za.co.weldedor.neromaps.server.MapServer;
import za.co.weldedor.neromaps.server.layers.LayerService;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.survival.SurvivalLayers;
import za.co.weldedor.neromaps.telemetry.NeroMapsTelemetry;

public final class NeroMapsCommon {
    public static final String MOD_ID = "neromaps";
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroMaps");

    /**
     * Holds only static members, so it is never instantiated.
     */
    private NeroMapsCommon() {}

    public static void init() {
        LOGGER.info("[NeroMaps] common init");
        Services.init();
        NeroMapsConfig.init();
        NeroMapsTelemetry.init();
        ModDataComponents.init();
        ModSounds.init();
        ModBlocks.init();
        // Block entity types are set up after the blocks, and items after both, keeping
        // registration in the order the game content is declared.
        ModBlockEntities.init();
        ModItems.init();
        ModMenus.init();
        ModCreativeTab.init();
        NeroMapsData.init();
        // Per-player store; erasing a player's data also notifies MapServer.
        PlayerStore.init();
        // The callback is attached only after the store is initialised.
        PlayerStore.onErased(MapServer::erased);
        // Layer registry, then the survival layers registered into it.
        LayerService.init();
        SurvivalLayers.register();
        // Networking and the link module start last, after every registry and layer they could
        // refer to exists.
        MapNetwork.init();
        MapsLinkModule.init();
    }
}
