// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData (host program; not served by any registry).
package net.minecraft.world.inventory;

/** {@link ContainerData} over an int array. */
public class SimpleContainerData implements ContainerData {

    private final int[] values;

    public SimpleContainerData(int size) {
        values = new int[size];
    }

    @Override
    public int get(int index) {
        return values[index];
    }

    @Override
    public void set(int index, int value) {
        values[index] = value;
    }

    @Override
    public int getCount() {
        return values.length;
    }
}
