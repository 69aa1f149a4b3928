// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent (host program; not served by any registry).
package net.minecraft.client.input;

/** A typed character (code point) with its modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {
    /** Host: a character typed with no modifiers. */
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
