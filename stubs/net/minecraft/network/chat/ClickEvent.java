// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (host program; not served by any registry).
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    /** Runs a command as the player who clicked. */
    record RunCommand(String command) implements ClickEvent {
    }
}
