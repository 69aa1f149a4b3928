package za.co.weldedor.neromaps.server.layers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.neromaps.network.Payloads;

/** Pure conversions from the core map DTOs to wire items, and the delta maths. */
public final class LayerItems {
    private LayerItems() {}

    /** A map-core marker as a wire item. {@code fallbackIcon} is the layer's icon, used when the
     *  marker brought none of its own. The label travels as the provider gave it; its literal flag
     *  decides whether the text is shown as-is or translated on the client. */
    public static Payloads.LayerItem of(MapMarker m, @Nullable Identifier fallbackIcon) {
        Identifier icon = m.icon() != null ? m.icon() : fallbackIcon;
        MapLabel l = m.label();
        return new Payloads.LayerItem(m.layer().toString(), m.id(), 0,
                m.x(), m.y(), m.z(), icon == null ? "" : icon.toString(),
                l == null ? "" : l.text(), l != null && l.literal(),
                l == null ? List.of() : l.args(), m.argb(), 0, 0, new int[0], badge(m.details()));
    }

    /** The badge icon id derived from the first non-literal detail key that names a standing or a
     *  war side; empty when none does. */
    public static String badge(List<MapLabel> details) {
        for (MapLabel d : details) {
            if (d.literal()) continue;
            String t = d.text();
            int i = t.lastIndexOf(".standing.");
            if (i >= 0) {
                String kind = t.substring(i + ".standing.".length());
                if (kind.equals("hostile") || kind.equals("neutral") || kind.equals("friendly"))
                    return "neromaps:badge_" + kind;
            }
            int w = t.lastIndexOf(".war.side_");
            if (w >= 0)
                return switch (t.substring(w + ".war.side_".length())) {
                    case "a" -> "neromaps:badge_side_a";
                    case "b" -> "neromaps:badge_side_b";
                    case "none" -> "neromaps:badge_side_none";
                    default -> "neromaps:generic";
                };
        }
        return "";
    }

    /** Layers that start hidden on the minimap, whatever their provider's default. */
    public static final Set<String> MINIMAP_OFF_BY_DEFAULT =
            Set.of("nerosecurity:installation_devices");

    /** A map-core area as a wire item: shape 1 rect, 2 circle, 3 chunks, 4 polygon. */
    public static Payloads.LayerItem of(MapArea a) {
        MapBounds b = a.bounds();
        MapLabel l = a.style().label();
        int shape;
        int[] coords;
        if (a instanceof MapArea.Rect r) {
            shape = 1;
            coords = new int[] {r.minX(), r.minZ(), r.maxX(), r.maxZ()};
        } else if (a instanceof MapArea.Circle c) {
            shape = 2;
            coords = new int[] {c.centreX(), c.centreZ(), c.radius()};
        } else if (a instanceof MapArea.Chunks ch) {
            shape = 3;
            long[] packed = ch.chunks();
            coords = new int[packed.length * 2];
            for (int i = 0; i < packed.length; i++) {
                coords[i * 2] = MapArea.Chunks.chunkX(packed[i]);
                coords[i * 2 + 1] = MapArea.Chunks.chunkZ(packed[i]);
            }
        } else if (a instanceof MapArea.Polygon p) {
            shape = 4;
            coords = p.xz();
        } else {
            shape = 1;
            coords = new int[] {b.minX(), b.minZ(), b.maxX(), b.maxZ()};
        }
        return new Payloads.LayerItem(a.layer().toString(), a.id(), shape,
                b.centreX(), 0, b.centreZ(), "",
                l == null ? "" : l.text(), l != null && l.literal(),
                l == null ? List.of() : l.args(), 0,
                a.style().fillArgb(), a.style().borderArgb(), coords, "");
    }

    /** The delta between what the client holds and what is true now, applied to the stored map. */
    public record Delta(List<Payloads.LayerItem> upserts, List<String> removed) {
        public boolean isEmpty() {
            return upserts.isEmpty() && removed.isEmpty();
        }
    }

    /**
     * Diff the true items against what the client holds and carry the stored map forward to the
     * truth - in place, so the caller's reference stays valid. Items of {@code keepLayers} that are
     * missing from {@code now} survive in the stored map and are not reported as removed.
     */
    public static Delta diff(Map<String, Payloads.LayerItem> sent,
                             Map<String, Payloads.LayerItem> now, Set<String> keepLayers) {
        List<Payloads.LayerItem> up = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (Map.Entry<String, Payloads.LayerItem> e : now.entrySet()) {
            Payloads.LayerItem old = sent.get(e.getKey());
            if (old == null || !old.equals(e.getValue())) up.add(e.getValue());
        }

        // What the client will hold AFTER this delta - the stored map must track that, not the
        // truth, or a kept layer's items would sit unreported in next tick's remove pass.
        Map<String, Payloads.LayerItem> next = new HashMap<>(now);
        for (Map.Entry<String, Payloads.LayerItem> e : sent.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                if (keepLayers.contains(e.getValue().layer())) next.put(e.getKey(), e.getValue());
                else removed.add(e.getKey());
            }
        }
        sent.clear();
        sent.putAll(next);
        return new Delta(up, removed);
    }
}
