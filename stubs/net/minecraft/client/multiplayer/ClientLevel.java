// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (host program; not served by any registry).
package net.minecraft.client.multiplayer;

import example.MixinApplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of a level. In the stand-in it mirrors a server level ({@link #mirror}): it reads and writes
 * the very same chunk objects and follows its clock.
 */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private @Nullable Level source;
    private @Nullable Long overworldClockTime;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, true);
    }

    /** Host: shares the server level's chunks and clock from now on. */
    public void mirror(Level server) {
        this.source = server;
        shareChunksWith(server);
        setSeaLevel(server.getSeaLevel());
    }

    /** Host: the level mirrored, or null. */
    public @Nullable Level source() {
        return source;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A block changed (the server's block-update packet): runs what the mods' mixins injected here. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        MixinApplier.runInjected(ClientLevel.class, "sendBlockUpdated", pos, oldState, newState, flags);
    }

    @Override
    public long getGameTime() {
        return source != null ? source.getGameTime() : super.getGameTime();
    }

    /** The overworld's clock (day time); the game time unless the host set it. */
    public long getOverworldClockTime() {
        return overworldClockTime != null ? overworldClockTime : getGameTime();
    }

    /** Host: sets the overworld clock the client shows. */
    public void setOverworldClockTime(long time) {
        this.overworldClockTime = time;
    }
}
