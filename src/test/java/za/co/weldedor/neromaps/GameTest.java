package za.co.weldedor.neromaps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import example.Example;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.store.PlayerRecord;
import za.co.weldedor.neromaps.store.PlayerStore;

/** Boots the example once for the test class (Dev in the world, no tick run yet) and reads what Dev saw. */
public abstract class GameTest {
    @TempDir
    protected static Path dir;
    protected static Example game;

    @BeforeAll
    static void boot() {
        game = Example.start(dir);
    }

    /** Quits: the server stops, and the client's map files are written before the folder goes. */
    @AfterAll
    static void quit() throws InterruptedException {
        game.stop();
        // Null when the client map never started its writer. Waiting up to ten seconds lets queued
        // map files land before the temporary folder is removed.
        ExecutorService io = ClientMap.io();
        if (io != null) {
            io.shutdown();
            io.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    /** Dev was shown this chat line. */
    protected static void saw(String line) {
        assertTrue(game.lines().contains("[chat] " + line), () -> "no \"" + line + "\" in " + game.lines());
    }

    /** Sets a key of {@code config/neromaps.properties} and has Dev run {@code /neromaps reload}. */
    protected static void config(String key, String value) throws IOException {
        Path file = dir.resolve("config/neromaps.properties");
        // With (?m), ^ and $ match at each line, so only that key's line changes. The key is used
        // as a regex, and a key not already in the file is not added.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
        game.run("/neromaps reload");
    }

    protected static UUID id(String name) {
        return game.server.getPlayerList().getPlayerByName(name).getUUID();
    }

    protected static PlayerRecord record(String name) {
        return PlayerStore.get(game.server).record(id(name));
    }
}
