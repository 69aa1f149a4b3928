// Stand-in for Minecraft's net.minecraft.network.Connection (host program; not served by any registry):
// here the in-process pipe from a server player to the local client.
package net.minecraft.network;

import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;

/** Carries a player's chat and action-bar messages to the client that owns it. */
public class Connection {
    private final BiConsumer<Component, Boolean> deliver;

    public Connection(BiConsumer<Component, Boolean> deliver) {
        this.deliver = deliver;
    }

    /** Hands a message to the client: overlay = action bar, else chat. */
    public void deliver(Component message, boolean overlay) {
        deliver.accept(message, overlay);
    }
}
