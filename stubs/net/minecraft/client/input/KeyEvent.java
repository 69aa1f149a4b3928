// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent (host program; not served by any registry).
package net.minecraft.client.input;

/** A key press: GLFW key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
    /** Host: a press of the key with no modifiers. */
    public KeyEvent(int key) {
        this(key, 0, 0);
    }

    public boolean isEscape() {
        return key == 256;
    }

    public boolean isConfirmation() {
        return key == 257 || key == 335 || key == 32;
    }
}
