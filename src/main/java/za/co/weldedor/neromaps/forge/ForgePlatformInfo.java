/*
 * Answers the PlatformInfo queries from Forge's loader state. FMLEnvironment supplies the
 * development flag and the side, ModList supplies this mod's version and the loaded mod ids, and
 * FMLPaths supplies the config folder.
 */
package za.co.weldedor.neromaps.forge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.platform.PlatformInfo;

/** The loader environment as Forge reports it. */
public final class ForgePlatformInfo implements PlatformInfo {

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development is the inverse of the production flag.
        return !FMLEnvironment.production;
    }

    @Override
    public boolean isClient() {
        // Compares the physical distribution, so a dedicated server reports false and a client
        // hosting an integrated server reports true.
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override
    public String getModVersion() {
        IModFileInfo file = ModList.get().getModFileById(NeroMapsCommon.MOD_ID);
        // Reads the version of the mod file registered under MOD_ID, falling back to "unknown"
        // when ModList has no such file.
        return file == null ? "unknown" : file.versionString();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        // A fresh list is built on every call, holding one id per mod that ModList.getMods
        // reports.
        List<String> ids = new ArrayList<>();
        for (IModInfo mod : ModList.get().getMods()) {
            ids.add(mod.getModId());
        }
        return ids;
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
