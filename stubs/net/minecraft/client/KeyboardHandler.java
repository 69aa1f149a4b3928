// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler (host program; not served by any registry).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Keyboard input: keys and typed characters go to the open screen; the clipboard is kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    public String getClipboard() {
        return clipboard;
    }

    /** Host: a key pressed (GLFW code, modifier bits) while a screen is open: the screen hears it. */
    public void keyPress(int key, int modifiers) {
        Screen s = Minecraft.getInstance().gui.screen();
        if (s != null) {
            s.keyPressed(new KeyEvent(key, 0, modifiers));
        }
    }

    /**
     * Host: text typed while a screen is open, as a keyboard does: for each character its key is pressed (letters,
     * digits and space, whose GLFW code is the upper-case character), then the screen hears the character.
     */
    public void type(String text) {
        text.codePoints().forEach(c -> {
            if (c == ' ' || c < 128 && Character.isLetterOrDigit(c)) {
                keyPress(Character.toUpperCase(c), 0);
            }
            Screen s = Minecraft.getInstance().gui.screen();
            if (s != null) {
                s.charTyped(new CharacterEvent(c));
            }
        });
    }
}
