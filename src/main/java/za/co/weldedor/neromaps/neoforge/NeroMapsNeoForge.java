/*
 * Bootstraps the mod under NeoForge: the loader constructs this class with the mod event bus,
 * which runs common init, hooks registration and networking onto that bus, subscribes server tick,
 * command and shutdown handlers on the game bus, and adds client wiring only on a physical client.
 */
package za.co.weldedor.neromaps.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.command.MapCommands;
import za.co.weldedor.neromaps.server.MapServer;

/**
 * NeoForge entry point. Platform-agnostic init is delegated to {@link NeroMapsCommon},
 * networking to {@link NeoForgeMapNetwork}, and client wiring to {@link NeoForgeClientSetup}.
 */
@Mod("neromaps")
public final class NeroMapsNeoForge {
    public NeroMapsNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        NeroMapsCommon.LOGGER.info("[NeroMaps] NeoForge bootstrap");
        // Common init runs before the registration provider is attached and before networking is
        // registered.
        NeroMapsCommon.init();

        RegistrationProvider.attach(modEventBus);
        NeoForgeMapNetwork.register(modEventBus);

        // MapServer.tick receives the running server after each server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> MapServer.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                MapCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> MapServer.stopping());

        // Dedicated servers skip this branch, so NeoForgeClientSetup and the client classes it
        // references are never touched there.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            NeoForgeClientSetup.init(modEventBus);
        }
    }
}
