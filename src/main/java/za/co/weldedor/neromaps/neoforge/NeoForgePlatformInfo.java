/*
 * Answers the loader questions from NeoForge's own state: FMLEnvironment gives the side and the
 * production flag, ModList gives versions and loaded mods, and FMLPaths gives the config
 * directory. Each call reads that state afresh, with nothing cached here.
 */
package za.co.weldedor.neromaps.neoforge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.platform.PlatformInfo;

/** The loader environment as NeoForge reports it. */
public final class NeoForgePlatformInfo implements PlatformInfo {

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development is simply the negation of NeoForge's production flag.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.getDist() == Dist.CLIENT;
    }

    @Override
    public String getModVersion() {
        IModFileInfo file = ModList.get().getModFileById(NeroMapsCommon.MOD_ID);
        // Falls back to "unknown" when no mod file carries this mod's id.
        return file == null ? "unknown" : file.versionString();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        // A new list on each call, in the order ModList reports its mods.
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
