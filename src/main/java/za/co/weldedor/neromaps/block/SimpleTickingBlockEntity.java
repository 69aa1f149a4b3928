/*
 * A single block entity class serves both the trail marker and the map table; the two factory
 * methods bind it to the matching registered type. It holds a print span that cycleSpan advances
 * through WallPrint.nextSpan, that loading passes through WallPrint.snap and that is the only
 * field synced to clients. Every twentieth server tick it reports to PlacedIndex, choosing the
 * report from the block state it sits in.
 */
package za.co.weldedor.neromaps.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.atlas.WallPrint;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.survival.PlacedIndex;

/**
 * Shared block entity for the trail marker and the map table: it reports
 * itself to the placed index once a second and holds a print span.
 */
public class SimpleTickingBlockEntity extends BlockEntity {

    /**
     * 64 is also the load default, which goes through WallPrint.snap like any stored value.
     */
    private int span = 64;
    private int ticks;

    public SimpleTickingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The type must match the one that TrailMarkerBlock.getTicker compares against, or the entity
     * never ticks.
     */
    public static SimpleTickingBlockEntity trailMarker(BlockPos pos, BlockState state) {
        return new SimpleTickingBlockEntity(ModBlockEntities.TRAIL_MARKER.get(), pos, state);
    }

    public static SimpleTickingBlockEntity mapTable(BlockPos pos, BlockState state) {
        return new SimpleTickingBlockEntity(ModBlockEntities.MAP_TABLE.get(), pos, state);
    }

    public int span() {
        return span;
    }

    public void cycleSpan() {
        // The change is marked for saving and then pushed to clients, so the new span both
        // persists and displays.
        span = WallPrint.nextSpan(span);
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel sl)) return;
        // The counter is not saved, so after a load the first report comes 20 ticks later.
        if (++ticks % 20 != 0) return;
        var st = getBlockState();
        // A state with a COLOUR property, which the trail marker's state definition includes, is
        // reported as a trail marker with that colour. Any other state, such as the map table's,
        // is reported as a wall map with the flag true.
        if (st.hasProperty(MapBlockProperties.COLOUR)) {
            PlacedIndex.touchTrailMarker(sl, worldPosition, st.getValue(MapBlockProperties.COLOUR));
        } else {
            PlacedIndex.touchWallMap(sl, worldPosition, true);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("span", span);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A stored span is not trusted as is; it passes through WallPrint.snap before use.
        span = WallPrint.snap(input.getIntOr("span", 64));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the span is sent to clients.
        tag.putInt("span", span);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
