// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData (host program; not served by any registry).
package net.minecraft.client.multiplayer;

/** A server in the multiplayer list: its name and address. */
public class ServerData {
    public String ip;

    public ServerData(String name, String ip) {
        this.ip = ip;
    }
}
