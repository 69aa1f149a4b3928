/*
 * Defines the wall map block, a one-pixel panel whose state holds a horizontal FACING, a four-bit
 * join MASK and a LIT flag. Placement takes the facing from the clicked face. setPlacedBy then
 * builds the mask from the four neighbours in the wall's plane and hands the placing stack to the
 * WallMapBlockEntity. After that, updateShape keeps one mask bit current each time a neighbour
 * changes. rotate and mirror turn the facing, and mirror also swaps the left and right bits; a
 * server-only ticker calls the entity's serverTick.
 */
package za.co.weldedor.neromaps.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.BlockCodecs;
import za.co.weldedor.neromaps.registry.ModBlockEntities;

/**
 * The wall map: a thin panel hung on a wall, facing out. Panels beside and above one
 * another with the same facing join into one wall; {@link MapBlockProperties#MASK} marks
 * the joined sides (1 above, 2 right, 4 below, 8 left, as the viewer sees them).
 */
public class WallMapBlock extends Block implements EntityBlock {

    public static final MapCodec<WallMapBlock> CODEC = BlockCodecs.simple(WallMapBlock::new);

    /**
     * The four bits are disjoint, so a mask ranges from 0, standing alone, to 15, joined on every
     * side.
     */
    private static final int UP = 1;
    private static final int RIGHT = 2;
    private static final int DOWN = 4;
    private static final int LEFT = 8;

    /**
     * Each shape is a one-pixel slab against the wall behind the panel. A map facing north hangs
     * on the wall to its south, so it fills z 15 to 16; one facing east fills x 0 to 1.
     */
    private static final VoxelShape NORTH = Block.box(0, 0, 15, 16, 16, 16);
    private static final VoxelShape SOUTH = Block.box(0, 0, 0, 16, 16, 1);
    private static final VoxelShape EAST = Block.box(0, 0, 0, 1, 16, 16);
    private static final VoxelShape WEST = Block.box(15, 0, 0, 16, 16, 16);

    public WallMapBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(MapBlockProperties.FACING, Direction.NORTH)
                .setValue(MapBlockProperties.MASK, 0)
                .setValue(MapBlockProperties.LIT, false));
    }

    /** The viewer's right when facing a map that faces {@code facing}. */
    public static Direction right(Direction facing) {
        // A viewer facing a north-facing map looks south, so their right is west; a map facing
        // EAST gives NORTH. UP and DOWN also fall to WEST through the default branch.
        return switch (facing) {
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            default -> Direction.WEST;
        };
    }

    @Override
    protected MapCodec<WallMapBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or the default state set in the
        // constructor would name unknown properties.
        builder.add(MapBlockProperties.FACING, MapBlockProperties.MASK, MapBlockProperties.LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return switch (state.getValue(MapBlockProperties.FACING)) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            default -> NORTH;
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking the side of a block gives that side as the facing, so the map faces out of the
        // wall. Clicking a top or bottom face falls back to the opposite of the player's look
        // direction, so the map faces the player.
        Direction facing = face.getAxis().isHorizontal() ? face
                : context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(MapBlockProperties.FACING, facing);
    }

    /** Joins the new panel to its neighbours, then hangs the print it was placed from. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The mask and the print are settled on the server only; clients receive the new state
        // through UPDATE_CLIENTS.
        if (level.isClientSide()) return;
        Direction facing = state.getValue(MapBlockProperties.FACING);
        Direction right = right(facing);
        // Worked example: facing NORTH gives right = WEST. A matching panel above and one to the
        // east, the viewer's left, give mask = UP | LEFT = 9.
        int mask = 0;
        if (joins(state, level.getBlockState(pos.relative(Direction.UP)))) mask |= UP;
        if (joins(state, level.getBlockState(pos.relative(right)))) mask |= RIGHT;
        if (joins(state, level.getBlockState(pos.relative(Direction.DOWN)))) mask |= DOWN;
        if (joins(state, level.getBlockState(pos.relative(right.getOpposite())))) mask |= LEFT;
        // setBlock is skipped when the placed state already carries this mask. The UPDATE_CLIENTS
        // flag sends the change to clients.
        if (mask != state.getValue(MapBlockProperties.MASK)) {
            level.setBlock(pos, state.setValue(MapBlockProperties.MASK, mask), Block.UPDATE_CLIENTS);
        }
        // The stack reaches the entity only when it is a WallMapBlockEntity; a missing entity is
        // skipped.
        if (level.getBlockEntity(pos) instanceof WallMapBlockEntity be) {
            be.placed(stack);
        }
    }

    /** Keeps the side of {@link MapBlockProperties#MASK} facing a changed neighbour current. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState,
            RandomSource random) {
        // Only the changed neighbour's bit is recomputed; the other three bits keep their values.
        int bit = bit(state.getValue(MapBlockProperties.FACING), direction);
        // Neighbours in front and behind have no bit, so the state comes back unchanged.
        if (bit == 0) return state;
        int mask = state.getValue(MapBlockProperties.MASK);
        // The bit is set when the neighbour is a wall map with the same facing and cleared
        // otherwise. Removing or turning a panel therefore unjoins this side.
        mask = joins(state, neighborState) ? mask | bit : mask & ~bit;
        return state.setValue(MapBlockProperties.MASK, mask);
    }

    /** The mask bit of the side towards {@code direction}, or 0 for the front and back. */
    private static int bit(Direction facing, Direction direction) {
        // Worked example: facing SOUTH makes right EAST, so EAST yields RIGHT (2), WEST yields
        // LEFT (8), and NORTH or SOUTH yields 0.
        Direction right = right(facing);
        if (direction == Direction.UP) return UP;
        if (direction == Direction.DOWN) return DOWN;
        if (direction == right) return RIGHT;
        if (direction == right.getOpposite()) return LEFT;
        return 0;
    }

    /**
     * Two panels join only when both are this block and share FACING; MASK and LIT play no part.
     */
    private boolean joins(BlockState self, BlockState other) {
        return other.is(this)
                && other.getValue(MapBlockProperties.FACING) == self.getValue(MapBlockProperties.FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns. The mask bits are relative to the viewer, who turns with the map, so
        // they stay valid.
        return state.setValue(MapBlockProperties.FACING,
                rotation.rotate(state.getValue(MapBlockProperties.FACING)));
    }

    /** A mirrored wall swaps its left and right sides. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // mirror.getRotation gives the turn that mirroring applies to this facing, and
        // state.rotate applies it through rotate above.
        BlockState turned = state.rotate(mirror.getRotation(state.getValue(MapBlockProperties.FACING)));
        // Mirror.NONE needs no side swap, so it returns the turned state as is.
        if (mirror != Mirror.LEFT_RIGHT && mirror != Mirror.FRONT_BACK) return turned;
        int mask = turned.getValue(MapBlockProperties.MASK);
        // UP and DOWN pass through while RIGHT and LEFT trade places; mask 3 (UP | RIGHT) becomes
        // 9 (UP | LEFT).
        int swapped = (mask & (UP | DOWN)) | ((mask & RIGHT) != 0 ? LEFT : 0) | ((mask & LEFT) != 0 ? RIGHT : 0);
        return turned.setValue(MapBlockProperties.MASK, swapped);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WallMapBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Returns no ticker on the client or for other types. The cast relies on WALL_MAP entities
        // being WallMapBlockEntity, which is what newBlockEntity creates.
        return level.isClientSide() || type != ModBlockEntities.WALL_MAP.get() ? null
                : (l, p, s, be) -> ((WallMapBlockEntity) be).serverTick();
    }
}
