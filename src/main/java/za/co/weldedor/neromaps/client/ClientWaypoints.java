package za.co.weldedor.neromaps.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.HitResult;

import za.co.weldedor.neromaps.client.screen.WaypointEditScreen;
import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.text.NameFilter;

/**
 * The client half of "the key": which verb a press of it means depends on
 * whether the player is looking through a spyglass, because the spyglass is
 * the direction-finder and everything else is the compass.
 */
public final class ClientWaypoints {
    /** How far a spyglass press reaches, in blocks. */
    public static final double SPYGLASS_RANGE = 512.0;

    /** Curated colours, named in {@link #PALETTE_NAMES}. */
    public static final int[] PALETTE = {
        0xE69F00, 0x56B4E9, 0x009E73, 0xF0E442, 0xD55E00, 0xCC79A7, 0xF2F5F8};

    /**
     * Kept index for index with PALETTE: PALETTE_NAMES[1] names PALETTE[1].
     */
    public static final String[] PALETTE_NAMES = {
        "orange", "sky", "green", "yellow", "vermillion", "purple", "white"};

    public static final String[] GLYPHS = {
        "dot", "home", "bed", "pickaxe", "sword", "chest", "portal", "anchor",
        "wheat", "tower", "cave", "star", "heart", "flag", "question", "exclamation"};

    private ClientWaypoints() {}

    public static String glyph(int i) {
        // floorMod wraps any index, so glyph(16) is "dot" and glyph(-1) is "exclamation".
        return "neromaps:glyph/" + GLYPHS[Math.floorMod(i, GLYPHS.length)];
    }

    /**
     * Handles a press of the key. Through a spyglass it drops a waypoint
     * where the player is *aiming*; otherwise it opens the editor for a new
     * waypoint at the player's feet.
     */
    public static void key(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        String dim = ClientMap.dimensionId();
        if (p.isScoping()) {
            // The third argument leaves fluids out of the pick, so aiming at water strikes what
            // lies beneath it within the 512 blocks.
            HitResult hit = p.pick(SPYGLASS_RANGE, 1.0f, false);
            if (hit == null || hit.getType() == HitResult.Type.MISS) {
                PlayerMessages.overlay(p, Component.translatable("neromaps.spyglass.no_target"));
                return;
            }
            // The hit point is floored to the block containing it.
            BlockPos at = BlockPos.containing(hit.getLocation());
            // The spyglass waypoint uses sky colour and the flag glyph. It is saved at once,
            // without the editor.
            String name = NameFilter.clean(
                Component.translatable("neromaps.spyglass.name", at.getX(), at.getZ()).getString());
            // Placed one block above the surface struck.
            save(new Waypoint(0, "default", name, PALETTE[1], glyph(13), dim,
                at.getX(), at.getY() + 1, at.getZ(), false, true, true), false, true);
            return;
        }
        // The compass: a named waypoint at the player's own feet, opened for
        // renaming before it is saved.
        BlockPos at = p.blockPosition();
        String name = NameFilter.clean(
            Component.translatable("neromaps.waypoint.default_name", at.getX(), at.getZ()).getString());
        ClientMap.setScreen(mc, new WaypointEditScreen(
            new Waypoint(0, "default", name, PALETTE[0], glyph(0), dim,
                at.getX(), at.getY(), at.getZ(), false, true, true), true, false));
    }

    /** Stores a point: the server if it partakes, else this client alone. */
    public static void save(Waypoint w, boolean temporary, boolean create) {
        ClientState st = ClientState.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        // Only a non-temporary point with a server-style id (0 or above) goes to the server, and
        // only when the server has the mod. Everything else stays on this client.
        if (!temporary && w.id() >= 0 && st.serverHasMod()) {
            Services.NETWORK.sendToServer(new Payloads.WaypointEdit(
                create ? Payloads.WaypointEdit.CREATE : Payloads.WaypointEdit.UPDATE, w, 0));
            if (mc.player != null) PlayerMessages.overlay(mc.player,
                Component.translatable("neromaps.waypoint.set", w.name()));
            return;
        }
        // Only an edit of a negative id updates in place. A new point, or a server id kept
        // locally, is added with a fresh negative id.
        if (!create && w.id() < 0) st.updateTemporary(w);
        else st.addTemporary(w);
        if (mc.player != null) PlayerMessages.overlay(mc.player,
            Component.translatable(st.serverHasMod() ? "neromaps.waypoint.temporary_set"
                : "neromaps.waypoint.client_only", w.name()));
    }

    public static void delete(Waypoint w) {
        ClientState st = ClientState.INSTANCE;
        // Negative ids were never announced by the server, so they are always removed locally.
        if (w.id() >= 0 && st.serverHasMod()) {
            Services.NETWORK.sendToServer(new Payloads.WaypointEdit(
                Payloads.WaypointEdit.DELETE, w, 0));
            return;
        }
        // Does nothing if the id is not held.
        st.removeTemporary(w.id());
    }

    /** Asks the server to forget the death point at {@code index}. */
    public static void deleteDeath(int index) {
        // Without the mod on the server there are no death points to forget, so nothing is sent.
        if (ClientState.INSTANCE.serverHasMod()) {
            // The index picks the death point. The waypoint fields carry only the current
            // dimension.
            Services.NETWORK.sendToServer(new Payloads.WaypointEdit(
                Payloads.WaypointEdit.DELETE_DEATH, new Waypoint(0, "", "x", 0, "",
                ClientMap.dimensionId(), 0, 0, 0, false, false, false), index));
        }
    }
}
