/*
 * Defines the map table block, whose selection shape is a full-width slab 11 pixels tall and whose
 * block entity comes from SimpleTickingBlockEntity.mapTable. A server-side right-click with an
 * empty hand calls cycleSpan on that entity. getTicker installs a ticker that calls serverTick,
 * but only on the server and only for the MAP_TABLE block entity type.
 */
package za.co.weldedor.neromaps.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.neromaps.registry.ModBlockEntities;

/**
 * The map table: shows the map around it flat on its top. Right-click cycles the span
 * it shows.
 */
public class MapTableBlock extends Block implements EntityBlock {

    public static final MapCodec<MapTableBlock> CODEC = BlockCodecs.simple(MapTableBlock::new);

    /**
     * Block.box takes pixel units: 0 to 16 across x and z, 0 to 11 in y, so the top sits at 11/16
     * of a block.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 11, 16);

    public MapTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<MapTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client stops here and reports success, so only the server changes the span.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The instanceof pattern skips the call when there is no block entity at pos or it is of
        // another class.
        if (level.getBlockEntity(pos) instanceof SimpleTickingBlockEntity be) {
            be.cycleSpan();
        }
        return InteractionResult.SUCCESS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return SimpleTickingBlockEntity.mapTable(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Returns null, meaning no ticker, on the client or for any other type. The cast in the
        // lambda depends on MAP_TABLE entities being SimpleTickingBlockEntity instances, which is
        // what newBlockEntity creates.
        return level.isClientSide() || type != ModBlockEntities.MAP_TABLE.get() ? null
                : (l, p, s, be) -> ((SimpleTickingBlockEntity) be).serverTick();
    }
}
