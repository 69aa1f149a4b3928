// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState (host program; not served by any registry).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as seen by the frame's renderers. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
