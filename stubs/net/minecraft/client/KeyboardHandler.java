// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler (host program; not served by any registry).
package net.minecraft.client;

/** Keyboard input; here only the clipboard, kept in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
