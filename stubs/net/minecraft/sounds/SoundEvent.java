// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (host program; not served by any registry).
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A sound by its id; a fixed range or one that follows the volume. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
