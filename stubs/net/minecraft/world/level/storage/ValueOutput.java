// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput (host program; not served by any registry).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Where a block entity writes its saved fields. */
public interface ValueOutput {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    /** Host: an output that writes into a tag. */
    static ValueOutput of(CompoundTag tag) {
        return new ValueOutput() {
            @Override
            public void putString(String key, String value) {
                tag.putString(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                tag.putInt(key, value);
            }

            @Override
            public void putLong(String key, long value) {
                tag.putLong(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                tag.putBoolean(key, value);
            }
        };
    }
}
