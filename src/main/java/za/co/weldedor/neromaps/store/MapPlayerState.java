package za.co.weldedor.neromaps.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.neromaps.text.NameFilter;

/**
 * All Nero Maps data for the server, in ONE persisted blob: each player's waypoints,
 * death waypoints, explored regions, share grants + pending offers.
 *
 * <p>One store for every dimension — the envelope carries the version.
 */
public final class MapPlayerState extends SavedData {
    /** Envelope version. */
    public static final int SAVE_VERSION = 1;

    /**
     * The saved "version" is always the current SAVE_VERSION, whatever was loaded; the loaded
     * value survives only in loadedVersion. A save without the field reads as SAVE_VERSION.
     */
    public static final Codec<MapPlayerState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("version", SAVE_VERSION).forGetter(s -> SAVE_VERSION),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, PlayerRecord.CODEC).optionalFieldOf("players", Map.of())
                    .forGetter(s -> s.players))
            .apply(i, MapPlayerState::new));

    public static final SavedDataType<MapPlayerState> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("neromaps", "players"), MapPlayerState::new, CODEC);

    public static final String STORE = "players";

    private final Map<UUID, PlayerRecord> players;
    private final int loadedVersion;

    public MapPlayerState() {
        this(SAVE_VERSION, Map.of());
    }

    /**
     * The decoded map may be immutable (the default is Map.of()), so it is copied into a HashMap
     * before anything mutates it.
     */
    private MapPlayerState(int version, Map<UUID, PlayerRecord> players) {
        this.loadedVersion = version;
        this.players = new HashMap<>(players);
        // Drop records that a save carried empty (keeps the store minimal).
        this.players.values().removeIf(PlayerRecord::isEmpty);
    }

    /** The save version this envelope was loaded at. */
    public int loadedVersion() {
        return loadedVersion;
    }

    /** Marks the envelope dirty without touching any record. */
    public void changed() {
        setDirty();
    }

    public Optional<PlayerRecord> find(UUID player) {
        return Optional.ofNullable(players.get(player));
    }

    /**
     * Creates and stores an empty record on first use, even when the caller then refuses the
     * change. Use find() to look without creating.
     */
    public PlayerRecord record(UUID player) {
        return players.computeIfAbsent(player, k -> new PlayerRecord());
    }

    public int size() {
        return players.size();
    }

    public void forEach(BiConsumer<UUID, PlayerRecord> visitor) {
        players.forEach(visitor);
    }

    // --- waypoint mutations (enforce limits + names server-side) ----------------

    public enum Result {
        OK, LIMIT, NAME_EMPTY, NAME_DENIED, NOT_FOUND
    }

    /** Add a waypoint under {@code limit}, assigning a fresh id. */
    public Result addWaypoint(UUID player, Waypoint w, int limit, String denyList, int[] idOut) {
        NameFilter.Verdict v = NameFilter.check(w.name(), denyList);
        if (v != NameFilter.Verdict.OK) {
            // Every verdict other than OK and EMPTY is reported as NAME_DENIED.
            return v == NameFilter.Verdict.EMPTY ? Result.NAME_EMPTY : Result.NAME_DENIED;
        }
        PlayerRecord r = record(player);
        // Checked only after the name passes, so a bad name reports NAME_* even at the limit. A
        // limit of 0 or less refuses every add.
        if (r.waypoints.size() >= limit) {
            return Result.LIMIT;
        }
        // Post-increment: with nextId 5 the waypoint gets id 5 and nextId becomes 6. nextId only
        // grows, so removed ids are not handed out again.
        int id = r.nextId++;
        // The client-supplied id is discarded: ids are SERVER-assigned only, so this
        // can never UPDATE an existing waypoint — that is updateWaypoint's job.
        r.waypoints.add(new Waypoint(id, w.set(), w.name(), w.colour(), w.icon(),
                w.dimension(), w.x(), w.y(), w.z(), false, w.beam(), w.distanceLabel()));
        // idOut is optional; when given, slot 0 receives the assigned id.
        if (idOut != null && idOut.length > 0) {
            idOut[0] = id;
        }
        setDirty();
        return Result.OK;
    }

    /** Replace an existing waypoint with the same id, keeping its stored {@code shared} flag. */
    public Result updateWaypoint(UUID player, Waypoint w, String denyList) {
        NameFilter.Verdict v = NameFilter.check(w.name(), denyList);
        if (v != NameFilter.Verdict.OK) {
            return v == NameFilter.Verdict.EMPTY ? Result.NAME_EMPTY : Result.NAME_DENIED;
        }
        PlayerRecord r = players.get(player);
        if (r == null) {
            return Result.NOT_FOUND;
        }
        for (int i = 0; i < r.waypoints.size(); i++) {
            Waypoint old = r.waypoints.get(i);
            if (old.id() == w.id()) {
                // The id and every other field come from the caller, but the shared flag is kept
                // from the stored waypoint.
                r.waypoints.set(i, w.withShared(old.shared()));
                setDirty();
                return Result.OK;
            }
        }
        return Result.NOT_FOUND;
    }

    /** Remove a waypoint from own storage AND any standing grants on it. */
    public Result removeWaypoint(UUID player, int id) {
        PlayerRecord r = players.get(player);
        if (r == null || !r.waypoints.removeIf(w -> w.id() == id)) {
            return Result.NOT_FOUND;
        }
        // Grants are dropped only once the waypoint was actually removed; they match on
        // scope().waypointId() equal to the id.
        r.grants.removeIf(g -> g.scope().waypointId() == id);
        setDirty();
        return Result.OK;
    }

    // --- death waypoints ---------------------------------------------------------------

    /** Record a death, newest first, keeping only the last three. Refused when
     *  {@code policyAllows} is false or the player has turned death waypoints off. */
    public boolean addDeath(UUID player, DeathPoint point, boolean policyAllows) {
        if (!policyAllows) {
            return false;
        }
        // Looked up without record() so that a player with no record is not created just to be
        // refused; an absent record defaults to deaths on.
        PlayerRecord existing = players.get(player);
        if (existing != null && !existing.deathWaypoints) {
            return false;
        }
        PlayerRecord r = record(player);
        r.deaths.add(0, point);
        // Index 0 is the newest death, so trimming from the end drops the oldest.
        while (r.deaths.size() > DeathPoint.KEEP) {   // keep the newest three
            r.deaths.remove(r.deaths.size() - 1);
        }
        setDirty();
        return true;
    }

    public boolean removeDeath(UUID player, int index) {
        PlayerRecord r = players.get(player);
        if (r == null || index < 0 || index >= r.deaths.size()) {
            return false;
        }
        r.deaths.remove(index);
        setDirty();
        return true;
    }

    public void setDeathWaypoints(UUID player, boolean on) {
        PlayerRecord r = record(player);
        r.deathWaypoints = on;
        if (!on) {
            r.deaths.clear();   // turned off ⇒ stored deaths are dropped
        }
        setDirty();
    }

    // --- sharing -----------------------------------------------------------------------

    public void setAcceptRequests(UUID player, boolean on) {
        PlayerRecord r = record(player);
        r.acceptRequests = on;
        if (!on) {
            r.incoming.clear();
        }
        setDirty();
    }

    /** Record an explored chunk; true when the map actually grew. */
    public boolean markExplored(UUID player, String dimension, int chunkX, int chunkZ, int maxRegions) {
        // Dirty only on real growth, so re-visiting explored chunks doesn't rewrite the save.
        boolean changed = record(player).explored.mark(dimension, chunkX, chunkZ, maxRegions);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /** Grants held in this player's record. */
    List<Grant> grantsOf(UUID player) {
        PlayerRecord r = players.get(player);
        return r == null ? List.of() : r.grants;
    }

    List<ShareRequest> incomingOf(UUID player) {
        PlayerRecord r = players.get(player);
        return r == null ? List.of() : r.incoming;
    }

    // --- erasure -------------------------------------------------------------------------

    /**
     * Expunge a player everywhere: their own record, grants other players hold that
     * name them as recipient, and pending offers from them. Returns the
     * record-holders whose records changed, and the players the erased one shared
     * with, so the caller can refresh them.
     */
    public List<UUID> erase(UUID player) {
        List<UUID> touched = new ArrayList<>();
        PlayerRecord gone = players.remove(player);
        boolean changed = gone != null;
        // Whoever the erased player shared with loses it: refresh them too.
        if (gone != null) {
            // Recipients of the erased player's grants are collected before the other records are
            // scanned.
            gone.grants.forEach(g -> touched.add(g.to()));
        }
        for (Map.Entry<UUID, PlayerRecord> e : players.entrySet()) {
            PlayerRecord r = e.getValue();
            boolean t = r.grants.removeIf(g -> g.to().equals(player));
            t |= r.incoming.removeIf(q -> q.from().equals(player));
            if (t) {
                touched.add(e.getKey());
                changed = true;
            }
        }
        // This prunes every record left empty, not just ones touched by this erasure.
        players.values().removeIf(PlayerRecord::isEmpty);
        if (changed) {
            setDirty();
        }
        // A player can be added more than once (several grants, or a recipient who also held a
        // changed record), hence distinct().
        return touched.stream().distinct().toList();
    }

    /** True when this store still holds anything about {@code player} — a record of
     *  their own, or a grant/offer naming them in another holder's record. */
    public boolean retains(UUID player) {
        if (players.containsKey(player)) {
            return true;
        }
        for (PlayerRecord r : players.values()) {
            for (Grant g : r.grants) {
                if (g.to().equals(player)) {
                    return true;
                }
            }
            for (ShareRequest q : r.incoming) {
                if (q.from().equals(player)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** This player's own view as a JSON object. */
    public JsonObject export(UUID player) {
        JsonObject out = new JsonObject();
        out.addProperty("store", "neromaps:players");
        out.addProperty("version", SAVE_VERSION);
        PlayerRecord r = players.get(player);
        // An unknown player exports an empty record and no notes.
        if (r == null) {
            out.add("record", new JsonObject());
            return out;
        }
        // A failed encode yields an empty object instead of an exception.
        out.add("record", PlayerRecord.CODEC.encodeStart(JsonOps.INSTANCE, r).result()
                .orElseGet(JsonObject::new));
        JsonArray note = new JsonArray();
        note.add("Live position is never stored. Explored areas are 32 x 32-chunk region bitsets.");
        out.add("notes", note);
        return out;
    }
}
