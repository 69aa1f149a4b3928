/*
 * Bootstraps the mod on Fabric: runs the shared setup and the common network registration, then
 * attaches MapServer to the server tick and shutdown events and MapCommands to command
 * registration.
 */
package za.co.weldedor.neromaps.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.command.MapCommands;
import za.co.weldedor.neromaps.server.MapServer;

/**
 * Fabric main entry point.
 */
public final class NeroMapsFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        NeroMapsCommon.LOGGER.info("[NeroMaps] Fabric bootstrap");
        NeroMapsCommon.init();
        FabricMapNetwork.registerCommon();
        // Fires at the end of every server tick, so MapServer.tick runs after that tick's world
        // updates are done.
        ServerTickEvents.END_SERVER_TICK.register(MapServer::tick);
        CommandRegistrationCallback.EVENT.register((dispatcher, dedicated, purpose) ->
                MapCommands.register(dispatcher));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> MapServer.stopping());
    }
}
