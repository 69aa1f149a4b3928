/*
 * Keeps tile files under a root directory within a byte cap, tracking each file's size and
 * last-touch time in an in-memory index plus a running byte total. scan() fills the index once
 * from disk, write() adds or replaces entries and then calls evict(), and read() refreshes a
 * file's touch time. delete(), deleteTree() and evict() all pass through forget(), which subtracts
 * the size and notifies the delete listener. exists() and list() consult only the index, so they
 * see just the files that scan() or write() recorded.
 */
package za.co.weldedor.neromaps.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.perf.PerfCounters;

/**
 * A byte-capped on-disk tile cache keyed {@code …/lod/tx.tz.nmt} with least-recently-touched eviction.
 * Writes go through a tmp file and a move so {@link #read} never sees a torn file.
 */
public final class TileDiskCache {

    public static final String EXT = ".nmt";

    private final Path root;
    private volatile long capBytes;
    /** file path -> {sizeBytes, lastTouchEpochMs}. Populated by {@link #scan()} + writes. */
    private final ConcurrentHashMap<Path, long[]> index = new ConcurrentHashMap<>();
    /**
     * Sum of the sizes held in the index, adjusted on every put and remove so it never needs a
     * rescan.
     */
    private final AtomicLong total = new AtomicLong();
    private volatile boolean scanned;
    /** Hook notified when a file leaves the cache (eviction/delete). */
    private volatile @Nullable Consumer<Path> deleteListener;

    public TileDiskCache(Path root, long capBytes) {
        this.root = root;
        this.capBytes = capBytes;
    }

    public Path root() { return root; }

    public void setCap(long bytes) { this.capBytes = bytes; }

    public long totalBytes() { return total.get(); }

    /** One-time cold scan: build the size index and sum the total. No-op after the first call. */
    public void scan() {
        if (scanned) return;
        // Set before the walk, so a repeat call returns at once even if the walk below fails.
        scanned = true;
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            s.forEach(p -> {
                // Only .nmt files are indexed, so leftover .tmp files from an interrupted write
                // are never counted or evicted.
                if (!p.getFileName().toString().endsWith(EXT)) return;
                try {
                    BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
                    // The modification time serves as the touch time because read() writes it back
                    // on every hit.
                    index.put(p, new long[] {a.size(), a.lastModifiedTime().toMillis()});
                    total.addAndGet(a.size());
                } catch (IOException ignored) {}
            });
        } catch (IOException | RuntimeException e) { /* best effort */ }
        PerfCounters.cacheBytes.set(total.get());
        // Evicting here handles a cache that was already over the cap when it was found on disk.
        evict();
    }

    /** Directory layout root/{server}/{world}/{dimNs}/{dimPath}. */
    public Path dimensionDir(String serverKey, String worldId, String dimNamespace, String dimPath) {
        // Each segment goes through safe(), so separators and ".." runs in the keys are replaced
        // before they reach the path.
        return root.resolve(safe(serverKey)).resolve(safe(worldId))
                .resolve(safe(dimNamespace)).resolve(safe(dimPath));
    }

    public static Path tileFile(Path dimensionDir, int lod, int tx, int tz) {
        // For example, LOD 2 and tile (-3, 5) give dimensionDir/2/-3.5.nmt.
        return dimensionDir.resolve(Integer.toString(lod)).resolve(tx + "." + tz + EXT);
    }

    public boolean exists(Path file) { return index.containsKey(file); }

    /** Read a tile (cold path), or {@code null} if absent/unreadable. Touches the mtime for LRU. */
    public byte @Nullable [] read(Path file) {
        try {
            byte[] b = Files.readAllBytes(file);
            long now = System.currentTimeMillis();
            // A failed touch is ignored, but the index entry is still refreshed below, so eviction
            // order stays correct for this session.
            try { Files.setLastModifiedTime(file, FileTime.fromMillis(now)); }
            catch (IOException ignored) {}
            long[] e = index.get(file);
            if (e != null) e[1] = now;
            PerfCounters.tilesRead.incrementAndGet();
            return b;
        } catch (NoSuchFileException e) {
            // The file vanished from disk, so its index entry and byte count are dropped too.
            forget(file);
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read only the first {@code n} bytes of a tile, or {@code null} if shorter or unreadable. Does NOT
     * touch the mtime/index like {@link #read}.
     */
    public byte @Nullable [] readHead(Path file, int n) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] b = in.readNBytes(n);
            // readNBytes stops at end of file, so a file shorter than n bytes yields null.
            return b.length == n ? b : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Register the delete listener. */
    public void onDelete(@Nullable Consumer<Path> listener) { this.deleteListener = listener; }

    public void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, data);
        try {
            // The temporary file is moved over the target, so readers see either the old file or
            // the complete new one.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        long[] old = index.put(file, new long[] {data.length, System.currentTimeMillis()});
        // On an overwrite only the size difference is added: replacing a 100-byte tile with 150
        // bytes raises the total by 50.
        total.addAndGet(data.length - (old != null ? old[0] : 0));
        PerfCounters.tilesWritten.incrementAndGet();
        evict();
        PerfCounters.cacheBytes.set(total.get());
    }

    public void delete(Path file) {
        try { Files.deleteIfExists(file); } catch (IOException ignored) {}
        forget(file);
    }

    /** Recursively delete a directory subtree. */
    public void deleteTree(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent, so each directory is empty
            // when its turn comes.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                // Directories are not in the index, so forget() does nothing for them.
                forget(p);
            });
        } catch (IOException ignored) {}
    }

    private void forget(Path p) {
        long[] e = index.remove(p);
        if (e != null) {
            total.addAndGet(-e[0]);
            Consumer<Path> l = deleteListener;
            if (l != null) l.accept(p);
        }
    }

    /** Tile coords present in a LOD directory. */
    public ArrayList<int[]> list(Path dimensionDir, int lod) {
        ArrayList<int[]> out = new ArrayList<>();
        String prefix = dimensionDir.resolve(Integer.toString(lod)).toString();
        for (Path p : index.keySet()) {
            // Only files directly inside the LOD directory match; deeper paths have a different
            // parent.
            if (p.getParent() == null || !p.getParent().toString().equals(prefix)) continue;
            String n = p.getFileName().toString();
            n = n.substring(0, n.length() - EXT.length());
            // The first dot splits the name: "-3.5" gives (-3, 5). Names that fail to parse are
            // skipped.
            int dot = n.indexOf('.');
            try {
                out.add(new int[] {Integer.parseInt(n.substring(0, dot)),
                        Integer.parseInt(n.substring(dot + 1))});
            } catch (RuntimeException ignored) {}
        }
        return out;
    }

    /** Evict least-recently-touched tiles down to 90% of the cap once over it. */
    void evict() {
        long cap = capBytes;
        if (total.get() <= cap) return;
        // The cache shrinks to 90% of the cap, so a cap of 1000 bytes gives a target of 900.
        long target = cap - (cap / 10);
        ArrayList<Map.Entry<Path, long[]>> all = new ArrayList<>(index.entrySet());
        // The arrays are cloned so concurrent reads cannot change touch times while the sort is
        // running.
        all.replaceAll(e -> Map.entry(e.getKey(), e.getValue().clone())); // read() touches the live keys
        all.sort((a, b) -> Long.compare(a.getValue()[1], b.getValue()[1])); // oldest first
        for (Map.Entry<Path, long[]> e : all) {
            if (total.get() <= target) break;
            // delete() goes through forget(), which lowers the total checked at the top of the
            // loop.
            delete(e.getKey());
        }
    }

    public static String safe(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            // Letters are lowercased; digits, '_', '-' and '.' are kept, and anything else becomes
            // '_', so "My World!" becomes "my_world_".
            b.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' ? c
                    : (c == '.' ? '.' : '_'));
        }
        // Dot pairs are broken up so a segment cannot name a parent directory; "..." becomes
        // "__.".
        String r = b.toString().replace("..", "__");
        // Empty and "." results are replaced because they would not name a real subdirectory.
        return r.isEmpty() || r.equals(".") ? "_" : r;
    }

    public static String hashKey(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are kept, giving a 16-character hex key.
            return HexFormat.of().formatHex(d, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
