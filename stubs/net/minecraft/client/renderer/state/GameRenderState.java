// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState (host program; not served by any registry).
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** What one frame draws; here only its GUI part. */
public class GameRenderState {
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
