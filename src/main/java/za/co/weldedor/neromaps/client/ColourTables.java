/*
 * Builds the block map-colour table from all map_colours JSON files in the resource packs, plus
 * biome styling from one styles file, and publishes it through current(). A resource reload runs
 * reload(), which fills a new ColourTable and then loadBiomeStyles(), and only then swaps it into
 * the static current field. The static family, tag and resolved-biome collections are shared with
 * resolveBiome(), which runs lazily once per biome against whichever table is current at that
 * moment. Vanilla map colours serve as the fallback.
 */
package za.co.weldedor.neromaps.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.colour.ColourTable;

/**
 * The loaded map-colour table: vanilla {@code MapColor} as the baseline, the
 * mod's own bundled tables merged in, and every other pack's tables applied
 * as overrides.
 *
 * <p>Tables load through the resource pipeline via {@link
 * ResourceManagerReloadListener}, so a resource reload rebuilds them.
 */
public final class ColourTables implements ResourceManagerReloadListener {

    public static final ColourTables INSTANCE = new ColourTables();

    /**
     * Before the first reload, readers get a table that holds only the vanilla map-colour
     * fallback.
     */
    private static ColourTable current = ColourTable.empty(ColourTables::vanillaMapColour);

    public static ColourTable current() {
        return current;
    }

    private ColourTables() {}

    @Override
    public void onResourceManagerReload(ResourceManager rm) {
        reload(rm);
    }

    /** Loads every {@code map_colours/**}{@code .json} stack, in id order. */
    public static void reload(ResourceManager rm) {
        // Cleared before building the new table, which takes BlockTextureColours::sample as its
        // sampler.
        BlockTextureColours.clear();
        ColourTable t = new ColourTable(ColourTables::vanillaMapColour, BlockTextureColours::sample);
        int files = 0;
        try {
            var stacks = rm.listResourceStacks("map_colours", id -> id.getPath().endsWith(".json"));
            var ids = new ArrayList<Identifier>(stacks.keySet());
            // Ids are sorted by full string, namespace first, so merge order does not depend on
            // map iteration order.
            ids.sort((a, b) -> a.toString().compareTo(b.toString()));
            for (Identifier id : ids) {
                List<Resource> stack = stacks.get(id);
                for (int k = 0; k < stack.size(); k++) {
                    Resource resource = stack.get(k);
                    // Only the first resource of a stack in the neromaps namespace is merged as a
                    // base. Every later resource in that stack, and every resource under any other
                    // namespace, is applied with mergeOverride.
                    boolean bundled = k == 0 && id.getNamespace().equals("neromaps");
                    try (Reader reader = resource.openAsReader()) {
                        JsonElement e = JsonParser.parseReader(reader);
                        if (e.isJsonObject()) {
                            if (bundled) {
                                t.merge(e.getAsJsonObject());
                            } else {
                                t.mergeOverride(e.getAsJsonObject());
                            }
                            // Only files whose top level is a JSON object are counted. A valid
                            // file with any other top level is skipped silently.
                            files++;
                        }
                    } catch (Exception ex) {
                        NeroMapsCommon.LOGGER.debug("[NeroMaps] skipped a malformed colour table");
                    }
                }
            }
        } catch (RuntimeException ex) {
            // If listing itself fails, the table keeps only the vanilla fallback, and it is still
            // installed below.
            NeroMapsCommon.LOGGER.warn("[NeroMaps] could not list colour tables; using vanilla map colours");
        }
        loadBiomeStyles(rm, t);
        // Publishing happens last, so current() never returns a table that is only partly merged.
        current = t;
        NeroMapsCommon.LOGGER.debug("[NeroMaps] colour table: {} blocks from {} files", t.size(), files);
    }

    /** Biome styling: named colour families, assigned per biome id or per biome tag. */
    private static int defaultFamily = 0x7A5C8A;
    private static final HashMap<String, Integer> FAMILIES = new HashMap<>();
    /**
     * Each element is a pair: the biome tag key, then the family colour, kept in file order.
     */
    private static final ArrayList<Object[]> TAGS = new ArrayList<>(); // [TagKey<Biome>, Integer]
    /**
     * Marks biomes already handed to resolveBiome. It is cleared on reload, so each biome is
     * resolved again against the new table.
     */
    private static final HashMap<Holder<Biome>, Boolean> RESOLVED
            = new HashMap<>();

    /**
     * The file needs a "families" object, for example
     * {"families":{"jungle":"#00FF00"},"tags":[["#c:is_jungle","jungle"]]}. A missing or malformed
     * part throws, and the exception is caught below, but entries read before it stay loaded.
     */
    private static void loadBiomeStyles(ResourceManager rm, ColourTable t) {
        FAMILIES.clear();
        TAGS.clear();
        RESOLVED.clear();
        Optional<Resource> res = rm.getResource(Identifier.fromNamespaceAndPath("neromaps", "map/biome_styles.json"));
        if (res.isEmpty()) return;
        try (Reader reader = res.get().openAsReader()) {
            JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
            for (var e : o.getAsJsonObject("families").entrySet()) {
                FAMILIES.put(e.getKey(), hex(e.getValue().getAsString()));
            }
            // A family named "exotic" becomes the default style. Otherwise the previous
            // defaultFamily value is kept.
            defaultFamily = FAMILIES.getOrDefault("exotic", defaultFamily);
            t.setBiomeStyleDefault(defaultFamily);
            if (o.has("ids")) {
                for (var e : o.getAsJsonObject("ids").entrySet()) {
                    Integer c = FAMILIES.get(e.getValue().getAsString());
                    if (c != null) t.setBiomeStyle(e.getKey(), c);
                }
            }
            if (o.has("tags")) {
                for (JsonElement e : o.getAsJsonArray("tags")) {
                    String tag = e.getAsJsonArray().get(0).getAsString(); // "#c:is_jungle"
                    Integer c = FAMILIES.get(e.getAsJsonArray().get(1).getAsString());
                    // Tags that do not start with "#", or that name an unknown family, are
                    // dropped. The "#" is stripped before the id is parsed.
                    if (c != null && tag.startsWith("#")) {
                        TAGS.add(new Object[] {TagKey.create(Registries.BIOME,
                                Identifier.parse(tag.substring(1))), c});
                    }
                }
            }
        } catch (Exception ex) {
            NeroMapsCommon.LOGGER.debug("[NeroMaps] skipped malformed biome styles");
        }
    }

    /**
     * Resolves a biome exactly once: its grass/foliage/water hues sampled at
     * (0,0) feed the per-biome terrain colours, and the first matching tag
     * decides its style.
     */
    @SuppressWarnings("unchecked")
    static void resolveBiome(Holder<Biome> h, String id) {
        // The biome is marked before any work, so a biome whose colour lookup throws is still
        // never retried.
        if (RESOLVED.putIfAbsent(h, Boolean.TRUE) != null) return;
        ColourTable t = current;
        try {
            var b = h.value();
            t.setBiomeColours(id, b.getGrassColor(0, 0), b.getFoliageColor(), b.getWaterColor());
        } catch (RuntimeException | LinkageError ignored) {
            // colours unavailable; styling still applies
        }
        // Tags are tested in file order, and the first match sets the style and stops.
        for (Object[] tag : TAGS) {
            if (h.is((TagKey<Biome>) tag[0])) {
                t.setBiomeStyle(id, (Integer) tag[1]);
                return;
            }
        }
    }

    /** Vanilla map colour of a block, from Mojang's own data. */
    static int vanillaMapColour(String id) {
        // Returns -1 both for an unparsable id and for a block whose map colour is NONE or null.
        Identifier location = Identifier.tryParse(id);
        if (location == null) return -1;
        Block block = BuiltInRegistries.BLOCK.getValue(location);
        // The default state is queried against an empty block getter at the origin, so no live
        // world is needed.
        var color = block.defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        return color == null || color == MapColor.NONE ? -1 : color.col;
    }

    private static int hex(String s) {
        // A leading "#" is optional. For example, "#00FF00" and "00FF00" both parse to 65280.
        String h = s.startsWith("#") ? s.substring(1) : s;
        return Integer.parseInt(h, 16);
    }
}
