package za.co.weldedor.neromaps;

import java.nio.file.Path;

import example.Example;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Fabric start: the mod booted through NeroMapsFabric and NeroMapsFabricClient, as the example does. */
class FabricStartTest {

    @Test
    void bootsRegistersAndSyncsTheClient(@TempDir Path dir) {
        Example game = Example.start(dir);
        // Fabric keeps its client commands in this internal dispatcher.
        StartCheck.bootsRegistersAndSyncs(game, "Fabric", ClientCommandInternals.getActiveDispatcher());
    }
}
