/*
 * Answers the PlatformInfo queries by asking FabricLoader's singleton on each call: the platform
 * name, the development flag, the client environment, this mod's version, the loaded mod ids and
 * the config folder. Nothing is cached, so every answer reflects the loader's state at call time.
 */
package za.co.weldedor.neromaps.fabric;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.platform.PlatformInfo;

/** The loader environment as Fabric reports it. */
public final class FabricPlatformInfo implements PlatformInfo {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public boolean isClient() {
        // True only in the client environment, which includes a client running an integrated
        // server.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public String getModVersion() {
        // Takes the friendly version string from the mod metadata, or "unknown" when no container
        // is registered under MOD_ID.
        return FabricLoader.getInstance().getModContainer(NeroMapsCommon.MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        // A fresh list is built on every call, holding one id per container that getAllMods
        // returns.
        List<String> ids = new ArrayList<>();
        for (ModContainer c : FabricLoader.getInstance().getAllMods()) {
            ids.add(c.getMetadata().getId());
        }
        return ids;
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
