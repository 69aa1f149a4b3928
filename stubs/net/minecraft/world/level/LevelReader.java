// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (host program; not served by any registry).
package net.minecraft.world.level;

/** What a block sees of the level while it updates its shape: the blocks around it. */
public interface LevelReader extends BlockGetter {

    boolean isClientSide();
}
