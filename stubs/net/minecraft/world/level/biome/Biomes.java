// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes (host program; not served by any registry).
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The biome keys the stand-in levels use, with their {@link Biome} values and holders. */
public final class Biomes {

    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new LinkedHashMap<>();

    static {
        put(PLAINS, new Biome(0x91BD59, 0x77AB2F, 0x3F76E4));
        put(DESERT, new Biome(0xBFB755, 0xAEA42A, 0x3F76E4));
        put(OCEAN, new Biome(0x8EB971, 0x71A74D, 0x3F76E4));
        put(NETHER_WASTES, new Biome(0xBFB755, 0xAEA42A, 0x3F76E4));
        put(THE_END, new Biome(0x8EB971, 0x71A74D, 0x3F76E4));
    }

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("minecraft", name));
    }

    private static void put(ResourceKey<Biome> key, Biome biome) {
        HOLDERS.put(key, Holder.Reference.createStandAlone(key, biome));
    }

    /** Host: the holder of a biome above (PLAINS for an unknown key). */
    public static Holder<Biome> holder(ResourceKey<Biome> key) {
        Holder<Biome> h = HOLDERS.get(key);
        return h == null ? HOLDERS.get(PLAINS) : h;
    }

    /** Host: the biome a new chunk of a level starts with. */
    public static ResourceKey<Biome> defaultFor(ResourceKey<Level> dimension) {
        if (Level.NETHER.equals(dimension)) return NETHER_WASTES;
        if (Level.END.equals(dimension)) return THE_END;
        return PLAINS;
    }
}
