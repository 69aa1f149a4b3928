/*
 * An upgrade item used while the other hand holds a single atlas; it rewrites that atlas's chart
 * with one more binding or page and consumes one upgrade. act() runs only on the server and shows
 * a hint, a full notice or the new capacity as an overlay message. use() always returns success
 * after delegating.
 */
package za.co.weldedor.neromaps.atlas;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.registry.ModDataComponents;

public final class AtlasUpgradeItem extends Item {
    /**
     * True selects withBinding(), false selects withPage().
     */
    private final boolean binding;

    public AtlasUpgradeItem(Properties properties, boolean binding) {
        super(properties);
        this.binding = binding;
    }

    private void act(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() || !(player instanceof ServerPlayer sp))
            return;

        // The other hand carries the atlas.
        InteractionHand other = hand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack atlas = player.getItemInHand(other);
        // The atlas must be a stack of exactly one, so a stacked or missing atlas only shows the
        // hint.
        if (!(atlas.getItem() instanceof AtlasItem) || atlas.getCount() != 1) {
            PlayerMessages.overlay(player, Component.translatable("item.neromaps.atlas_upgrade.hint"));
            return;
        }
        AtlasData d = AtlasItem.data(atlas);
        AtlasData up = binding ? d.withBinding() : d.withPage();
        // A null result means the chart cannot grow further; the upgrade is kept.
        if (up == null) {
            PlayerMessages.overlay(player, Component.translatable("item.neromaps.atlas_upgrade.full"));
            return;
        }
        atlas.set(ModDataComponents.ATLAS.get(), up);
        // One upgrade is consumed only after the atlas has been updated.
        player.getItemInHand(hand).shrink(1);
        AtlasItem.sound(sp, "atlas.open");
        PlayerMessages.overlay(player, Component.translatable(
            "item.neromaps.atlas_upgrade.done",
            up.capacity()));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        act(level, player, hand);
        return InteractionResult.SUCCESS;
    }
}
