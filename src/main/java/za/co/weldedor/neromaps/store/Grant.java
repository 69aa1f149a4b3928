package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** An active grant: this scope, put in front of this player. */
public record Grant(UUID to, ShareScope scope) {
    public static final Codec<Grant> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.STRING_CODEC.fieldOf("to").forGetter(Grant::to),
            ShareScope.CODEC.fieldOf("scope").forGetter(Grant::scope)
    ).apply(i, Grant::new));
}
