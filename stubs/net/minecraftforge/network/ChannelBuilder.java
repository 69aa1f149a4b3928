// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder (host loader; not served by any registry).
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

/** Builds a named network channel. */
public final class ChannelBuilder {
    private final Identifier name;
    private int version = 0;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    /** A channel carrying {@code CustomPacketPayload}s with their stream codecs. */
    public PayloadChannel payloadChannel() {
        return new PayloadChannel(name, version);
    }
}
