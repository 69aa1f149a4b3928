package za.co.weldedor.neromaps.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LightLayer;

import za.co.weldedor.neromaps.settings.MinimapSettings;

/**
 * HUD/map readout lines in {@link #LINES}. Caches rebuild only when the
 * underlying value actually changes — the HUD reads them every frame, and
 * rebuilding the strings each frame is needless allocation.
 */
public final class Readouts {

    public static final int MAX = 6;

    /**
     * The live readout lines. Only the first {@link #count} entries are valid.
     */
    public static final String[] LINES = new String[MAX];

    public static int count;

    /**
     * True when the coordinate line is shown, and so is the first line.
     */
    public static boolean coordsFirst;

    private static int lx = Integer.MIN_VALUE, ly, lz;
    private static String coords = "";
    private static int lastFacing = -1;
    private static String facing = "";
    private static String lastBiome = "";
    private static String biome = "";
    private static String lastDim = "";
    private static String dim = "";
    private static int lastMinute = -1;
    private static String time = "";
    private static int lastLight = -1;
    private static String light = "";
    private static Language lastLanguage;

    private static final String[] DIRS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    /**
     * Rebuilds only what changed since last frame.
     * When the active language changes, invalidates all string-caches so
     * translated components re-resolve with the new locale.
     */
    public static void update(Minecraft mc, ClientLevel level, LocalPlayer player) {
        MinimapSettings s = ClientMap.SETTINGS;

        // Detect language change — invalidate all string caches so
        // translatable components re-translate with the new Language.
        Language lang = Language.getInstance();
        if (lang != lastLanguage) {
            lastLanguage = lang;
            invalidateTranslated();
        }

        int n = 0;
        BlockPos pos = player.blockPosition();

        if (s.showCoords) {
            if (pos.getX() != lx || pos.getY() != ly || pos.getZ() != lz) {
                lx = pos.getX();
                ly = pos.getY();
                lz = pos.getZ();
                // Plain numerals, never localised.
                coords = lx + ", " + ly + ", " + lz;
                AXIS[0] = Integer.toString(lx);
                AXIS[1] = Integer.toString(ly);
                AXIS[2] = Integer.toString(lz);
            }
            LINES[n++] = coords;
        }
        coordsFirst = s.showCoords;
        if (s.showFacing) {
            int f = Math.floorMod(Math.round(player.getYRot() / 45f), 8);
            if (f != lastFacing) {
                lastFacing = f;
                facing = Component.translatable("gui.neromaps.readout.facing."
                                + DIRS[f].toLowerCase(Locale.ROOT))
                        .getString();
            }
            LINES[n++] = facing;
        }
        if (s.showBiome) {
            String id = level.getBiome(pos)
                    .unwrapKey()
                    .map(k -> k.identifier().toString())
                    .orElse("");
            if (!id.equals(lastBiome)) {
                lastBiome = id;
                int c = id.indexOf(':');
                // Mods' biomes resolve through their own language files; the id
                // path is the fallback. Recomputed only on crossing a biome.
                biome = c < 0
                        ? id
                        : Component.translatableWithFallback(
                                        "biome." + id.substring(0, c) + "." + id.substring(c + 1),
                                        id.substring(c + 1))
                                .getString();
            }
            LINES[n++] = biome;
        }
        if (s.showDimension) {
            String id = ClientMap.dimensionId();
            if (!id.equals(lastDim)) {
                lastDim = id;
                int c = id.indexOf(':');
                String path = c < 0 ? id : id.substring(c + 1);
                dim = Component.translatableWithFallback("gui.neromaps.dimension." + id.replace(':', '.'), path)
                        .getString();
            }
            LINES[n++] = dim;
        }
        if (s.showTime) {
            long t = level.getOverworldClockTime();
            // Vanilla clock: 24000 ticks to the day, 6:00 at tick 0.
            int day = (int) Math.floorMod(t, 24000L);
            int minute = ((day / 1000) * 60 + (day % 1000) * 60 / 1000 + 360) % 1440;
            if (minute != lastMinute) {
                lastMinute = minute;
                int h = minute / 60;
                int m = minute % 60;
                time = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
            }
            LINES[n++] = time;
        }
        if (s.showLight) {
            int bl = level.getBrightness(LightLayer.BLOCK, pos);
            int sl = level.getBrightness(LightLayer.SKY, pos);
            int key = bl * 16 + sl;
            if (key != lastLight) {
                lastLight = key;
                // One format string lets a translator reshape the whole line.
                light = Component.translatable("gui.neromaps.readout.light", bl, sl)
                        .getString();
            }
            LINES[n++] = light;
        }
        count = n;
    }

    /**
     * The coordinate axis values (x, y, z) — rebuilt only when the position
     * changes, like the other caches.
     */
    public static final String[] AXIS = {"", "", ""};

    /**
     * Forces every translated string-cache to re-resolve on the next
     * {@link #update} call. Used on language switch.
     */
    private static void invalidateTranslated() {
        lastFacing = -1;
        lastBiome = null; // forces a rebuild even if the biome id is the same
        lastDim = null;
        lastLight = -1;
        // Coords and time are pure numerics — stable across locale changes.
    }

    /**
     * The overworld clock time.
     */
    public static long dayTime(ClientLevel level) {
        return level.getOverworldClockTime();
    }

    private Readouts() {}
}
