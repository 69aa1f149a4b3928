// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags (host program; not served by any registry).
package net.minecraft.world.flag;

/** The feature flag sets the mod names. */
public final class FeatureFlags {

    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("minecraft:vanilla");

    private FeatureFlags() {
    }
}
