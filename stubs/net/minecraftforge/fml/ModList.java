// Stand-in for Forge's net.minecraftforge.fml.ModList (host loader; not served by any registry).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

/** The loaded mods; empty until the launcher starts Forge. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, Info> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Host: the launcher adds each mod it loads. */
    public void add(String modId, String version) {
        mods.put(modId, new Info(modId, version));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public List<IModInfo> getMods() {
        return new ArrayList<>(mods.values());
    }

    /** The mod's file, or null when no such mod is loaded. */
    public IModFileInfo getModFileById(String modId) {
        return mods.get(modId);
    }

    private record Info(String getModId, String versionString) implements IModInfo, IModFileInfo {
    }
}
