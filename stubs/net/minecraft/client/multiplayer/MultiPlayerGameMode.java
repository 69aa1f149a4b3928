// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (host program; not served by any registry).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Sends the player's actions to the server; here straight to the integrated server, on its next tick. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A menu button was pressed: the server's copy of that menu handles it, if it is still open. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        LocalPlayer player = minecraft.player;
        if (server == null || player == null) {
            return;
        }
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(player.getUUID());
            if (sp == null) {
                return;
            }
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu.containerId == containerId && menu.stillValid(sp) && menu.clickMenuButton(sp, buttonId)) {
                menu.broadcastChanges();
            }
        });
    }

    /** Host: the player closed the menu's screen: the server's copy of that menu is closed, if it is still open. */
    public void handleContainerClose(int containerId) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        LocalPlayer player = minecraft.player;
        if (server == null || player == null) {
            return;
        }
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(player.getUUID());
            if (sp != null && sp.containerMenu.containerId == containerId && sp.containerMenu != sp.inventoryMenu) {
                sp.closeContainer();
            }
        });
    }
}
