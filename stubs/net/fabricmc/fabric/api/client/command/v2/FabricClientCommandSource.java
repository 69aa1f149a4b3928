// Stand-in for Fabric API's FabricClientCommandSource (host loader; not served by any registry).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The source of a command run on the client: its feedback goes to the local player's chat. */
public interface FabricClientCommandSource {
    void sendError(Component message);

    Minecraft getClient();

    LocalPlayer getPlayer();
}
