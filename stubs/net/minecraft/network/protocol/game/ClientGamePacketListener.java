// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (host program; not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's side of the play protocol. */
public interface ClientGamePacketListener extends PacketListener {
}
