package za.co.weldedor.neromaps.colour;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Block id -> packed colour, built from colours JSON documents with a
 * {@code blocks} and a {@code biomes} section.
 *
 * <p>
 * Blocks resolve through an override layer, an optional live sampler, the base
 * entries and finally a fallback. Biomes carry {grass, foliage, water} tints.
 */
public final class ColourTable {
    /**
     * Tint modes sit in bits 24-31 of a packed colour; the renderer multiplies the rgb by the
     * biome colour that the mode selects.
     */
    public static final int TINT_NONE = 0;
    public static final int TINT_GRASS = 1;
    public static final int TINT_FOLIAGE = 2;
    /** Tinted by the biome water colour. */
    public static final int TINT_WATER = 3;

    /** Default biome tints for biomes without an entry. */
    public static final int DEFAULT_GRASS = 0x7fb238;
    public static final int DEFAULT_FOLIAGE = 0x59AE30;
    public static final int DEFAULT_WATER = 0x3F76E4;

    /** Neutral grey for ids that neither the table nor the fallback can colour. */
    public static final int UNKNOWN = 0x7F7F7F;

    /** Global counter; each new table and each real biome tint change takes a fresh value. */
    private static int versions;

    /**
     * Packed colours (rgb plus tint mode) from merge(); a later merge replaces a whole entry, tint
     * included.
     */
    private final HashMap<String, Integer> blocks = new HashMap<>();

    /** Override layer: its entries win over {@link #blocks} at lookup time. */
    private final HashMap<String, Integer> overrides = new HashMap<>();

    // Memo for block(): a tile only carries a few hundred distinct ids but is
    // queried once per column. Cleared by merge, so it never outlives a change
    // to the entries.
    private final HashMap<String, Integer> resolved = new HashMap<>();

    /**
     * {grass, foliage, water} per biome id. Both merge entry points write here, so the override
     * layer has no biome section of its own.
     */
    private final HashMap<String, int[]> biomes = new HashMap<>();

    /** Biome tints reported live; they win over {@link #biomes}. */
    private final HashMap<String, int[]> liveBiomes = new HashMap<>();

    /** Last-resort colour for ids the table does not know. */
    private final Fallback fallback;

    /** Default tints for biomes with no entry. */
    private static final int[] NEUTRAL = {DEFAULT_GRASS, DEFAULT_FOLIAGE, DEFAULT_WATER};

    /** Optional sampler tried before the base entries; may be {@code null}. */
    @Nullable
    private final Sampler sampler;

    /** Taken from {@link #versions} at construction and on a real biome tint change. */
    private int version;

    /** How many lookups the fallback answered. */
    private int fallbacks;

    /** Last-resort colour for an id the table does not know at all. */
    @FunctionalInterface
    public interface Fallback {
        /** RGB for an unknown block id, or a negative value to decline. */
        int rgb(String id);
    }

    /**
     * Live colour source tried before the base entry. {@code tint} is the tint
     * mode of the base entry, or -1 if there is none. Returns a packed colour,
     * or a negative value to decline.
     */
    @FunctionalInterface
    public interface Sampler {
        int sample(String id, int tint);
    }

    public ColourTable(Fallback fallback) {
        this(fallback, null);
    }

    public ColourTable(Fallback fallback, @Nullable Sampler sampler) {
        this.fallback = fallback;
        this.sampler = sampler;
        // Each table takes a distinct version starting at 1, so a cache resolved against another
        // table, or one still at -1, never matches.
        this.version = ++versions;
    }

    /**
     * A table with no entries: every block goes through the fallback and biomes
     * use {@link #NEUTRAL}.
     */
    public static ColourTable empty(Fallback fallback) {
        return new ColourTable(fallback);
    }

    /** Version of this table's colours; caches compare against it. */
    public int version() {
        return this.version;
    }

    public int size() {
        // Counts the union of base and override ids: an override for an id already in the base is
        // not counted twice.
        int n = this.blocks.size();
        for (String k : this.overrides.keySet()) {
            if (!this.blocks.containsKey(k)) {
                n++;
            }
        }
        return n;
    }

    /** Number of lookups the fallback has answered. */
    public int fallbackCount() {
        return this.fallbacks;
    }

    /** Overlays one colours JSON document. Later merges win. */
    public void merge(JsonObject json) {
        merge(json, this.blocks);
    }

    /**
     * Overlays a document of the same shape into the override layer, which wins
     * over the base entries and can add blocks they do not know about.
     */
    public void mergeOverride(JsonObject json) {
        merge(json, this.overrides);
    }

    private void merge(JsonObject json, HashMap<String, Integer> into) {
        this.resolved.clear(); // memoised lookups may now be stale
        JsonElement b = json.get("blocks");
        if (b != null && b.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : b.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject())
                    continue;
                JsonObject o = e.getValue().getAsJsonObject();
                // -1 marks an absent or malformed colour, since any six-hex-digit value is at most
                // 0xffffff.
                int rgb = hex(o.get("rgb"), -1);
                if (rgb < 0)
                    continue; // missing or malformed colour, nothing to merge.
                into.put(e.getKey(), pack(rgb, tint(o.get("tint"))));
            }
        }
        JsonElement bi = json.get("biomes");
        if (bi != null && bi.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : bi.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject())
                    continue;
                JsonObject o = e.getValue().getAsJsonObject();
                // A channel missing from this document takes its default, not the biome's
                // previously merged value.
                this.biomes.put(e.getKey(), new int[] {
                        hex(o.get("grass"), DEFAULT_GRASS),
                        hex(o.get("foliage"), DEFAULT_FOLIAGE),
                        hex(o.get("water"), DEFAULT_WATER) });
            }
        }
    }

    /**
     * Packed colour for a block id. Results are memoised per id until the next
     * merge.
     */
    public int block(String id) {
        // Fallback results are memoised too, so fallbackCount() grows once per unknown id until
        // the next merge clears the memo.
        Integer v = this.resolved.get(id);
        if (v != null)
            return v;
        int packed = resolve(id);
        this.resolved.put(id, packed);
        return packed;
    }

    /** Override, then sampler, then base entry, then fallback. */
    private int resolve(String id) {
        // Overridden ids return before the sampler, so it is never consulted for them.
        Integer o = this.overrides.get(id);
        if (o != null)
            return o;
        Integer b = this.blocks.get(id);
        Sampler s = this.sampler;
        if (s != null) {
            int sampled;
            try {
                // The sampler receives the base tint mode, or -1 when the id has no base entry;
                // its result is returned as is, so its top byte is taken as the tint mode.
                sampled = s.sample(id, b == null ? -1 : tint(b));
            } catch (RuntimeException | LinkageError e) {
                sampled = -1; // a failing sampler must not break rendering.
            }
            // Zero (black, no tint) counts as an answer; only negative values fall through.
            if (sampled >= 0)
                return sampled;
        }
        if (b != null)
            return b;
        int rgb;
        try {
            // A throwing fallback is treated as declining; the lookup is still counted and
            // coloured UNKNOWN.
            rgb = this.fallback.rgb(id);
        } catch (RuntimeException e) {
            rgb = -1;
        }
        this.fallbacks++;
        // Fallback colours are always untinted.
        return pack(rgb < 0 ? UNKNOWN : rgb, TINT_NONE);
    }

    /** True when the base or override layer has an entry for id. */
    public boolean hasEntry(String id) {
        return this.blocks.containsKey(id) || this.overrides.containsKey(id);
    }

    /** {grass, foliage, water} for a biome id: live tints, then merged entries, then defaults. */
    public int[] biome(String id) {
        int[] v = this.liveBiomes.get(id);
        if (v != null)
            return v;
        v = this.biomes.get(id);
        return v != null ? v : NEUTRAL;
    }

    /**
     * Registers a biome's live tints. Bumps {@link #version} only when they
     * differ from what the biome resolved to before.
     */
    public void setBiomeColours(String id, int grass, int foliage, int water) {
        // Only the low 24 bits are kept, so callers may pass ARGB values.
        int[] v = {grass & 0xffffff, foliage & 0xffffff, water & 0xffffff };
        int[] old = this.liveBiomes.put(id, v);
        // A first report is compared with what biome() returned before it (merged entry or
        // defaults), later ones with the previous report. Reporting the defaults for an unlisted
        // biome therefore does not bump the version.
        if (old == null ? !Arrays.equals(v, mergedBiome(id)) : !Arrays.equals(v, old)) {
            this.version = ++versions;
        }
    }

    /** Merged-entry-only lookup, for change detection in {@link #setBiomeColours}. */
    private int[] mergedBiome(String id) {
        int[] v = this.biomes.get(id);
        return v != null ? v : NEUTRAL;
    }

    /**
     * Flat colour per biome for {@link MapStyle#BIOME}, with a default for
     * biomes that have none.
     */
    private final HashMap<String, Integer> biomeStyle = new HashMap<>();

    private int biomeStyleDefault = 0x7A5C8A;

    public void setBiomeStyle(String biomeId, int rgb) {
        this.biomeStyle.put(biomeId, rgb & 0xffffff);
    }

    public void setBiomeStyleDefault(int rgb) {
        this.biomeStyleDefault = rgb & 0xffffff;
    }

    /** Flat biome colour for id, or the default. */
    public int biomeStyle(String id) {
        Integer v = this.biomeStyle.get(id);
        return v != null ? v : this.biomeStyleDefault;
    }

    // ---- packed layout: bits 0-23 rgb, bits 24-31 tint mode ----

    public static int rgb(int packed) {
        return packed & 0xffffff;
    }

    public static int tint(int packed) {
        // Unsigned shift, so tint modes 0..255 come back without sign extension.
        return packed >>> 24;
    }

    private static int pack(int rgb, int tint) {
        return (tint << 24) | (rgb & 0xffffff);
    }

    private static int tint(JsonElement e) {
        if (e == null || !e.isJsonPrimitive())
            return TINT_NONE;
        // Any unrecognised tint string means no tint.
        return switch (e.getAsString()) {
            case "grass" -> TINT_GRASS;
            case "foliage" -> TINT_FOLIAGE;
            case "water" -> TINT_WATER;
            default -> TINT_NONE;
        };
    }

    /** Six-hex-digit rgb; fallbackValue for anything else. */
    private static int hex(JsonElement e, int fallbackValue) {
        if (e == null || !e.isJsonPrimitive())
            return fallbackValue;
        String s = e.getAsString();
        // Exactly six digits: a leading '#' or three-digit shorthand is rejected.
        if (s.length() != 6)
            return fallbackValue;
        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException ex) {
            return fallbackValue;
        }
    }
}
