// Stand-in for Minecraft's net.minecraft.network.PacketListener (host program; not served by any registry).
package net.minecraft.network;

/** Something that handles packets of one protocol side. */
public interface PacketListener {
}
