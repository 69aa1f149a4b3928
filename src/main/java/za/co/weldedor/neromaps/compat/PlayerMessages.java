package za.co.weldedor.neromaps.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Messages to one player, server or client side alike. */
public final class PlayerMessages {

    private PlayerMessages() {}

    /** An action-bar line. */
    public static void overlay(Player player, Component message) {
        player.displayClientMessage(message, true);
    }

    /** A chat line. */
    public static void chat(Player player, Component message) {
        player.displayClientMessage(message, false);
    }
}
