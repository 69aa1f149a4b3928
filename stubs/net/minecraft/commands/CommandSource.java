// Stand-in for Minecraft's net.minecraft.commands.CommandSource (host program; not served by any registry).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's feedback goes to: a player, the server console, or nobody. */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();
}
