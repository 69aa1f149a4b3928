// Stand-in for Forge's net.minecraftforge.network.PacketDistributor (host loader; not served by any registry).
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/** Where a channel sends a payload: one player's client, or the server. */
public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(true);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(false);

    private final boolean toClient;

    private PacketDistributor(boolean toClient) {
        this.toClient = toClient;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(toClient, (ServerPlayer) argument);
    }

    public PacketTarget noArg() {
        return new PacketTarget(toClient, null);
    }

    /** A resolved destination: {@code player}'s client, or the server when {@code toClient} is false. */
    public record PacketTarget(boolean toClient, ServerPlayer player) {
    }
}
