package za.co.weldedor.neromaps.client.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.ColourTables;
import za.co.weldedor.neromaps.client.Readouts;
import za.co.weldedor.neromaps.client.screen.MapSettingsScreen;
import za.co.weldedor.neromaps.client.texture.MapTexture;
import za.co.weldedor.neromaps.colour.MapRasterizer;
import za.co.weldedor.neromaps.colour.MapStyle;
import za.co.weldedor.neromaps.colour.RasterOptions;
import za.co.weldedor.neromaps.colour.TileLookup;
import za.co.weldedor.neromaps.engine.Clipmap;
import za.co.weldedor.neromaps.engine.MapStore;
import za.co.weldedor.neromaps.engine.MinimapFrame;
import za.co.weldedor.neromaps.engine.MinimapGeometry;
import za.co.weldedor.neromaps.engine.MinimapLayout;
import za.co.weldedor.neromaps.engine.QuadBatch;
import za.co.weldedor.neromaps.engine.Sprites;
import za.co.weldedor.neromaps.perf.AllocationMeter;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.settings.MinimapSettings;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileKey;

/** Draws the minimap HUD: the terrain clipmap texture as the surface, markers
 *  and frame from the {@link Sprites} sheet, then the readouts and, when
 *  enabled, the performance overlay. */
public final class MinimapHud {
	/** Rendered span (size / zoom) above which the 512 texture is used instead of
	 *  the 256 one. */
	public static final int SPAN_512 = 512 * 7 / 16; // 224 px

	private static final MinimapFrame FRAME = new MinimapFrame();
	private static final MinimapLayout LAYOUT = new MinimapLayout();
	private static final RasterOptions RASTER = new RasterOptions();
	/**
	 * This is a scratch buffer for one chunk of 16x16 texels, reused for every upload.
	 */
	private static final int[] PATCH = new int[16 * 16];
	private static final Revisions REVISIONS = new Revisions();

	private static @Nullable Clipmap clipmap;
	private static @Nullable MapTexture terrain, sprites;

	/**
	 * Integer.MIN_VALUE is the sentinel that forces a retarget on the next render.
	 */
	private static int lastChunkX = Integer.MIN_VALUE, lastChunkZ, lastRasterVersion = -1;
	private static long lastTick = -1L;
	private static final MinimapGuiState SURFACE = new MinimapGuiState(),
			OVERLAY = new MinimapGuiState();

	private MinimapHud() {
	}

	public static void reset() {
		final Clipmap c = clipmap;
		if (c != null) c.invalidate();
		lastChunkX = Integer.MIN_VALUE;
	}

	/** Window size in chunks, or 16 before the clipmap exists. */
	public static int windowChunks() {
		final Clipmap c = clipmap;
		return c == null ? 16 : c.slots;
	}

	private static boolean previewing;
	private static int previewX, previewY;

	/** Renders the minimap with its frame's top-left corner at (x, y), for a
	 *  settings preview. */
	public static void preview(final GuiGraphicsExtractor g, final int x, final int y) {
		// The flag is cleared in finally, so an exception during the preview cannot leave later
		// HUD frames drawn at the preview position.
		previewing = true;
		previewX = x;
		previewY = y;
		try {
			render(g);
		} finally {
			previewing = false;
		}
	}

	public static void render(final GuiGraphicsExtractor g) {
		final Minecraft mc = Minecraft.getInstance();
		if (!previewing) {
			WaypointHud.render(g);
			// While the settings screen is open it draws its own preview, so the HUD map is
			// skipped, but waypoints are still drawn.
			if (ClientMap.screen(mc) instanceof MapSettingsScreen) return;
		}

		final LocalPlayer player = mc.player;
		final MinimapSettings s = ClientMap.SETTINGS;
		final MapStore store = ClientMap.store();
		if (!s.enabled || player == null || store == null || mc.level == null || !previewing && ClientMap.hudHidden(mc)) return;
		final boolean measure = PerfOverlay.enabled;
		final long a0 = measure ? AllocationMeter.current() : 0L;
		final long t0 = System.nanoTime();

		// Integer span decides the texture size. For example, size 256 at zoom 1 gives 256 > 224,
		// so the 512 texture is used. At zoom 2 it gives 128, so the 256 texture is used.
		final int window = s.size / s.zoom > SPAN_512 ? 512 : 256;
		Clipmap clip = clipmap;
		MapTexture tex = terrain;
		// A change of window size replaces both the clipmap and the texture, and closes the old
		// texture. Resetting lastChunkX forces a full retarget.
		if (clip == null || tex == null || clip.size != window) {
			if (tex != null) tex.close();
			clip = new Clipmap(window);
			tex = new MapTexture("minimap_" + window, window);
			clipmap = clip;
			terrain = tex;
			lastChunkX = Integer.MIN_VALUE;
		}
		MapTexture spr = sprites;
		if (spr == null) {
			spr = new MapTexture("sprites", Sprites.SIZE);
			sprites = spr;
			// This forces the new sheet to be filled on this same frame.
			spriteKey = -1;
		}
		final boolean hcFrame = s.highContrast || s.style == MapStyle.HIGH_CONTRAST;
		// Packed bits: shape in 0-1, snapped round size in 2-11, border in 12-15, contrast in 16,
		// colour table version from 17. This holds only while shape ordinal < 4, snapped size <
		// 1024 and border ordinal < 16. Past that, fields overlap and a change can go unnoticed.
		final int frameKey = s.shape.ordinal() | MinimapFrame.snapRound(s.size) << 2
				| s.border.ordinal() << 12 | (hcFrame ? 1 << 16 : 0) | ColourTables.current().version() << 17;
		if (frameKey != spriteKey) {
			spr.uploadAll(spritePixels(mc, s.shape == MinimapSettings.Shape.ROUND,
					MinimapFrame.snapRound(s.size), s.border, hcFrame));
			spriteKey = frameKey;
		}

		// --- re-target and drain the scan/upload pumps ---------------------
		final boolean overlays = ClientMap.overlaysAllowed();
		RASTER.set(s.effectiveStyle(), s.chunkBorders && overlays,
				s.grid && overlays, 63);
		// Folding in the colour table version makes a palette change retarget the clipmap, just
		// like a raster setting change.
		final int rasterVersion = RASTER.version * 31 + ColourTables.current().version();

		// The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, not
		// 0.
		final int pcx = player.getBlockX() >> 4, pcz = player.getBlockZ() >> 4;
		final boolean cave = ClientMap.caveActive();

		// Re-target the clipmap only when the player's chunk, the raster settings
		// or the game tick changed.
		final long tick = mc.level.getGameTime();
		// Frames within the same tick and chunk skip the retarget. A new tick always retargets, so
		// changed revisions are picked up.
		if (pcx != lastChunkX || pcz != lastChunkZ || rasterVersion != lastRasterVersion
				|| tick != lastTick) {
			REVISIONS.store = store;
			REVISIONS.cave = cave;
			clip.retarget(pcx, pcz, REVISIONS, rasterVersion);
			lastChunkX = pcx;
			lastChunkZ = pcz;
			lastRasterVersion = rasterVersion;
			lastTick = tick;
		}

		int uploads = 0;
		final TileLookup lookup = cave ? store.caveLookup : store;
		// At most uploadBudget chunks are rasterised per frame. The rest stay queued in the
		// clipmap for later frames.
		for (; uploads < s.uploadBudget; uploads++) {
			final long key = clip.pollNearest();
			// Long.MIN_VALUE means the queue is empty.
			if (key == Long.MIN_VALUE) break;
			final int cx = TileKey.chunkX(key), cz = TileKey.chunkZ(key);
			// A tile is 16x16 chunks. For chunk -17, that is tile -2, local chunk 15.
			Tile t = lookup.get(0, cx >> 4, cz >> 4);
			MapRasterizer.chunk(t, cx >> 4, cz >> 4, cx & 15, cz & 15, lookup,
					ColourTables.current(), RASTER, PATCH, 0, 16);
			tex.upload16(PATCH, 0, 16, clip.texelX(cx), clip.texelZ(cz));
		}
		// The second value is 1 only when this frame uploaded anything.
		PerfCounters.recordUploads(uploads, uploads > 0 ? 1 : 0);

		// --- layout, anchored --------------------------------------------
		final int readouts = Readouts.count;
		final boolean round = s.shape == MinimapSettings.Shape.ROUND;
		final boolean hc = s.highContrast || s.style == MapStyle.HIGH_CONTRAST;
		// Width of the frame the layout must clear around the surface.
		final int fw = MinimapFrame.frameWidth(s.border, hc);
		LAYOUT.compute(s, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
				s.anchor == MinimapSettings.Anchor.TOP_RIGHT ? ClientMap.effectRows() : 0,
				readouts, fw);

		if (previewing) {
			// The surface corner (left, top) sits one frame width inside the frame. The shift
			// places the frame's top-left exactly at (previewX, previewY).
			final int dx = previewX + LAYOUT.frame - LAYOUT.left;
			final int dy = previewY + LAYOUT.frame - LAYOUT.top;
			LAYOUT.left += dx;
			LAYOUT.top += dy;
			LAYOUT.readoutX += dx;
			LAYOUT.readoutY += dy;
		}

		// --- markers + the two geometry layers --------------------------
		final ClientState st = ClientState.INSTANCE;
		st.refreshMarkers(ClientMap.dimensionId(), s);
		FRAME.clearMarkers();
		for (int i = 0; i < st.markerCount; i++)
			FRAME.addMarker(st.markerX[i], st.markerZ[i], st.markerColour[i]);
		FRAME.update(LAYOUT, round, s.rotate, player.getYRot(),
				player.getX(), player.getZ(), s.zoom, window, s.border, hc);

		// --- day/night darkening ------------------------------------------
		final float dark = s.effectiveStyle() == MapStyle.DAY_NIGHT && s.nightDarkening
				&& !ClientMap.roofed() && !cave
				? MapRasterizer.darkness(Readouts.dayTime(mc.level)) : 0f;
		// Opacity in 0..1 becomes the alpha byte. For example, 0.5 rounds to 128, giving
		// 0x80000000.
		final int alpha = Math.round(s.opacity * 255f) << 24;
		// Only the RGB of the night tint is kept, so it never overrides the opacity alpha.
		final int surfaceColour = alpha | (MapRasterizer.nightTint(dark) & 0xffffff);

		// --- submit --------------------------------------------------------
		emit(g, mc, tex, spr, surfaceColour);

		if (measure) {
			final long a1 = AllocationMeter.current();
			// A negative starting reading means allocations could not be measured, so -1 is
			// reported.
			PerfCounters.recordHud(System.nanoTime() - t0, a0 < 0 ? -1 : a1 - a0);
		} else PerfCounters.recordHud(System.nanoTime() - t0, 0);

		if (readouts > 0) drawReadouts(g, mc.font, readouts);
		if (measure) PerfOverlay.render(g, mc.font);
	}

	private static final String[] AXIS_LABEL = {"X ", "Y ", "Z "};
	private static final int AXIS_GAP = 7;

	/** Paints the readout lines under the minimap. High contrast uses white text
	 *  on black. */
	private static void drawReadouts(final GuiGraphicsExtractor g, final Font font, final int n) {
		final MinimapSettings s = ClientMap.SETTINGS;
		final boolean hc = s.highContrast || s.style == MapStyle.HIGH_CONTRAST;
		final int x = LAYOUT.readoutX - LAYOUT.frame, y = LAYOUT.readoutY;
		final int w = LAYOUT.size + LAYOUT.frame * 2;
		final int h = MinimapLayout.readoutHeight(n) - 2;

		g.fill(x, y, x + w, y + h, hc ? 0xff000000 : 0xd8141c26);
		if (hc || s.border != MinimapSettings.Border.NONE) {
			final int edge = hc ? 0xffffffff : 0xff2a3a4d;
			g.fill(x, y, x + w, y + 1, edge);
			g.fill(x, y + h - 1, x + w, y + h, edge);
			g.fill(x, y + 1, x + 1, y + h - 1, edge);
			g.fill(x + w - 1, y + 1, x + w, y + h - 1, edge);
		}

		final int inner = w - 8, ty0 = y + 4;
		// There is 4 px of top padding and each line takes 10 px.
		for (int i = 0, ty = ty0; i < n; i++, ty += 10) {
			if (i == 0 && Readouts.coordsFirst && axes(g, font, x, ty, w, inner, hc)) continue;
			final String line = Readouts.LINES[i];
			final int tw = font.width(line);
			final int colour = hc ? 0xffffffff
					: i == 0 ? 0xffe8ecf4
					: 0xff97a6bc;
			// Lines that fit are centred. Longer lines start 4 px in from the left edge.
			g.text(font, line, tw <= inner ? x + (w - tw) / 2 : x + 4, ty, hc ? 0xffffffff : colour);
		}
	}

	/** Coordinates on one line with a coloured axis letter. Returns false when the
	 *  line does not fit, so the caller draws the plain line instead. */
	private static boolean axes(final GuiGraphicsExtractor g, final Font font,
			final int x, final int y, final int w, final int inner, final boolean hc) {
		// The two gaps separate the three axis groups. No gap trails the last group.
		int total = AXIS_GAP * 2;
		for (int k = 0; k < 3; k++)
			total += font.width(AXIS_LABEL[k]) + font.width(Readouts.AXIS[k]);
		if (total > inner) return false;

		int cx = x + (w - total) / 2;
		for (int k = 0; k < 3; k++) {
			g.text(font, AXIS_LABEL[k], cx, y, hc ? 0xffffffff : 0xffb2beff);
			cx += font.width(AXIS_LABEL[k]);
			g.text(font, Readouts.AXIS[k], cx, y, hc ? 0xffffffff : 0xffe8ecf4);
			cx += font.width(Readouts.AXIS[k]) + AXIS_GAP;
		}
		return true;
	}

	/** A chunk's revision combines its own with those of its north and west
	 *  neighbours, so a change there redraws it too. */
	private static final class Revisions implements Clipmap.Revisions {
		@Nullable MapStore store;
		boolean cave;

		@Override
		public int revision(final int chunkX, final int chunkZ) {
			final MapStore s = store;
			if (s == null) return -1;
			// The weights 31 and 7 keep a change in the chunk, its north neighbour (z - 1) and its
			// west neighbour (x - 1) from cancelling out. Without a store the revision is a
			// constant -1.
			return s.revision(chunkX, chunkZ, cave) * 31
					+ s.revision(chunkX, chunkZ - 1, cave) * 7
					+ s.revision(chunkX - 1, chunkZ, cave);
		}
	}

	// --- sprite sheet and texture setups ------------------------------------
	private static int spriteKey = -1;
	private static TextureSetup toSetup(final MapTexture t) {
		return TextureSetup.singleTexture(
				t.texture().getTextureView(), t.texture().getSampler());
	}

	/**
	 * This is the terrain texture the two setups were last built for. Identity comparison detects
	 * a replaced texture.
	 */
	private static @Nullable MapTexture boundTo;

	/** Reads a minimap PNG from the resource pack and returns its pixels, storing
	 *  its width and height in {@code size}; returns null when the file is absent,
	 *  larger than {@code max} or unreadable. */
	private static int @Nullable [] png(final Minecraft mc, final String path,
			final int[] size, final int max) {
		try {
			final Optional<Resource> r =
					mc.getResourceManager().getResource(Identifier
							.fromNamespaceAndPath("neromaps",
									"textures/gui/minimap/" + path + ".png"));
			if (r.isEmpty()) return null;
			try (final InputStream in = r.get().open();
				 final NativeImage img = NativeImage.read(in)) {
				final int w = img.getWidth(), h = img.getHeight();
				// Oversized art is rejected before anything is written, so size is only filled on
				// success.
				if (w > max || h > max) return null;
				final int[] out = new int[w * h];
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						out[y * w + x] = img.getPixel(x, y);
				size[0] = w;
				size[1] = h;
				return out;
			}
		} catch (final Exception e) {
			return null;
		}
	}

	private static void blitInto(final int[] sheet, final int[] src, final int w, final int h,
			final int ox, final int oy) {
		for (int y = 0; y < h; y++)
			System.arraycopy(src, y * w, sheet, (oy + y) * Sprites.SIZE + ox, w);
	}

	/** Builds the sprite sheet: the built-in sprites and player arrow, plus
	 *  whichever frame, tick and north-tab art the resource pack provides for the
	 *  current shape, border and contrast. Missing art leaves the built-in sheet. */
	private static int[] spritePixels(final Minecraft mc, final boolean round,
			final int roundSize, final MinimapSettings.Border border, final boolean hc) {
		int[] p = spritePixels(mc);
		final MinimapFrame.FrameArt art = FRAME.art;
		art.clear();
		// The art flags were just cleared, so a bare map draws no bezel art from an earlier sheet.
		if (border == MinimapSettings.Border.NONE && !hc) return p; // bare: no bezel
		final String style = hc ? "contrast"
				: border == MinimapSettings.Border.NERO ? "nero" : "minimal";
		final int[] size = new int[2];
		if (round) {
			final int[] bezel = png(mc, "frame_round_" + style + "_" + roundSize, size, 166);
			// Only square bezel art is accepted. The ticks below must match its side exactly or
			// they are skipped.
			if (bezel != null && size[0] == size[1]) {
				blitInto(p, bezel, size[0], size[1], Sprites.BEZEL_X, Sprites.BEZEL_Y);
				art.round = true;
				art.roundSide = size[0];
				if (!hc && border == MinimapSettings.Border.NERO) {
					final int[] ticks = png(mc, "ticks_round_" + roundSize, size, 166);
					if (ticks != null && size[0] == art.roundSide && size[1] == art.roundSide) {
						blitInto(p, ticks, size[0], size[1], Sprites.TICKS_X, Sprites.TICKS_Y);
						art.ticks = true;
					}
				}
			}
		} else {
			final int[] sq = png(mc, "frame_square_" + style, size, 32);
			if (sq != null && size[0] == size[1]) {
				blitInto(p, sq, size[0], size[1], Sprites.SQUARE_X, Sprites.SQUARE_Y);
				art.square = true;
				art.squareSide = size[0];
				// Art loaded at up to 32 px, so only a 32 px frame gets the 6 px border. Anything
				// smaller gets 2 px.
				art.squareBorder = size[0] >= 32 ? 6 : 2;
			}
		}
		// The north tab may be any size up to 9x9. Width and height need not match.
		final int[] tab = png(mc, "north_tab", size, 9);
		if (tab != null) {
			blitInto(p, tab, size[0], size[1], Sprites.NORTH_X, Sprites.NORTH_Y);
			art.north = true;
		}
		return p;
	}

	private static int[] spritePixels(final Minecraft mc) {
		final int[] p = Sprites.pixels();
		try {
			final Optional<Resource> r =
					mc.getResourceManager().getResource(Identifier.fromNamespaceAndPath(
							"neromaps", "textures/gui/minimap/player_arrow.png"));
			if (r.isPresent()) try (final InputStream in = r.get().open();
				 final NativeImage img = NativeImage.read(in)) {
				// An arrow larger than 9 px on either side is ignored and the built-in arrow
				// stays.
				if (img.getWidth() > 9 || img.getHeight() > 9) return p;
				// Clear the 9x9 arrow slot so a smaller pack arrow leaves none of the
				// built-in one behind.
				final int ox = 16 + (9 - img.getWidth()) / 2;
				for (int y = 0; y < 9; y++) for (int x = 16; x < 16 + 9; x++) p[y * Sprites.SIZE + x] = 0;
				for (int y = 0; y < img.getHeight(); y++)
					for (int x = 0; x < img.getWidth(); x++) {
						p[y * Sprites.SIZE + ox + x] = img.getPixel(x, y);
					}
			}
		} catch (final Exception e) {
			NeroMapsCommon.LOGGER.debug("[NeroMaps] player arrow texture unavailable; using the built-in arrow");
		}
		return p;
	}

	private static void emit(final GuiGraphicsExtractor g, final Minecraft mc, final MapTexture tex, final MapTexture spr,
			final int surfaceColour) {
		emitState(g, mc.gameRenderer.gameRenderState().guiRenderState, tex, spr, surfaceColour);
	}

	/** Submits the surface and overlay as two GUI element states, since they use
	 *  different textures. Markers and the frame share the overlay. */
	private static void emitState(final GuiGraphicsExtractor g, final GuiRenderState state, final MapTexture tex, final MapTexture spr,
			final int surfaceColour) {
		// This also runs on the first frame, when SURFACE has no texture yet. Both setups are
		// rebuilt together.
		if (!SURFACE.hasTexture() || boundTo != tex) {
			// Rebuild the texture setups only when the terrain texture was replaced.
			boundTo = tex;
			SURFACE.texture(toSetup(tex));
			OVERLAY.texture(toSetup(spr));
		}
		final MinimapGeometry s = FRAME.surface;
		final QuadBatch b = FRAME.overlay;
		// Bounds extend 4 px beyond the frame on every side.
		final int x0 = LAYOUT.left - LAYOUT.frame - 4, y0 = LAYOUT.top - LAYOUT.frame - 4,
				x1 = LAYOUT.right() + LAYOUT.frame + 4, y1 = LAYOUT.bottom() + LAYOUT.frame + 4;
		// The surface uses one shared colour; the overlay carries per-quad colours.
		SURFACE.set(g.pose(), s.xy, s.uv, null, surfaceColour, s.quads, x0, y0, x1, y1);
		OVERLAY.set(g.pose(), b.xy, b.uv, b.colour, 0xffffffff, b.quads, x0, y0, x1, y1);
		state.addGuiElement(SURFACE);
		// The surface is always submitted. The overlay is skipped when it has no quads.
		if (b.quads > 0) state.addGuiElement(OVERLAY);
	}
}
