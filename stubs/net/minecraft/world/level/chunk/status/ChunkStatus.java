// Stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus (host program; not served by any registry).
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; chunks of this stand-in are always {@link #FULL}. */
public final class ChunkStatus {

    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
