/*
 * Turns a compass item into a pointer at the player's own saved markers. On each use the server
 * rebuilds the list of this player's waypoints and death points in the current dimension, writes
 * the next one into the stack's lodestone tracker component, and shows its name in the action bar.
 * Sneaking removes the component instead. No state is kept between uses; the current target is
 * read back from the stack itself.
 */
package za.co.weldedor.neromaps.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;

import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.server.MapServer;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.PlayerRecord;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.store.Waypoint;

/**
 * Cycles a vanilla lodestone compass's target through your saved waypoints and death
 * points in the current dimension (sharing never grants this — it's your own markers).
 * Sneak-use clears the target.
 */
public final class WaypointCompassItem extends Item {
    public WaypointCompassItem(Properties properties) {
        super(properties);
    }

    private record Target(String name, String dimension, BlockPos pos) {
    }

    private static boolean act(Level level, Player player, InteractionHand hand) {
        // Nothing happens on the client; only the server edits the stack and sends messages.
        if (level.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return true;
        }
        ItemStack stack = player.getItemInHand(hand);
        ServerLevel sl = sp.level();
        MinecraftServer server = sl.getServer();
        if (player.isShiftKeyDown()) {
            stack.remove(DataComponents.LODESTONE_TRACKER);
            PlayerMessages.overlay(player, Component.translatable("neromaps.compass.cleared"));
            return true;
        }
        String dim = MapServer.dimension(sp);
        List<Target> targets = new ArrayList<>();
        PlayerRecord r = PlayerStore.get(server).find(sp.getUUID()).orElse(null);
        if (r != null) {
            for (Waypoint w : r.waypoints()) {
                if (w.dimension().equals(dim)) {
                    targets.add(new Target(w.name(), w.dimension(), new BlockPos(w.x(), w.y(), w.z())));
                }
            }
            // Death numbering counts every death in the record, including ones in other
            // dimensions. With deaths in the overworld, the nether and the overworld, the two
            // overworld entries read 1 and 3.
            int i = 1;
            for (DeathPoint d : r.deaths()) {
                if (d.dimension().equals(dim)) {
                    targets.add(new Target(Component.translatable("neromaps.compass.death", i).getString(),
                            d.dimension(), new BlockPos(d.x(), d.y(), d.z())));
                }
                i++;
            }
        }
        if (targets.isEmpty()) {
            PlayerMessages.overlay(player, Component.translatable("neromaps.compass.none"));
            return true;
        }
        LodestoneTracker current = stack.get(DataComponents.LODESTONE_TRACKER);
        int next = 0;
        // The current target is matched by block position only. If it matches no entry in the
        // list, cycling starts again at the first target.
        if (current != null && current.target().isPresent()) {
            BlockPos at = current.target().get().pos();
            for (int k = 0; k < targets.size(); k++) {
                if (targets.get(k).pos().equals(at)) {
                    // Wraps around: with three targets and the compass on index 2, next is (2 + 1)
                    // % 3 = 0.
                    next = (k + 1) % targets.size();
                    break;
                }
            }
        }
        Target t = targets.get(next);
        var key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(t.dimension()));
        stack.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(key, t.pos())), false));
        PlayerMessages.overlay(player, Component.translatable("neromaps.compass.locked", t.name()));
        return true;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // use reports SUCCESS on both sides whatever act did.
        act(level, player, hand);
        return InteractionResult.SUCCESS;
    }
}
