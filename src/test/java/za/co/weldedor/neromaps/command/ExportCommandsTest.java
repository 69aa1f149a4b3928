/*
 * Drives one game session through a server-side export, the client-side save into
 * neromaps/exports, and the export cooldown. Ten older export files are written first, so saving
 * an eleventh must prune the oldest. File names sort by their timestamp part, so the sorted
 * listing puts the newest file last.
 */
package za.co.weldedor.neromaps.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;

/** {@code /neromaps export}, then {@code /neromaps-client export save} writes it under the game folder. */
class ExportCommandsTest extends GameTest {

    @Test
    void exportsSavesTheTenNewestAndCoolsDown() throws IOException {
        Path exports = Files.createDirectories(dir.resolve("neromaps/exports"));
        // Ten files with names ending 000000 to 000009; the one ending 000000 sorts first and is
        // the oldest.
        for (int i = 0; i < 10; i++) Files.writeString(exports.resolve("neromaps-export-20200101-00000" + i + ".json"), "{}");
        game.run("/neromaps waypoint add 1 64 2 Home");
        game.run("/neromaps export");
        saw("Your map data is on its way");
        saw("Your map data export has arrived. [Save]");
        game.run("/neromaps-client export save");

        List<Path> files;
        try (Stream<Path> s = Files.list(exports)) {
            files = s.sorted().toList();
        }
        assertEquals(10, files.size());
        assertFalse(files.contains(exports.resolve("neromaps-export-20200101-000000.json")), "oldest pruned");
        // Ten files remain after pruning, so index 9 is the newest one, the file just saved.
        Path saved = files.get(9);
        saw("Export saved to neromaps/exports/" + saved.getFileName());
        assertTrue(Files.readString(saved).contains("\"name\":\"Home\""));

        // A second export straight after the first hits the one-minute cooldown, and as no new
        // export arrived, the save command has nothing to write.
        game.run("/neromaps export");
        saw("You can export your map data once a minute; try again shortly");
        game.run("/neromaps-client export save");
        saw("There is no export waiting to be saved");
    }
}
