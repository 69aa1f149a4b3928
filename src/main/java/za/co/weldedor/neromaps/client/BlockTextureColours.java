package za.co.weldedor.neromaps.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Live block colours taken from the loaded resource packs' textures, tried before the
 * colour table's base entries (a {@link za.co.weldedor.neromaps.colour.ColourTable.Sampler}).
 *
 * <p>A block's colour is the alpha-weighted average of its top texture
 * ({@code textures/block/<path>_top.png}, else {@code textures/block/<path>.png}), cached per
 * id until {@link #clear()}. A block without a readable texture declines, so the bundled
 * table and the game's map colours decide.
 */
public final class BlockTextureColours {

    /** Block id -> averaged RGB, or -1 when the block has no texture. */
    private static final Map<String, Integer> CACHE = new ConcurrentHashMap<>();

    private BlockTextureColours() {}

    /**
     * The texture colour of a block: RGB in bits 0-23 and the tint mode in bits 24-31 (that of
     * the base entry, else none), or a negative value to decline.
     */
    public static int sample(String blockId, int tint) {
        int rgb = CACHE.computeIfAbsent(blockId, BlockTextureColours::average);
        return rgb < 0 ? -1 : Math.max(0, tint) << 24 | rgb;
    }

    /** Forgets every sampled colour; called when the resources reload. */
    public static void clear() {
        CACHE.clear();
    }

    private static int average(String blockId) {
        Identifier id = Identifier.tryParse(blockId);
        Minecraft mc = Minecraft.getInstance();
        if (id == null || mc == null) return -1;
        for (String suffix : new String[] {"_top", ""}) {
            Optional<Resource> r = mc.getResourceManager().getResource(Identifier.fromNamespaceAndPath(
                    id.getNamespace(), "textures/block/" + id.getPath() + suffix + ".png"));
            if (r.isEmpty()) continue;
            try (InputStream in = r.get().open(); NativeImage img = NativeImage.read(in)) {
                long a = 0, red = 0, green = 0, blue = 0;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        int argb = img.getPixel(x, y);
                        int w = argb >>> 24;
                        a += w;
                        red += (argb >> 16 & 0xFF) * w;
                        green += (argb >> 8 & 0xFF) * w;
                        blue += (argb & 0xFF) * w;
                    }
                }
                return a == 0 ? -1 : (int) (red / a) << 16 | (int) (green / a) << 8 | (int) (blue / a);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }
}
