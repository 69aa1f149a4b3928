// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder (host program; not served by any registry).
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
