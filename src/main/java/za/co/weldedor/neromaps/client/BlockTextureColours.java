package za.co.weldedor.neromaps.client;

/**
 * Live block colours taken from the loaded resource packs' textures, tried before the
 * colour table's base entries (a {@link za.co.weldedor.neromaps.colour.ColourTable.Sampler}).
 *
 * <p>Texture sampling, and the per-id cache that {@link #clear()} empties on a resource
 * reload, come with the client-map work; until then every block declines, so the bundled
 * table and the game's map colours decide.
 */
public final class BlockTextureColours {

    private BlockTextureColours() {}

    /**
     * The texture colour of a block: RGB in bits 0-23 and the tint mode in bits 24-31, or a
     * negative value to decline.
     */
    public static int sample(String blockId, int tint) {
        return -1;
    }

    /** Forgets every sampled colour; called when the resources reload. */
    public static void clear() {
        // nothing is sampled yet
    }
}
