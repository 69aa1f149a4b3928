// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (host loader; not served by any registry).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;

/** The running loader: folders, side and the loaded mods. Null until the example starts it. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path configDir;
    private final EnvType environment;
    private final boolean development;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(Path configDir, EnvType environment, boolean development, List<ModContainer> mods) {
        this.configDir = configDir;
        this.environment = environment;
        this.development = development;
        for (ModContainer mod : mods) this.mods.put(mod.getMetadata().getId(), mod);
    }

    /**
     * Unlike Fabric Loader, this is null until start runs.
     */
    public static FabricLoader getInstance() {
        return instance;
    }

    /** Host: the launcher starts the loader once, before any entrypoint runs. */
    public static FabricLoader start(Path configDir, EnvType environment, boolean development,
            List<ModContainer> mods) {
        instance = new FabricLoader(configDir, environment, development, mods);
        return instance;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public boolean isDevelopmentEnvironment() {
        return development;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }
}
