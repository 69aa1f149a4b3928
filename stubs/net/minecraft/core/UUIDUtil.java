// Stand-in for Minecraft's net.minecraft.core.UUIDUtil (host program; not served by any registry).
package net.minecraft.core;

import java.util.UUID;

import com.mojang.serialization.Codec;

/** UUID helpers. */
public final class UUIDUtil {
    private UUIDUtil() {}

    /** A UUID as its dashed string form. */
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
}
