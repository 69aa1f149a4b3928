// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.data.SavedDataRecovery, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.data;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saved data that survives a damaged file.
 *
 * <p>{@link #get} loads a store through the level's data storage. Beside the data file it keeps a
 * backup copy ({@code <data file>.bak}, the store encoded with its codec as JSON): written by
 * {@link #backupNow}, and by {@link #get} whenever the data file is newer than the backup (the game
 * saved since the last copy; the copy is taken from the loaded store, so it is never a damaged file).
 * When the data file cannot be read, the damaged file is moved aside ({@code .damaged}), and the
 * backup is installed in its place, or else a fresh store from {@code fallback}; either is marked
 * dirty, so the next save writes a good file again.
 */
public final class SavedDataRecovery {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/data");

    private SavedDataRecovery() {}

    /** The store {@code type} of {@code level}: loaded, recovered from its backup, or fresh. */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fallback,
                                              String label) {
        DimensionDataStorage storage = level.getDataStorage();
        T value;
        try {
            value = storage.computeIfAbsent(type);
        } catch (RuntimeException e) {
            return recover(storage, type, fallback, label, e);
        }
        Path file = storage.fileOf(type);
        Path backup = backupOf(file);
        if (newer(file, backup)) {
            write(backup, type, value, label);
        }
        return value;
    }

    /** Writes the backup copy of {@code value} now (e.g. right after a player's data was erased). */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T value,
                                                       String label) {
        write(backupOf(level.getDataStorage().fileOf(type)), type, value, label);
    }

    private static <T extends SavedData> T recover(DimensionDataStorage storage, SavedDataType<T> type,
                                                   Supplier<T> fallback, String label, RuntimeException cause) {
        Path file = storage.fileOf(type);
        LOG.warn("Saved data {} ({}) could not be loaded: {}", label, file, cause.toString());
        try {
            if (Files.exists(file)) {
                Files.move(file, file.resolveSibling(file.getFileName() + ".damaged"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOG.warn("Damaged file {} could not be moved aside: {}", file, e.toString());
        }
        T value = read(backupOf(file), type, label);
        if (value != null) {
            LOG.warn("Saved data {} restored from its backup", label);
        } else {
            LOG.warn("Saved data {} has no usable backup; starting fresh", label);
            value = fallback.get();
        }
        value.setDirty();
        storage.set(type, value);
        return value;
    }

    static Path backupOf(Path file) {
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    /** True when {@code file} exists and {@code backup} is missing or older. */
    private static boolean newer(Path file, Path backup) {
        try {
            if (!Files.isRegularFile(file)) {
                return false;
            }
            if (!Files.isRegularFile(backup)) {
                return true;
            }
            FileTime data = Files.getLastModifiedTime(file);
            return data.compareTo(Files.getLastModifiedTime(backup)) > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static <T extends SavedData> void write(Path backup, SavedDataType<T> type, T value, String label) {
        try {
            JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, value).getOrThrow();
            Files.createDirectories(backup.toAbsolutePath().getParent());
            Path tmp = backup.resolveSibling(backup.getFileName() + ".tmp");
            Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Backup of saved data {} could not be written: {}", label, e.toString());
        }
    }

    private static <T extends SavedData> @Nullable T read(Path backup, SavedDataType<T> type, String label) {
        if (!Files.isRegularFile(backup)) {
            return null;
        }
        try (Reader in = Files.newBufferedReader(backup, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(in);
            return type.codec().parse(JsonOps.INSTANCE, json).result().orElse(null);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Backup of saved data {} could not be read: {}", label, e.toString());
            return null;
        }
    }
}
