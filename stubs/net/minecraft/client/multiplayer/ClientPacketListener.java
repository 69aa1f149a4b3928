// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (host program; not served by any registry).
package net.minecraft.client.multiplayer;

/** The client's end of a connection to a server; one object per session (the mod only compares identities). */
public class ClientPacketListener {
    public ClientPacketListener(String serverName) {
    }
}
