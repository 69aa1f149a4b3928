// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (host loader; not served by any registry).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** What the loader hands a mod's constructor: its id and its own bus group (the mod bus). */
public final class FMLJavaModLoadingContext {
    private final String modId;
    private final BusGroup modBusGroup;

    /** Host: made by the launcher for the mod it constructs. */
    public FMLJavaModLoadingContext(String modId, BusGroup modBusGroup) {
        this.modId = modId;
        this.modBusGroup = modBusGroup;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    public String getModId() {
        return modId;
    }
}
