// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot (host program; not served by any registry).
package net.minecraft.world.inventory;

/** One shared int of a menu. */
public abstract class DataSlot {

    /** The slot reading and writing entry {@code index} of {@code data}. */
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
        };
    }
}
