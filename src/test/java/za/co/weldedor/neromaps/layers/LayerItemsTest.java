/*
 * Unit-tests LayerItems.diff. It compares the items the server believes the client holds with a
 * new set, returns the upserts and the removals, and updates the sent map in place. Items of
 * layers in the held set stay even when the new set leaves them out.
 */
package za.co.weldedor.neromaps.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.server.layers.LayerItems;

/** The layer delta: what is sent, what is removed, and what the server then believes the client holds. */
class LayerItemsTest {

    /**
     * Builds an item with a given layer, id and colour. It uses shape 4 when coordinates are given
     * and 0 otherwise, and the other fields are fixed.
     */
    private static Payloads.LayerItem item(String layer, String id, int argb, int... coords) {
        return new Payloads.LayerItem(layer, id, coords.length == 0 ? 0 : 4, 1, 64, 2, "", "", false, List.of(),
                argb, 0, 0, coords, "");
    }

    private static Map<String, Payloads.LayerItem> map(Payloads.LayerItem... items) {
        Map<String, Payloads.LayerItem> m = new HashMap<>();
        for (Payloads.LayerItem i : items) m.put(i.key(), i);
        return m;
    }

    @Test
    void diffSendsOnlyChangesAndKeepsHeldLayers() {
        Payloads.LayerItem a = item("m:a", "1", 1);
        // An equal polygon is built separately below and must not count as a change, so
        // coordinates are compared by their content.
        Payloads.LayerItem poly = item("m:a", "p", 0, 0, 0, 5, 0, 0, 5);
        Payloads.LayerItem kept = item("m:slow", "k", 3);
        // The client is taken to hold four items, including "gone", which the next set leaves out.
        Map<String, Payloads.LayerItem> sent = map(a, poly, kept, item("m:a", "gone", 4));

        // m:slow is held, so its item k survives even though it is missing from the new set;
        // "gone" is removed, and only "new" is sent.
        LayerItems.Delta d = LayerItems.diff(sent, map(a, item("m:a", "p", 0, 0, 0, 5, 0, 0, 5), item("m:a", "new", 5)),
                Set.of("m:slow"));
        assertEquals(List.of("m:a|new"), d.upserts().stream().map(Payloads.LayerItem::key).toList());
        assertEquals(List.of("m:a|gone"), d.removed());
        // After the diff, the sent map reflects the client's new holdings.
        assertEquals(Set.of("m:a|1", "m:a|p", "m:a|new", "m:slow|k"), sent.keySet());

        // Changing only the colour of item 1 sends it again. With no held layers, "new" and k are
        // now removed.
        d = LayerItems.diff(sent, map(item("m:a", "1", 9), poly), Set.of());
        assertEquals(List.of(9), d.upserts().stream().map(Payloads.LayerItem::argb).toList());
        assertEquals(Set.of("m:a|new", "m:slow|k"), Set.copyOf(d.removed()));
        // Repeating the same diff against the updated sent map leaves nothing to send or remove.
        assertTrue(LayerItems.diff(sent, map(item("m:a", "1", 9), poly), Set.of()).isEmpty());
    }
}
