// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput (host program; not served by any registry).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Where a block entity reads its saved fields back; a missing or mistyped field gives the fallback. */
public interface ValueInput {
    String getStringOr(String key, String fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    boolean getBooleanOr(String key, boolean fallback);

    /** Host: an input that reads from a tag. */
    static ValueInput of(CompoundTag tag) {
        return new ValueInput() {
            @Override
            public String getStringOr(String key, String fallback) {
                return tag.getStringOr(key, fallback);
            }

            @Override
            public int getIntOr(String key, int fallback) {
                return tag.getIntOr(key, fallback);
            }

            @Override
            public long getLongOr(String key, long fallback) {
                return tag.getLongOr(key, fallback);
            }

            @Override
            public boolean getBooleanOr(String key, boolean fallback) {
                return tag.getBooleanOr(key, fallback);
            }
        };
    }
}
