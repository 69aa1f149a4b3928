package za.co.weldedor.neromaps.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;

import za.co.weldedor.neromaps.GameTest;

/** A game booted once per class (Dev a second in), used through the example's verbs; the open screen read as `screen` shows it. */
abstract class ScreenTest extends GameTest {
    /**
     * Ticks past tick 20, when the server's first Hello comes, so every screen opens with the mod
     * known.
     */
    @BeforeAll
    static void joined() {
        game.tick(21);
    }

    static void run(String... lines) {
        for (String line : lines) game.run(line);
    }

    /** The lines `screen` prints for the open screen: widgets as {@code [label] ...}, drawn text as {@code text: ...}. */
    static List<String> shown() {
        // Marks where the log stands, so only the lines this "screen" call prints are returned.
        int from = game.lines().size();
        game.run("screen");
        List<String> all = game.lines();
        // Stripped because the lines are indented, and shows() matches on their start.
        return all.subList(from, all.size()).stream().map(String::strip).toList();
    }

    /** Whether a line of {@link #shown()} starts so. */
    static boolean shows(String start) {
        return shown().stream().anyMatch(l -> l.startsWith(start));
    }

    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }
}
