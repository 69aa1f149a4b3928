// Stand-in for Minecraft's net.minecraft.world.InteractionHand (host program; not served by any registry).
package net.minecraft.world;

/** The hand a player acts with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
