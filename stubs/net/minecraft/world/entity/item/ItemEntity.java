// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (host program; not served by any registry).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack of items lying in the world. */
public class ItemEntity extends Entity {

    private ItemStack item;

    /**
     * Starts at rest; Minecraft's constructor adds a small random push.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    @Override
    public String toString() {
        return "ItemEntity[" + item + " at " + getX() + ", " + getY() + ", " + getZ() + "]";
    }
}
