package za.co.weldedor.neromaps.survival;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.neromaps.block.MapBlockProperties;

/**
 * Exposes NeroMaps' signpost and trail-marker layers to NerolandCore's {@link MapLayerRegistry}.
 *
 * <p>Each layer is a scan of {@link PlacedIndex}, emitting markers that are inside the requested
 * bounds and within the layer's radius of the viewer, until the sink is full for that layer.
 */
public final class SurvivalLayers implements MapLayerProvider {
    public static final Identifier SIGNPOSTS = Identifier.fromNamespaceAndPath("neromaps", "signposts");
    public static final Identifier TRAIL_MARKERS = Identifier.fromNamespaceAndPath("neromaps", "trail_markers");

    /** Each layer's own sprite. */
    private static final Identifier SIGNPOST_ICON = Identifier.fromNamespaceAndPath("neromaps", "signpost");
    private static final Identifier TRAIL_ICON = Identifier.fromNamespaceAndPath("neromaps", "trail_marker");

    /** Pin visibility radii, in blocks from the viewer. */
    private static final int SIGNPOST_RADIUS = 128;
    private static final int TRAIL_RADIUS = 64;

    /**
     * Stops the same provider being added to the registry twice if register is called again.
     */
    private static boolean registered;

    /** Registers the provider once. */
    public static void register() {
        if (!registered) {
            registered = true;
            MapLayerRegistry.register(new SurvivalLayers());
        }
    }

    @Override
    public String modId() {
        return "neromaps";
    }

    @Override
    public List<MapLayerInfo> layers() {
        return LAYERS;
    }

    /** Emits the signpost and trail-marker waypoints within reach, from the placed index. */
    public void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink) {
        // The placed index is looked up by the dimension's identifier string, not by the key
        // itself.
        String dim = dimension.identifier().toString();

        for (PlacedIndex.Entry e : PlacedIndex.entries(dim, PlacedIndex.Kind.SIGNPOST)) {
            // Checked before each entry, so once the layer's cap is reached the remaining entries
            // are never sent.
            if (sink.isFull(SIGNPOSTS)) {
                break;
            }
            int x = e.pos().getX();
            int z = e.pos().getZ();
            // Signposts with shown set to false are skipped entirely. Trail markers have no such
            // test below.
            if (e.shown() && bounds.contains(x, z) && viewer.within(dimension, x, z, SIGNPOST_RADIUS)) {
                // The id embeds the packed block position, so a signpost at a given position
                // always gets the same marker id. 0xFF000000 forces full alpha. e.colour() must be
                // a valid index into MARKER_COLOURS.
                MapMarker.Builder b = MapMarker.builder("signpost/" + e.pos().asLong(),
                        SIGNPOSTS, dimension, e.pos())
                        .icon(SIGNPOST_ICON)
                        .argb(0xFF000000 | MapBlockProperties.MARKER_COLOURS[e.colour()]);
                // An empty label falls back to the translated block name, so a pin is never blank.
                b.label(e.label().isEmpty()
                        ? MapLabel.translatable("block.neromaps.signpost")
                        : MapLabel.literal(e.label()));
                sink.marker(b.build());
            }
        }

        // Runs even when the signpost layer is full, because the sink caps each layer separately.
        for (PlacedIndex.Entry e : PlacedIndex.entries(dim, PlacedIndex.Kind.TRAIL_MARKER)) {
            if (sink.isFull(TRAIL_MARKERS)) {
                break;
            }
            int x = e.pos().getX();
            int z = e.pos().getZ();
            if (bounds.contains(x, z) && viewer.within(dimension, x, z, TRAIL_RADIUS)) {
                sink.marker(MapMarker.builder("trail/" + e.pos().asLong(), TRAIL_MARKERS, dimension, e.pos())
                        .icon(TRAIL_ICON)
                        .argb(0xFF000000 | MapBlockProperties.MARKER_COLOURS[e.colour()])
                        .build());
            }
        }
    }

    /**
     * Static fields initialise in textual order, so the ids, icons and radii above are already set
     * here. Only the signpost layer declares its radius. Trail markers are still filtered by
     * TRAIL_RADIUS in query.
     */
    private static final List<MapLayerInfo> LAYERS = List.of(
            // Both layers are built from the server's placed index and proximity-gated.
            MapLayerInfo.proximityBuilt(SIGNPOSTS, "gui.neromaps.settings.layers.layer.signposts", SIGNPOST_ICON)
                    .withProximityRadius(SIGNPOST_RADIUS)
                    .withDefaults(true, true),
            MapLayerInfo.proximityBuilt(TRAIL_MARKERS, "gui.neromaps.settings.layers.layer.trail_markers", TRAIL_ICON)
                    .withDefaults(true, true));
}
