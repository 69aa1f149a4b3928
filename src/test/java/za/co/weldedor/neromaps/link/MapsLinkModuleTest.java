/*
 * Drives module neromaps end to end through NeroLinkRegistry, as a link client would: snapshots
 * read named sections with string parameters, and actions send a JSON object and return a
 * LinkActionResult. One test starts the example game and checks the answers given before it runs.
 * It then works through waypoints, share offers, the dimension, layer, tile and palette sections,
 * the event topics published to the dev player and the action rate limit. The helpers turn flat
 * parameter pairs into the map the registry takes and pull single strings out of the JSON it
 * returns.
 */
package za.co.weldedor.neromaps.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.Example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.server.tiles.LinkTiles;

/** NeroLink: a link client reads the sections and runs the actions of module {@code neromaps} through the registry. */
class MapsLinkModuleTest {
    /**
     * The example's dev player, who makes most calls below; a second player joins later as Alex.
     */
    static final UUID DEV = Example.DEV_UUID;

    /**
     * Static, so JUnit makes one directory for the class, where the example game keeps its files
     * and where the tiles listener below finds its tiles folder.
     */
    @TempDir
    static Path dir;

    /**
     * Reads parameters as key, value pairs: snap(DEV, "tiles", "dim", "minecraft:overworld") gives
     * the map {dim=minecraft:overworld}; an odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    static JsonObject snap(UUID who, String section, String... params) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
        return NeroLinkRegistry.snapshot("neromaps", who, section, p);
    }

    /**
     * Gson's JsonParser.parseString reads leniently, which is why callers can pass unquoted keys
     * and single-quoted strings such as {id:'w1'}.
     */
    static LinkActionResult act(UUID who, String action, String json) {
        return NeroLinkRegistry.execute("neromaps", who, action, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Takes the string under key in the first element of the named array; an empty array throws
     * rather than giving null.
     */
    static String first(JsonObject o, String array, String key) {
        return o.getAsJsonArray(array).get(0).getAsJsonObject().get(key).getAsString();
    }

    /**
     * Follows a dotted path through the result's data: "grant.id" descends into object grant and
     * returns its id as a string; every part but the last must name a JSON object.
     */
    static String data(LinkActionResult r, String path) {
        JsonObject o = r.data();
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) o = o.getAsJsonObject(keys[i]);
        return o.get(keys[keys.length - 1]).getAsString();
    }

    @Test
    void sectionsActionsAndEvents() throws InterruptedException {
        Example game = Example.start(dir);
        // A thread-safe list, so the bus can add events while the test later streams over it.
        List<LinkEvent> events = new CopyOnWriteArrayList<>();
        NeroLinkRegistry.eventBus().subscribe(events::add);
        // Before the first tick the module answers an action with not_running and marks a snapshot
        // offline.
        assertEquals("not_running", act(DEV, "waypoint_add", "{}").message());
        assertTrue(snap(DEV, "waypoints").get("offline").getAsBoolean());
        // After these ticks actions are accepted; Alex joins so that shares have a second player.
        game.tick(25);
        game.run("join Alex");
        UUID alex = game.server.getPlayerList().getPlayerByName("Alex").getUUID();

        String wp = "{name:'Camp',dim:'minecraft:overworld',x:1,y:70,z:2}";
        // The dev player's first waypoint gets id w1, read from data.waypoint.id.
        assertEquals("w1", data(act(DEV, "waypoint_add", wp), "waypoint.id"));
        // An empty name is refused with the message bad_name, and an unknown dimension with a
        // VALIDATION error, so neither takes an id.
        assertEquals("bad_name", act(DEV, "waypoint_add", wp.replace("Camp", "")).message());
        assertEquals(LinkActionResult.Error.VALIDATION, act(DEV, "waypoint_add", wp.replace("overworld", "moon")).error());
        // Edits by inserting id:'w1' into the same object and renaming Camp to Base.
        act(DEV, "waypoint_edit", wp.replace("{", "{id:'w1',").replace("Camp", "Base"));
        // A few ticks let the change reach the client state before it is read.
        game.tick(3);
        assertEquals("Base", ClientState.INSTANCE.own().get(0).name());
        // The snapshot still lists w1 after the rename, so an edit keeps the id.
        assertEquals("w1", first(snap(DEV, "waypoints"), "waypoints", "id"));
        assertTrue(act(DEV, "waypoint_delete", "{id:'w1'}").isOk());
        game.tick(3);
        assertTrue(ClientState.INSTANCE.own().isEmpty());

        // Alex's waypoint Mine; the offer below names waypoint w1, and the later accept expects
        // Mine in the dev player's shared list.
        act(alex, "waypoint_add", wp.replace("Camp", "Mine"));
        String offer = "{player:'Dev',scope:'WAYPOINT',waypointId:'w1'}";
        assertTrue(act(alex, "share_offer", offer).isOk());
        game.tick(3);
        // The dev player is told about the waiting request in chat; on failure the message prints
        // every line seen.
        assertTrue(game.lines().contains("[chat] You have 1 share request(s) waiting: /neromaps share list"), game.lines().toString());
        // The request id comes from the dev player's shares snapshot, and accepting returns the
        // grant id under data.grant.id.
        String request = first(snap(DEV, "shares"), "requests", "requestId");
        String grant = data(act(DEV, "share_accept", "{request:'" + request + "'}"), "grant.id");
        game.tick(3);
        assertEquals("Mine", ClientState.INSTANCE.shared().get(0).waypoint().name());
        // The same grant shows in Alex's outgoing list, and that id is revoked next with direction
        // outgoing.
        assertEquals(grant, first(snap(alex, "shares"), "outgoing", "id"));
        assertTrue(act(alex, "share_revoke", "{grantId:'" + grant + "',direction:'outgoing'}").isOk());
        game.tick(3);
        assertTrue(ClientState.INSTANCE.shared().isEmpty());
        // A fresh offer, read again by its new request id, so decline acts on a pending request.
        act(alex, "share_offer", offer);
        request = first(snap(DEV, "shares"), "requests", "requestId");
        assertTrue(act(DEV, "share_decline", "{request:'" + request + "'}").isOk());

        assertEquals("minecraft:overworld", first(snap(DEV, "dimensions"), "dimensions", "id"));
        assertEquals("minecraft:overworld", snap(DEV, "position").getAsJsonObject("self").get("dim").getAsString());
        // The layers section takes a dimension and a box from -64 to 64 on x and z; its first
        // layer is the signposts one.
        assertEquals("neromaps:signposts", first(snap(DEV, "layers", "dim", "minecraft:overworld", "x0", "-64", "z0", "-64",
                "x1", "64", "z1", "64"), "layers", "id"));
        // Without lod, bx, bz and want, the tiles section answers needParams instead of tiles.
        assertTrue(snap(DEV, "tiles", "dim", "minecraft:overworld").get("needParams").getAsBoolean());
        assertTrue(snap(DEV, "tiles", "dim", "minecraft:overworld", "lod", "0", "bx", "0", "bz", "0", "want", "1").has("tiles"));
        // Reports chunk 0,0 changed to the live overworld tiles listener; a kill and a long run of
        // ticks follow before the event topics are checked.
        LinkTiles.LIVE.listener("minecraft:overworld", dir.resolve("tiles")).chunkChanged(0, 0);
        game.run("kill");
        game.tick(600);
        JsonObject palette = snap(DEV, "palette");
        assertEquals("707070", palette.getAsJsonObject("blocks").getAsJsonArray("minecraft:stone").get(0).getAsString());
        assertEquals("ff00ff", palette.getAsJsonObject("blocks").getAsJsonArray("testpack:glow").get(0).getAsString());
        // Only events for the dev player count, and their topics must be exactly these four.
        assertEquals(Set.of("waypoints", "shares", "deaths", "tiles"), events.stream()
                .filter(e -> e.player().equals(DEV)).map(LinkEvent::topic).collect(Collectors.toSet()));

        LinkActionResult last = null;
        // Twenty-five deletes of an unknown id in a row; the last answer must be rate, so the
        // limit trips within that many calls.
        for (int i = 0; i < 25; i++) last = act(DEV, "waypoint_delete", "{id:'w9'}");
        assertEquals("rate", last.message());
        game.stop();
        // Shuts down the client map's executor and fails the test if it has not stopped within ten
        // seconds.
        ClientMap.io().shutdown();
        assertTrue(ClientMap.io().awaitTermination(10, TimeUnit.SECONDS));
    }
}
