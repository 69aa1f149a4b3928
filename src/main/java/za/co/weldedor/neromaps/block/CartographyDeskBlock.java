/*
 * Defines a plain block that opens the cartography desk menu on a right-click with an empty hand.
 * Only the server builds the menu; the client just reports success. The CartographyDeskMenu it
 * creates gets a ContainerLevelAccess for this level and position, which ties the menu to the
 * desk's place in the world.
 */
package za.co.weldedor.neromaps.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.neromaps.menu.CartographyDeskMenu;

/** The cartography desk. Right-click opens its menu. */
public class CartographyDeskBlock extends Block {

    /**
     * Handed back by codec(). It is built through BlockCodecs.simple from the properties
     * constructor.
     */
    public static final MapCodec<CartographyDeskBlock> CODEC = BlockCodecs.simple(CartographyDeskBlock::new);

    private static final Component TITLE = Component.translatable("block.neromaps.cartography_desk");

    public CartographyDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<CartographyDeskBlock> codec() {
        return CODEC;
    }

    /** Opens the menu, bound to this desk so it closes when the player walks off. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client returns SUCCESS without opening anything, so the hand swing still plays while
        // the server alone creates the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The game supplies the window id and inventory to this lambda. Its third argument, the
        // player, is not used, because the access already names the level and position.
        player.openMenu(new SimpleMenuProvider((id, inventory, p) ->
                new CartographyDeskMenu(id, inventory, ContainerLevelAccess.create(level, pos)), TITLE));
        return InteractionResult.SUCCESS;
    }
}
