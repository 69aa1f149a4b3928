package za.co.weldedor.neromaps;

import java.nio.file.Path;

import example.Example;
import net.minecraftforge.client.ClientCommandHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Forge start: the mod booted through NeroMapsForge, as the example does with {@code forge}. */
class ForgeStartTest {

    @Test
    void bootsRegistersAndSyncsTheClient(@TempDir Path dir) {
        // The "forge" start; Forge client commands sit in ClientCommandHandler.
        Example game = Example.start(dir, "forge");
        StartCheck.bootsRegistersAndSyncs(game, "Forge", ClientCommandHandler.getDispatcher());
    }
}
