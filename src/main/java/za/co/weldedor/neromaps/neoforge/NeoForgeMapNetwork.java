package za.co.weldedor.neromaps.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import za.co.weldedor.neromaps.network.MapNetwork;

/**
 * The {@link MapNetwork} table on NeoForge's payload registration, fired on the mod bus.
 * NeoForge runs play handlers on the receiving side's main thread.
 */
public final class NeoForgeMapNetwork {

    /** The protocol version both sides must agree on. */
    private static final String VERSION = "1";

    private NeoForgeMapNetwork() {}

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener((RegisterPayloadHandlersEvent event) -> {
            PayloadRegistrar registrar = event.registrar(VERSION);
            for (MapNetwork.Entry<?> e : MapNetwork.entries()) {
                register(registrar, e);
            }
        });
    }

    private static <T extends CustomPacketPayload> void register(PayloadRegistrar registrar, MapNetwork.Entry<T> e) {
        if (e.toClient()) {
            registrar.playToClient(e.type(), e.codec(), (payload, context) -> e.handleOnClient(payload));
        } else {
            registrar.playToServer(e.type(), e.codec(), (payload, context) -> {
                if (context.player() instanceof ServerPlayer sender) {
                    e.handleOnServer(payload, sender);
                }
            });
        }
    }
}
