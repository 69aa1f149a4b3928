/*
 * A trail marker block whose state holds a horizontal facing, a wall flag and a colour index.
 * Placement makes a wall stake when a side face is clicked and a floor post otherwise, and
 * getShape picks the outline from the wall flag and facing. Using the block on the server advances
 * the colour and shows the new colour name in the player's overlay. Placing it plays a sound when
 * the sound is registered. Its block entity is SimpleTickingBlockEntity bound to the trail marker
 * type, ticked only on the server.
 */
package za.co.weldedor.neromaps.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.registry.ModSounds;

/**
 * The trail marker: a coloured post or wall stake. Right-click cycles its
 * colour.
 */
public class TrailMarkerBlock extends Block implements EntityBlock {

    public static final MapCodec<TrailMarkerBlock> CODEC = BlockCodecs.simple(TrailMarkerBlock::new);

    /**
     * Box units are sixteenths of a block: a 4 by 4 post, 10 units tall, centred on the floor.
     */
    private static final VoxelShape FLOOR = Block.box(6, 0, 6, 10, 10, 10);
    /**
     * Each wall stake lies against the side opposite its facing. Facing NORTH means z runs from 10
     * to 16, which is the south edge of the block, where the block that was clicked sits.
     */
    private static final VoxelShape WALL_N = Block.box(6, 4, 10, 10, 12, 16);
    private static final VoxelShape WALL_S = Block.box(6, 4, 0, 10, 12, 6);
    private static final VoxelShape WALL_E = Block.box(0, 4, 6, 6, 12, 10);
    private static final VoxelShape WALL_W = Block.box(10, 4, 6, 16, 12, 10);

    public TrailMarkerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement always sets FACING and may set WALL; colour always starts at index 0.
        registerDefaultState(stateDefinition.any()
                .setValue(MapBlockProperties.FACING, Direction.NORTH)
                .setValue(MapBlockProperties.WALL, false)
                .setValue(MapBlockProperties.COLOUR, 0));
    }

    @Override
    protected MapCodec<TrailMarkerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MapBlockProperties.FACING, MapBlockProperties.WALL, MapBlockProperties.COLOUR);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // Floor markers use one shape whatever their facing. NORTH falls to the default branch.
        if (!state.getValue(MapBlockProperties.WALL)) return FLOOR;
        return switch (state.getValue(MapBlockProperties.FACING)) {
            case SOUTH -> WALL_S;
            case EAST -> WALL_E;
            case WEST -> WALL_W;
            default -> WALL_N;
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the side of a block makes a wall stake facing out from that block. Clicking a
        // top or bottom face makes a floor post turned toward the player.
        Direction face = context.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            return defaultBlockState().setValue(MapBlockProperties.WALL, true)
                    .setValue(MapBlockProperties.FACING, face);
        }
        return defaultBlockState()
                .setValue(MapBlockProperties.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The sound lookup may yield null, in which case placement is silent. Passing a null
        // player on the server plays the sound to everyone nearby, the placer included.
        SoundEvent e = ModSounds.get("trail_marker.place");
        if (!level.isClientSide() && e != null) {
            level.playSound(null, pos, e, SoundSource.BLOCKS, 0.7f, 1.0f);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The colour wraps to 0 after the last index of MARKER_COLOURS.
        int next = (state.getValue(MapBlockProperties.COLOUR) + 1)
                % MapBlockProperties.MARKER_COLOURS.length;
        level.setBlock(pos, state.setValue(MapBlockProperties.COLOUR, next), Block.UPDATE_CLIENTS);
        // The name is looked up with the new index, so MARKER_COLOUR_NAMES must have at least as
        // many entries as MARKER_COLOURS.
        PlayerMessages.overlay(player, Component.translatable("block.neromaps.trail_marker.colour",
                Component.translatable("gui.neromaps.colour." + MapBlockProperties.MARKER_COLOUR_NAMES[next])));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns; the wall flag and colour are kept.
        return state.setValue(MapBlockProperties.FACING,
                rotation.rotate(state.getValue(MapBlockProperties.FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing and applied
        // through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(MapBlockProperties.FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Trail markers share their block entity class with the map table; this factory binds it
        // to the trail marker type.
        return SimpleTickingBlockEntity.trailMarker(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Client levels and other types get no ticker, and the cast relies on that type check.
        return level.isClientSide() || type != ModBlockEntities.TRAIL_MARKER.get() ? null
                : (l, p, s, be) -> ((SimpleTickingBlockEntity) be).serverTick();
    }
}
