/*
 * A signpost block whose state holds an eight-step rotation and a plate count of one to three,
 * paired with a SignpostBlockEntity that holds the label data. Placement sets the rotation from
 * the placing player's yaw, and rotate and mirror remap it while keeping it in 0 to 7. On the
 * server, using the block while sneaking cycles the plate count; otherwise it sends the block
 * entity's label, glyph, colour and shown flag to the player in a SignpostOpen payload. Server
 * ticking is handed to SignpostBlockEntity.serverTick.
 */
package za.co.weldedor.neromaps.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.registry.ModBlockEntities;

/**
 * The signpost: a standing sign rotated through 8 directions around a post,
 * holding a label and one to three chart plates. Right-click opens the
 * editor; sneaking cycles the plate count.
 */
public class SignpostBlock extends Block implements EntityBlock {

    public static final MapCodec<SignpostBlock> CODEC = BlockCodecs.simple(SignpostBlock::new);

    /**
     * Box units are sixteenths of a block, so this is a 4 by 4 post centred in the block and a
     * full block tall, used for every rotation and plate count.
     */
    private static final VoxelShape SHAPE =
            Block.box(6, 0, 6, 10, 16, 10);

    public SignpostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement overrides only the rotation, so a newly placed signpost always starts with one
        // plate.
        registerDefaultState(stateDefinition.any()
                .setValue(MapBlockProperties.ROTATION, 0)
                .setValue(MapBlockProperties.PLATES, 1));
    }

    @Override
    protected MapCodec<SignpostBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MapBlockProperties.ROTATION, MapBlockProperties.PLATES);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The yaw is offset by 180, scaled to eighths of a turn and rounded by adding 0.5 before
        // flooring; & 7 wraps the result, including negatives, into 0 to 7. For yaw 0, 180 * 8 /
        // 360 + 0.5 = 4.5 gives 4; for yaw 170, 8.28 floors to 8 and & 7 gives 0.
        int rotation = Mth.floor((context.getRotation() + 180f) * 8.0f / 360.0f + 0.5f) & 7;
        return defaultBlockState().setValue(MapBlockProperties.ROTATION, rotation);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client reports success without changing anything; state changes and the payload
        // happen only on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) {
            // Cycles 1 to 2 to 3 and back to 1, because 3 % 3 + 1 is 1.
            int next = state.getValue(MapBlockProperties.PLATES) % 3 + 1;
            // UPDATE_CLIENTS sends the new state to clients without the neighbour-update flag.
            level.setBlock(pos, state.setValue(MapBlockProperties.PLATES, next), Block.UPDATE_CLIENTS);
            return InteractionResult.SUCCESS;
        }
        // If the player is not a ServerPlayer or the block entity is missing or of another type,
        // nothing is sent, but the use still reports success.
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof SignpostBlockEntity be) {
            MapNetwork.send(sp, new Payloads.SignpostOpen(pos.asLong(),
                    be.label(), be.glyph(), be.colour(), be.shown()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        int r = state.getValue(MapBlockProperties.ROTATION);
        // A quarter turn is two of the eight steps. For example, rotation 7 turned CLOCKWISE_90
        // gives (7 + 2) & 7 = 1.
        int turn = switch (rotation) {
            case CLOCKWISE_90 -> 2;
            case CLOCKWISE_180 -> 4;
            case COUNTERCLOCKWISE_90 -> 6;
            default -> 0;
        };
        return state.setValue(MapBlockProperties.ROTATION, (r + turn) & 7);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        int r = state.getValue(MapBlockProperties.ROTATION);
        return switch (mirror) {
            // Without & 7, rotation 0 would become 8, which is out of range. LEFT_RIGHT maps 2 to
            // 6 and leaves 0 and 4 fixed; FRONT_BACK maps 0 to 4 and leaves 2 and 6 fixed.
            case LEFT_RIGHT -> state.setValue(MapBlockProperties.ROTATION, (8 - r) & 7);
            case FRONT_BACK -> state.setValue(MapBlockProperties.ROTATION, (12 - r) & 7);
            default -> state;
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignpostBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Client levels and other block entity types get no ticker, and the cast in the lambda
        // relies on that type check.
        return level.isClientSide() || type != ModBlockEntities.SIGNPOST.get() ? null
                : (l, p, s, be) -> ((SignpostBlockEntity) be).serverTick();
    }
}
