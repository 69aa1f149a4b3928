/*
 * Draws each frame's waypoint beams and distance labels in GUI pixels for the player's own,
 * temporary and shared waypoints, plus death points. render sets up the shared projection once
 * from the camera, draw filters each waypoint by dimension, and drawMarker culls by distance,
 * fades and projects the marker. Every project call overwrites P.x and P.y, so each result is read
 * straight after its own call. Fractional pixel offsets are applied through a push/pop matrix pair
 * around each fill.
 */
package za.co.weldedor.neromaps.client.hud;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.engine.Projection;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.settings.MinimapSettings;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.Waypoint;

/**
 * Draws waypoint markers in the 2D HUD layer: a name + distance label just above
 * the waypoint, plus an optional vertical beam at the projected x, clamped to the
 * visible screen.
 *
 * <p><b>Colour fade.</b> Each marker fades toward transparent with distance, down to
 * a quarter of full opacity.</p>
 *
 * <p><b>Death points.</b> Draws a {@code †} marker at each recorded death in the
 * current dimension.</p>
 */
public final class WaypointHud {
    /**
     * camera() must run before project(); P.x and P.y hold only the latest projected point.
     */
    private static final Projection P = new Projection();

    private WaypointHud() {}

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        MinimapSettings s = ClientMap.SETTINGS;
        // When both beams and labels are off, nothing is drawn, death points included.
        if (p == null || mc.level == null || (!s.beams && !s.distanceLabels)) return;
        if (ClientMap.hudHidden(mc) || ClientMap.screen(mc) != null) return;

        Camera cam = mc.gameRenderer.mainCamera();
        if (!cam.isInitialized()) return;
        Vec3 ce = cam.position();
        float yaw = cam.yRot(), pitch = cam.xRot();
        double fov = cam.getFov();
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        // Uses GUI-scaled width and height, so projected coordinates match the units g.fill and
        // g.text draw in.
        P.camera(ce.x, ce.y, ce.z, yaw, pitch, fov, w, h);

        String dim = ClientMap.dimensionId();
        ClientState st = ClientState.INSTANCE;
        Font font = mc.font;
        double r = s.beamRange;

        for (Waypoint wp : st.own()) draw(g, font, wp, dim, ce, r, s, w, h);
        for (Waypoint wp : st.temporary()) draw(g, font, wp, dim, ce, r, s, w, h);
        for (Payloads.SharedWaypoint sw : st.shared()) draw(g, font, sw.waypoint(), dim, ce, r, s, w, h);

        if (s.deathPointsShown) {
            for (DeathPoint dp : st.deaths()) {
                if (!dp.dimension().equals(dim)) continue;
                // Death markers always ask for both beam and label, in a fixed colour and with a
                // dagger as the name.
                drawMarker(g, font, dp.x() + 0.5, dp.y(), dp.z() + 0.5, 0xD5_5E_00, "\u2020", ce, r, s, true, true, w, h);
            }
        }
    }

    private static void draw(GuiGraphicsExtractor g, Font font, Waypoint wp, String dim, Vec3 ce,
            double range, MinimapSettings s, int w, int h) {
        if (!wp.dimension().equals(dim)) return;
        // Adding 0.5 to x and z aims at the block's centre; y is used as stored.
        drawMarker(g, font, wp.x() + 0.5, wp.y(), wp.z() + 0.5, wp.colour(), wp.name(),
                ce, range, s, wp.beam(), wp.distanceLabel(), w, h);
    }

    private static void drawMarker(GuiGraphicsExtractor g, Font font, double x, double y, double z,
                            int rgb, String name, Vec3 ce, double range, MinimapSettings s,
                            boolean beam, boolean label, int w, int h) {
        double dx = x - ce.x, dz = z - ce.z;
        double dist = Math.sqrt(dx * dx + dz * dz + (y - ce.y) * (y - ce.y));
        // Markers farther than range or within 2 blocks are skipped; dist equal to range still
        // draws.
        if (dist > range || dist < 2.0) return;

        // With range 100 and dist 40, the factor is 0.6 and alpha is 153; at dist 90 the factor
        // clamps to 0.25 and alpha is 64.
        int alpha = (int) Math.round(0xFF * Math.max(0.25, 1.0 - dist / range));
        int fade = (alpha << 24) | (rgb & 0xFFFFFF);

        if (s.beams && beam && P.project(x, y, z)) {
            double beamX = P.x;
            int bx = (int) Math.floor(beamX), by = (int) Math.round(P.y);
            // The beam's top is a point at least 64 above the waypoint and 48 above the eye; if
            // that point doesn't project, the beam runs up to screen row 0.
            double beyond = Math.max(y + 64, ce.y + 48);
            int ty = P.project(x, beyond, z) ? (int) Math.round(P.y) : 0;
            // A 4-pixel slack keeps beams just past either edge.
            if (bx > -4 && bx < w + 4) {
                int y0 = Math.max(0, Math.min(by, ty)), y1 = Math.min(h, Math.max(by, ty));
                // Beam alpha is half the marker alpha with a floor of 0x20: 153 gives 76, and 64
                // gives 32.
                int a = Math.max(0x20, alpha / 2);
                // bx is floored, so this shifts by the leftover fraction; the fill is 2 pixels
                // wide around bx.
                push(g, beamX - bx, 0);
                g.fill(bx - 1, y0, bx + 1, y1, (a << 24) | (rgb & 0xFFFFFF));
                pop(g);
            }
        }

        // The label is anchored 2.2 blocks above the marker; this project call replaces the beam's
        // P values.
        if (s.distanceLabels && label && P.project(x, y + 2.2, z)) {
            // Distance is floored to whole metres, so 37.8 shows as 37 m.
            String t = name + "  " + (long) Math.floor(dist) + " m";
            int tw = font.width(t);
            double edge = P.x - tw / 2.0, ey = P.y - 4;
            int lx = (int) Math.floor(edge), ly = (int) Math.floor(ey);
            // Labels lying wholly off screen are skipped; the -10 bound lets the 10-pixel backdrop
            // show when partly visible.
            if (lx > -tw && lx < w && ly > -10 && ly < h) {
                push(g, edge - lx, ey - ly);
                // The half-transparent black backdrop pads 2 pixels on each side and 1 above the
                // text.
                g.fill(lx - 2, ly - 1, lx + tw + 2, ly + 9, 0x80_00_00_00);
                g.text(font, t, lx, ly, fade);
                pop(g);
            }
        }
    }

    /** Float-precise push using the fractional pixel the projection mapped the marker to. */
    private static void push(GuiGraphicsExtractor g, double dx, double dy) {
        // Each push must be matched by pop, or later HUD drawing inherits the offset.
        g.pose().pushMatrix();
        g.pose().translate((float) dx, (float) dy);
    }

    private static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }
}
