package za.co.weldedor.neromaps.platform;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.fabric.FabricNetworkPlatform;
import za.co.weldedor.neromaps.fabric.FabricPlatformInfo;
import za.co.weldedor.neromaps.forge.ForgeNetworkPlatform;
import za.co.weldedor.neromaps.forge.ForgePlatformInfo;
import za.co.weldedor.neromaps.neoforge.NeoForgeNetworkPlatform;
import za.co.weldedor.neromaps.neoforge.NeoForgePlatformInfo;

/**
 * The loader services for the running game: set once by {@link #init()}, before anything
 * else in common init reads them.
 */
public final class Services {

    /** The running loader's environment; null until {@link #init()}. */
    public static PlatformInfo PLATFORM;

    /** The running loader's packet transport; null until {@link #init()}. */
    public static NetworkPlatform NETWORK;

    private Services() {}

    /**
     * Picks the pair of the loader that is running: Fabric when its loader is up, NeoForge
     * when its environment has a side, Forge otherwise. Each probe names only its own
     * loader's classes, so a missing loader is simply not the running one.
     */
    public static void init() {
        if (fabricRunning()) {
            PLATFORM = new FabricPlatformInfo();
            NETWORK = new FabricNetworkPlatform();
        } else if (neoForgeRunning()) {
            PLATFORM = new NeoForgePlatformInfo();
            NETWORK = new NeoForgeNetworkPlatform();
        } else {
            PLATFORM = new ForgePlatformInfo();
            NETWORK = new ForgeNetworkPlatform();
        }
        NeroMapsCommon.LOGGER.info("[NeroMaps] running on {}", PLATFORM.getPlatformName());
    }

    private static boolean fabricRunning() {
        try {
            return net.fabricmc.loader.api.FabricLoader.getInstance() != null;
        } catch (LinkageError e) {
            return false;
        }
    }

    private static boolean neoForgeRunning() {
        try {
            return net.neoforged.fml.loading.FMLEnvironment.getDist() != null;
        } catch (LinkageError e) {
            return false;
        }
    }
}
