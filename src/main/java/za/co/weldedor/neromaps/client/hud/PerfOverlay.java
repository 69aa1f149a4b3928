/*
 * Builds a nine-line text readout from the shared counters in PerfCounters and AllocationMeter,
 * then draws it above any server-supplied lines on a translucent panel. render rebuilds the cached
 * array on its first call and every tenth call after that. lines() rebuilds on every call and
 * returns that same array, which later rebuilds overwrite in place.
 */
package za.co.weldedor.neromaps.client.hud;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import za.co.weldedor.neromaps.perf.AllocationMeter;
import za.co.weldedor.neromaps.perf.PerfCounters;

/** On-screen performance readout. Lines are cached and rebuilt every 10th frame.
 *  Server-reported lines arrive through {@link #serverLines} and are drawn
 *  as-is below the local ones. */
public final class PerfOverlay {
	/** Whether the overlay is shown. Off by default. */
	public static boolean enabled;

	/** Lines reported by the server, if any. */
	public static List<String> serverLines = List.of();

	private PerfOverlay() {
	}

	/**
	 * Shared by render and lines(); every entry stays null until the first rebuild.
	 */
	private static final String[] LINES = new String[9];
	private static int frame;

	private static void rebuild() {
		LINES[0] = "NeroMaps perf";
		LINES[1] = String.format(Locale.ROOT, "minimap CPU %.1f us/frame (frames %d)",
				PerfCounters.hudNanos / 1000.0, PerfCounters.frames);
		LINES[2] = AllocationMeter.supported()
				? "HUD body alloc " + PerfCounters.hudBytesLastFrame + " B/frame (max "
						+ PerfCounters.hudBytesMax + ")"
				: "HUD body alloc: unsupported JVM";
		LINES[3] = "uploads " + PerfCounters.uploadsLastFrame + "/frame (max "
				+ PerfCounters.uploadsMax + "), batches " + PerfCounters.batchesLastFrame;
		final long scans = PerfCounters.scans.get();
		// The average is forced to zero when there are no scans, so it never divides by zero; 4
		// scans totalling 2,000,000 ns show 500.0 us.
		LINES[4] = String.format(Locale.ROOT,
				"scan queue %d, dirty %d, scans %d (%.1f us avg)",
				PerfCounters.scanQueue.get(), PerfCounters.dirtyChunks, scans,
				scans == 0 ? 0.0 : PerfCounters.scanNanos.get() / 1000.0 / scans);
		LINES[5] = String.format(Locale.ROOT, "textures %.1f MB, tiles in memory %d",
				PerfCounters.textureBytes / 1048576.0, PerfCounters.tilesInMemory);
		LINES[6] = String.format(Locale.ROOT,
				"disk cache %.1f MB, io queue %d, read %d, written %d",
				PerfCounters.cacheBytes.get() / 1048576.0, PerfCounters.ioQueue.get(),
				PerfCounters.tilesRead.get(), PerfCounters.tilesWritten.get());
		LINES[7] = "corrupt tiles dropped " + PerfCounters.corruptTiles.get();
		LINES[8] = "GPU frame cost: measure with the O1 procedure (on/off pairs)";
	}

	public static String[] lines() {
		rebuild();
		return LINES;
	}

	static void render(final GuiGraphicsExtractor g, final Font font) {
		// Frame counts 0, 10, 20 and so on trigger a rebuild, and so does a cache that has never
		// been filled.
		if (frame++ % 10 == 0 || LINES[0] == null) rebuild();
		int y = 4;
		// Reads the field once, so the panel height and the drawn rows use the same list even if
		// serverLines is replaced meanwhile.
		final List<String> server = serverLines;
		// Each row is 10 pixels below a 4-pixel top margin; 9 local rows plus 2 server rows put
		// the panel bottom at 114.
		g.fill(2, 2, 302, 4 + (LINES.length + server.size()) * 10, 0xc0141c26);
		for (final String s : LINES) {
			g.text(font, s, 4, y, 0xffe8ecf4);
			y += 10;
		}
		for (final String s : server) {
			g.text(font, s, 4, y, 0xff97a6bc);
			y += 10;
		}
	}
}
