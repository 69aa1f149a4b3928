package za.co.weldedor.neromaps.survival;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import za.co.weldedor.neromaps.block.SignpostBlockEntity;
import za.co.weldedor.neromaps.menu.CartographyDeskMenu;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.network.RateLimiter;
import za.co.weldedor.neromaps.registry.ModSounds;

/**
 * Server handlers for the survival map kit.
 *
 * <p>Each handler is rate-limited per player. The signpost handler carries a client-chosen block
 * position, so it touches the world only after re-checking reach distance and build permission.
 */
public final class SurvivalHandlers {
    static final RateLimiter LABELS = new RateLimiter(20, 100L);
    static final RateLimiter SIGNPOSTS = new RateLimiter(5, 500L);

    /**
     * Squared, so it can be compared with distanceToSqr without a square root: 64.0 is a reach of
     * 8 blocks.
     */
    static final double REACH_SQ = 64.0;

    private SurvivalHandlers() {}

    /**
     * Sets the label on the cartography desk the player has open. The rate limiter guards against
     * flooding.
     */
    public static void deskLabel(Payloads.DeskLabel msg, ServerPlayer player) {
        if (!(player.containerMenu instanceof CartographyDeskMenu menu)
                || !LABELS.tryAcquire(player.getUUID())) {
            return;
        }
        menu.setLabel(msg.label());
    }

    public static void signpostEdit(Payloads.SignpostEdit msg, ServerPlayer player) {
        // The token is taken before any world lookup, so requests that are later refused for
        // distance or permission still use up the player's budget.
        if (!SIGNPOSTS.tryAcquire(player.getUUID())) {
            return;
        }
        BlockPos pos = BlockPos.of(msg.pos());
        // Distance is measured to the block's centre. The || chain stops at the first failing
        // test, so getBlockEntity is reached only for a loaded position in reach.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH_SQ
                || !player.level().isLoaded(pos)
                || !(player.level().getBlockEntity(pos) instanceof SignpostBlockEntity signpost)) {
            return;
        }
        if (!mayEdit(player, pos)) {
            return;
        }
        if (signpost.edit(msg.label(), msg.glyph(), msg.colour(), msg.shown())) {
            SoundEvent write = ModSounds.get("signpost.write");
            if (write != null) {
                // The sound plays only when edit reports true. A null player makes the sound heard
                // by everyone nearby, including the editor.
                player.level().playSound(null, pos, write, SoundSource.BLOCKS, 0.8f, 1f);
            }
        }
    }

    /**
     * Whether the player may edit the block at {@code pos}: not a spectator, allowed to build, and
     * allowed to interact at that position.
     */
    static boolean mayEdit(ServerPlayer player, BlockPos pos) {
        return !player.isSpectator()
                && player.mayBuild()
                && player.level().mayInteract(player, pos);
    }

    /** Drop a player's rate-limit counters when they disconnect. */
    public static void forget(UUID id) {
        // Both limiters keep per-UUID state, so each must be cleared here or it outlives the
        // player's session.
        LABELS.forget(id);
        SIGNPOSTS.forget(id);
    }
}
