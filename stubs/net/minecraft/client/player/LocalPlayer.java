// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (host program; not served by any registry).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The client's own player. Its messages go to the client's GUI (chat or action bar). */
public class LocalPlayer extends Player {
    private boolean scoping;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
        } else if (overlay) {
            mc.gui.actionBar(message);
        } else {
            mc.gui.chat(message);
        }
    }

    @Override
    public boolean isScoping() {
        return scoping;
    }

    /** Host: looks through a spyglass, or stops. */
    public void setScoping(boolean scoping) {
        this.scoping = scoping;
    }
}
