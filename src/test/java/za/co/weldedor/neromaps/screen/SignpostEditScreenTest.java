/*
 * Places a signpost, checks its defaults, then edits label, icon, colour and visibility through
 * SignpostEditScreen and saves; a second edit is cancelled and must change nothing.
 */
package za.co.weldedor.neromaps.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.block.SignpostBlockEntity;
import za.co.weldedor.neromaps.client.screen.SignpostEditScreen;

/** The signpost editor, opened by the SignpostOpen the server sends when the player uses a signpost. */
class SignpostEditScreenTest extends ScreenTest {
    @Test
    void savesOrCancels() {
        // The signpost stands at 2 70 0; the second use opens the editor.
        run("give neromaps:signpost", "hold neromaps:signpost", "use 2 69 0 up", "use 2 70 0 north");
        SignpostBlockEntity post = (SignpostBlockEntity) game.server.overworld().getBlockEntity(new BlockPos(2, 70, 0));
        // Defaults: empty label, glyph 0, colour 6, shown.
        assertEquals(List.of("", 0, 6, true), List.of(post.label(), post.glyph(), post.colour(), post.shown()));
        assertInstanceOf(SignpostEditScreen.class, screen());
        // One click each on Icon, Colour and Shown steps the glyph to 1, the colour to 0 and hides
        // the post.
        run("click Label", "type Camp", "click Icon", "click Colour", "click Shown on maps", "click Save");
        assertNull(screen());
        assertEquals(List.of("Camp", 1, 0, false), List.of(post.label(), post.glyph(), post.colour(), post.shown()),
                "the next icon, white round to orange, hidden");

        // Cancel after typing and changing the icon keeps Camp and glyph 1.
        run("use 2 70 0 north", "click Label", "type fire", "click Icon", "click Cancel");
        assertNull(screen());
        assertEquals(List.of("Camp", 1), List.of(post.label(), post.glyph()));
    }
}
