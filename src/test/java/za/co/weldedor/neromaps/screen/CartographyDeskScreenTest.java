/*
 * Checks that using the desk opens a CartographyDeskScreen bound to the player's open menu, that
 * an atlas in slot 0 draws its coverage, that the Label tab switches the menu's mode, and that e
 * closes both screen and menu.
 */
package za.co.weldedor.neromaps.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.client.screen.CartographyDeskScreen;

/** The desk's screen, opened with its menu when the player uses the desk. */
class CartographyDeskScreenTest extends ScreenTest {
    @Test
    void tabsModeAndPreview() {
        // Places the desk at 3 70 -1, records an atlas from the blank, then uses the desk.
        run("give neromaps:cartography_desk", "hold neromaps:cartography_desk", "use 3 69 -1 up",
                "give neromaps:atlas_blank", "hold neromaps:atlas_blank", "use", "use 3 70 -1 up");
        assertInstanceOf(CartographyDeskScreen.class, screen());
        assertSame(((CartographyDeskScreen) screen()).getMenu(), game.player.containerMenu);
        run("hold neromaps:atlas", "put 0");
        // Frame 0,0 must contain a fill of this one colour for the atlas's coverage.
        assertTrue(game.client.frame(0, 0).fills.stream().anyMatch(f -> f.argb() == 0xFF7C8CFF), "the atlas's coverage");

        run("click Label");
        assertTrue(shows("[Label] inactive") && shows("[Atlas name]"), "the menu's mode followed the tab");
        // The e key closes the screen, and the server must drop the desk menu too.
        run("press e");
        assertNull(screen());
        assertSame(game.player.inventoryMenu, game.player.containerMenu, "closed on the server too");
    }
}
