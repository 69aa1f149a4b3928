// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType (host program; not served by any registry).
package net.minecraft.world.level.block;

/** How a block sounds (only its volume and pitch here; the stand-in plays no sound). */
public class SoundType {

    public static final SoundType WOOD = new SoundType(1.0f, 1.0f);
    public static final SoundType GRAVEL = new SoundType(1.0f, 1.0f);
    public static final SoundType GRASS = new SoundType(1.0f, 1.0f);
    public static final SoundType SAND = new SoundType(1.0f, 1.0f);
    public static final SoundType SNOW = new SoundType(1.0f, 1.0f);
    public static final SoundType METAL = new SoundType(1.0f, 1.5f);

    public SoundType(float volume, float pitch) {
    }
}
