// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler (host loader; not served by any registry).
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handles one payload type where it arrives. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
