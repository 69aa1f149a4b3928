package za.co.weldedor.neromaps.platform;

import java.nio.file.Path;
import java.util.List;

/** Read-only view of the loader environment, so common code needs no modloader API. */
public interface PlatformInfo {

    /** Human-readable loader name. */
    String getPlatformName();

    /** Whether the game is running inside a development environment. */
    boolean isDevelopmentEnvironment();

    /** Whether this is the client side. */
    boolean isClient();

    /** The NeroMaps version string. */
    String getModVersion();

    /** Whether another mod is present. */
    boolean isModLoaded(String modId);

    /** All loaded mod ids. */
    List<String> getLoadedModIds();

    /** The loader config directory. */
    Path getConfigDir();
}
