// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (host program; not served by any registry).
package net.minecraft.world.level.storage;

/** A place inside a world folder, relative to its root. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
