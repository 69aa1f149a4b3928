// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder (host program; not served by any registry).
package net.minecraft.network.codec;

/** Writes a value into a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
