// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot (host program; not served by any registry).
package net.minecraft.world.inventory;

/** One shared int of a menu. */
public abstract class DataSlot {

    public abstract int get();

    public abstract void set(int value);

    /** The slot reading and writing entry {@code index} of {@code data}. */
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int get() {
                return data.get(index);
            }

            @Override
            public void set(int value) {
                data.set(index, value);
            }
        };
    }
}
