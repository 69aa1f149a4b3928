// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata (host loader; not served by any registry).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a mod's fabric.mod.json says about it. */
public final class ModMetadata {
    private final String id;
    private final Version version;

    /**
     * The name is dropped, and there is no getName.
     */
    public ModMetadata(String id, String name, String version) {
        this.id = id;
        this.version = Version.parse(version);
    }

    public String getId() {
        return id;
    }

    public Version getVersion() {
        return version;
    }
}
