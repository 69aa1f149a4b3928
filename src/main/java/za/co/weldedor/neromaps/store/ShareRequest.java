package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A PENDING share offer, not a grant. {@code from} identifies the asking player so
 * the recipient sees who asked.
 */
public record ShareRequest(long requestId, UUID from, ShareScope scope, long day) {
    /** Offers expire after 7 days. */
    public static final int EXPIRE_DAYS = 7;
    /** Per-recipient pending cap. */
    public static final int MAX_PENDING = 16;

    public static final Codec<ShareRequest> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("id").forGetter(ShareRequest::requestId),
            UUIDUtil.STRING_CODEC.fieldOf("from").forGetter(ShareRequest::from),
            ShareScope.CODEC.fieldOf("scope").forGetter(ShareRequest::scope),
            Codec.LONG.optionalFieldOf("day", 0L).forGetter(ShareRequest::day))
            .apply(i, ShareRequest::new));
}
