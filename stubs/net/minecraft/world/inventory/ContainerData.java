// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData (host program; not served by any registry).
package net.minecraft.world.inventory;

/** A few ints a menu shares with its screen. */
public interface ContainerData {

    int get(int index);

    void set(int index, int value);

    int getCount();
}
