// Stand-in for Minecraft's net.minecraft.client.Options (host program; not served by any registry).
package net.minecraft.client;

/** The client's video and control settings; only what the host uses. */
public class Options {
    /** Render distance in chunks. */
    public int renderDistance = 8;
    /** Field of view in degrees. */
    public float fov = 70f;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
