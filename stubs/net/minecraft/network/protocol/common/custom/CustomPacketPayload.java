// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (host program; not served by any registry).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own packet, named by its type. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a payload kind. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
