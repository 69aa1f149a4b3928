/*
 * An atlas item that either records the chunks around a player into a chart held on the stack, or
 * merges a filled chart into that player's explored map. use() hands off to act(), which does
 * nothing on the client and reads the chart through data() and the per-server player state. The
 * blank flag and sneaking choose the branch. sound() is package-visible so the upgrade item plays
 * the same feedback.
 */
package za.co.weldedor.neromaps.atlas;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.registry.ModDataComponents;
import za.co.weldedor.neromaps.registry.ModItems;
import za.co.weldedor.neromaps.registry.ModSounds;
import za.co.weldedor.neromaps.server.MapServer;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerStore;

public final class AtlasItem extends Item {
    /**
     * True for the blank variant, which always records and is used up; false for the filled atlas,
     * which records only on a sneak-click.
     */
    private final boolean blank;

    public AtlasItem(Properties properties, boolean blank) {
        super(properties);
        this.blank = blank;
    }

    /** The atlas's chart, or BLANK when the stack carries none. */
    public static AtlasData data(ItemStack stack) {
        AtlasData d = stack.get(ModDataComponents.ATLAS.get());
        return d == null ? AtlasData.BLANK : d;
    }

    private void act(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sp))
            return;
        MinecraftServer server = sp.level().getServer();
        MapPlayerState state = PlayerStore.get(server);
        ItemStack stack = player.getItemInHand(hand);
        AtlasData d = data(stack);

        // A plain click with a filled atlas merges its chart into the player's
        // explored map; a sneak-click or a blank atlas records the surroundings.
        if (!blank && !player.isShiftKeyDown()) {
            // An unfilled atlas on a plain click does nothing and shows no message.
            if (!d.filled()) return;
            // The merge is capped by the configured region limit, and the returned count n is what
            // the player sees in the message.
            int n = d.mergeInto(state.record(sp.getUUID()).explored(),
                NeroMapsConfig.maxExploredRegions());
            // Flags the player state after its explored map has been mutated.
            state.changed();
            sound(sp, "atlas.merge");
            PlayerMessages.overlay(player,
                Component.translatable("item.neromaps.atlas.merged", n));
            return;
        }
        String dim = MapServer.dimension(sp);
        AtlasData recorded = d.record(state.record(sp.getUUID()).explored(), dim,
            sp.getBlockX() >> 4, sp.getBlockZ() >> 4);
        // When recording yields no filled chart, nothing is consumed or changed.
        if (!recorded.filled()) {
            PlayerMessages.overlay(player, Component.translatable("item.neromaps.atlas.nothing"));
            return;
        }
        // The recorded chart is put on a fresh ATLAS stack, used only on the blank path.
        ItemStack filled = new ItemStack(ModItems.ATLAS.get());
        filled.set(ModDataComponents.ATLAS.get(), recorded);
        if (blank) {
            // One blank is used up and replaced by the recorded atlas.
            stack.shrink(1);
            // With a single blank the hand slot itself becomes the filled atlas. With 3 blanks, 2
            // stay in hand and the new atlas goes to the inventory, or is dropped at the player's
            // position when the inventory is full.
            if (stack.isEmpty()) player.setItemInHand(hand, filled);
            else if (!player.getInventory().add(filled))
                level.addFreshEntity(new ItemEntity(level,
                    player.getX(), player.getY(), player.getZ(), filled));
        } else {
            // A filled atlas on a sneak-click has its chart overwritten in place.
            stack.set(ModDataComponents.ATLAS.get(), recorded);
        }
        sound(sp, "atlas.open");
        PlayerMessages.overlay(player, Component.translatable("item.neromaps.atlas.recorded",
            recorded.regions().size(), recorded.capacity()));
    }

    /**
     * Unknown sound keys are skipped silently; passing a null player plays the sound to everyone
     * nearby, including the user, at volume 0.8 and pitch 1.0.
     */
    static void sound(ServerPlayer p, String key) {
        SoundEvent e = ModSounds.get(key);
        if (e != null) p.level().playSound(null, p.blockPosition(), e,
            SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        act(level, player, hand);
        // Reports success on both sides even when act() returned early.
        return InteractionResult.SUCCESS;
    }
}
