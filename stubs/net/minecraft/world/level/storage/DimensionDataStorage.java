// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (host program; not served by any registry).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jetbrains.annotations.Nullable;

/**
 * A level's saved data, one JSON file per type at {@code <data dir>/<namespace>/<path>.json}, written
 * through the type's codec. A file that cannot be read or decoded makes {@link #get} and
 * {@link #computeIfAbsent} throw {@link IllegalStateException}.
 */
public class DimensionDataStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path dataDir;
    private final Map<Identifier, Entry> cache = new LinkedHashMap<>();

    private record Entry(SavedDataType<?> type, SavedData value) {}

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    /** Host: the file a type is written to. */
    public Path fileOf(SavedDataType<?> type) {
        return dataDir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }

    /** The stored value, read from its file on first use, or a fresh (dirty) one when there is no file. */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            value.setDirty();
            cache.put(type.id(), new Entry(type, value));
        }
        return value;
    }

    /** The stored value, read from its file on first use; null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        Entry entry = cache.get(type.id());
        if (entry != null) return (T) entry.value();
        T loaded = read(type);
        if (loaded != null) cache.put(type.id(), new Entry(type, loaded));
        return loaded;
    }

    /** Replaces the stored value (marked dirty, so it is written at the next save). */
    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T value) {
        value.setDirty();
        cache.put(type.id(), new Entry(type, value));
    }

    private <T extends SavedData> @Nullable T read(SavedDataType<T> type) {
        Path file = fileOf(type);
        if (!Files.isRegularFile(file)) return null;
        JsonElement json;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read saved data " + type.id() + " from " + file + ": " + e, e);
        }
        DataResult<T> decoded;
        try {
            decoded = type.codec().parse(JsonOps.INSTANCE, json);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Could not decode saved data " + type.id() + " from " + file + ": " + e, e);
        }
        Optional<T> value = decoded.result();
        if (value.isEmpty()) {
            String why = decoded.error().map(DataResult.Error::message).orElse("no value");
            throw new IllegalStateException("Could not decode saved data " + type.id() + " from " + file + ": " + why);
        }
        return value.get();
    }

    /** Writes every dirty value to its file and marks it clean. */
    public synchronized void saveAndJoin() {
        for (Entry entry : cache.values()) {
            if (entry.value().isDirty()) {
                try {
                    write(entry.type(), entry.value());
                    entry.value().setDirty(false);
                } catch (IOException | RuntimeException e) {
                    System.err.println("[DimensionDataStorage] could not save " + entry.type().id() + ": " + e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData value) throws IOException {
        JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, (T) value).result()
                .orElseThrow(() -> new IllegalStateException("Could not encode saved data " + type.id()));
        Path file = fileOf(type);
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(json, writer);
        }
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
