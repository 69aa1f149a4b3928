/*
 * Mod entrypoint run by Forge on load. It sets up common state, attaches the shared registration
 * provider to the mod bus and registers the network payloads. It then hooks server ticks, command
 * registration and server stopping into the map server.
 */
package za.co.weldedor.neromaps.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.command.MapCommands;
import za.co.weldedor.neromaps.server.MapServer;

/** NeroMaps Forge entrypoint. */
@Mod("neromaps")
public final class NeroMapsForge {
    public NeroMapsForge(FMLJavaModLoadingContext context) {
        NeroMapsCommon.LOGGER.info("[NeroMaps] Forge bootstrap");
        NeroMapsCommon.init();
        RegistrationProvider.attach(context.getModBusGroup());
        ForgeMapNetwork.register();
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> MapServer.tick(event.server()));
        RegisterCommandsEvent.BUS.addListener(event ->
                MapCommands.register(event.getDispatcher()));
        ServerStoppingEvent.BUS.addListener(event -> MapServer.stopping());
        // Client wiring runs only on the client distribution, so client-only classes are never
        // loaded on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientSetup.init(context);
        }
    }
}
