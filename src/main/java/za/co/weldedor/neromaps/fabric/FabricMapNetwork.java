package za.co.weldedor.neromaps.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import za.co.weldedor.neromaps.network.MapNetwork;

/**
 * The {@link MapNetwork} table on Fabric networking. Fabric runs play receivers on the
 * server thread and the client thread, so the handlers are called as they arrive.
 */
public final class FabricMapNetwork {

    private FabricMapNetwork() {}

    /** Payload types of both directions, and the server receivers. */
    public static void registerCommon() {
        for (MapNetwork.Entry<?> e : MapNetwork.entries()) {
            registerCommon(e);
        }
    }

    /** The client receivers; client side only. */
    public static void registerClient() {
        for (MapNetwork.Entry<?> e : MapNetwork.entries()) {
            if (e.toClient()) {
                registerClient(e);
            }
        }
    }

    private static <T extends CustomPacketPayload> void registerCommon(MapNetwork.Entry<T> e) {
        if (e.toClient()) {
            PayloadTypeRegistry.playS2C().register(e.type(), e.codec());
        } else {
            PayloadTypeRegistry.playC2S().register(e.type(), e.codec());
            ServerPlayNetworking.registerGlobalReceiver(e.type(),
                    (payload, context) -> e.handleOnServer(payload, context.player()));
        }
    }

    private static <T extends CustomPacketPayload> void registerClient(MapNetwork.Entry<T> e) {
        ClientPlayNetworking.registerGlobalReceiver(e.type(), (payload, context) -> e.handleOnClient(payload));
    }
}
