// Stand-in for Minecraft's net.minecraft.world.level.LightLayer (host program; not served by any registry).
package net.minecraft.world.level;

/** The two kinds of light. */
public enum LightLayer {
    SKY,
    BLOCK
}
