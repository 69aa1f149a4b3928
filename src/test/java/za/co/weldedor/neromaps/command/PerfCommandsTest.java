/*
 * Toggles the performance overlay on and off, resets and dumps the counters, and then checks that
 * a dump by a non-operator still prints the header but no server lines.
 */
package za.co.weldedor.neromaps.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.hud.PerfOverlay;

/** {@code /neromaps perf}, {@code perf reset}, {@code perf dump}; server lines for operators only. */
class PerfCommandsTest extends GameTest {

    @Test
    void togglesTheOverlayAndDumpsServerLinesForOperators() {
        game.tick(21);
        game.run("/neromaps perf");
        saw("Performance overlay on");
        assertTrue(PerfOverlay.enabled);
        game.run("/neromaps perf");
        saw("Performance overlay off");
        assertFalse(PerfOverlay.enabled);
        game.run("/neromaps perf reset");
        saw("Performance counters reset");
        game.run("/neromaps perf dump");
        saw("NeroMaps perf");
        saw("[server] sessions 1");

        game.run("deop Dev");
        // Only the lines after this mark belong to the non-operator's dump.
        int before = game.lines().size();
        game.run("/neromaps perf dump");
        List<String> dump = game.lines().subList(before, game.lines().size());
        assertTrue(dump.contains("[chat] NeroMaps perf"), dump.toString());
        // The operator's dump showed a "[server] sessions" line; here no line may carry that tag.
        assertFalse(dump.stream().anyMatch(l -> l.contains("[server]")), dump.toString());
    }
}
