// Stand-in for Minecraft's net.minecraft.world.level.block.Mirror (host program; not served by any registry).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip of a structure: left-right swaps north and south, front-back swaps east and west. */
public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The turn that takes a facing to its mirrored facing. */
    public Rotation getRotation(Direction direction) {
        boolean alongZ = direction == Direction.NORTH || direction == Direction.SOUTH;
        boolean alongX = direction == Direction.EAST || direction == Direction.WEST;
        if (this == LEFT_RIGHT && alongZ) return Rotation.CLOCKWISE_180;
        if (this == FRONT_BACK && alongX) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }
}
