package za.co.weldedor.neromaps;

import java.nio.file.Path;

import example.Example;
import net.neoforged.neoforge.client.ClientCommandHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge start: the mod booted through NeroMapsNeoForge, as the example does with {@code neoforge}. */
class NeoForgeStartTest {

    @Test
    void bootsRegistersAndSyncsTheClient(@TempDir Path dir) {
        // The "neoforge" start; NeoForge client commands sit in its ClientCommandHandler.
        Example game = Example.start(dir, "neoforge");
        StartCheck.bootsRegistersAndSyncs(game, "NeoForge", ClientCommandHandler.getDispatcher());
    }
}
