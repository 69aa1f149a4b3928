package za.co.weldedor.neromaps.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.store.PlayerExport;

/**
 * The client side of a player-initiated export ("save a copy"): one deflated
 * payload is held, and the player's explicit action writes it to disk. No
 * bytes reach disk uninvited, and the rotation cap keeps the directory bounded.
 */
public final class ExportInbox {

    /** How many exports are kept; older ones go. */
    public static final int KEEP = 10;

    public static final String PREFIX = "neromaps-export-";

    private byte @Nullable [] held;

    /** Receives a deflated payload; false (and nothing held) for an empty or absurd one. */
    public synchronized boolean hold(byte[] deflated) {
        // A rejected payload leaves any payload already held in place.
        if (deflated == null || deflated.length == 0 || deflated.length > Payloads.Export.MAX_BYTES) return false;
        // The array is kept as given, not copied.
        held = deflated;
        return true;
    }

    public synchronized boolean holding() {
        return held != null;
    }

    public synchronized void clear() {
        held = null;
    }

    /**
     * Writes the held payload to {@code dir} under {@code fileName}, prunes the
     * rotation, and returns the written path — or null when nothing is held.
     * Whatever happens, the buffer is released: one save per receipt, so a
     * stray second confirm never writes twice.
     */
    public synchronized @Nullable Path save(Path dir, String fileName) throws IOException {
        byte[] d = held;
        // Released before inflating or writing, so an exception below still leaves nothing held.
        held = null;
        if (d == null) return null;
        byte[] json = PlayerExport.inflate(d);
        Files.createDirectories(dir);
        Path out = dir.resolve(fileName);
        Files.write(out, json);
        // Pruning runs after the write, so the new file counts toward the cap.
        prune(dir, KEEP);
        return out;
    }

    /** Deletes the first {@code neromaps-export-*.json} files by name beyond {@code keep}. */
    public static void prune(Path dir, int keep) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> {
                        String n = p.getFileName().toString();
                        return n.startsWith(PREFIX) && n.endsWith(".json");
                    })
                    .sorted() // lexical name order
                    .toList();
        }
        // With 12 matching files and keep 10, files 0 and 1 are deleted. With keep or fewer,
        // nothing is deleted.
        for (int i = 0; i < files.size() - keep; i++) {
            Files.deleteIfExists(files.get(i));
        }
    }
}
