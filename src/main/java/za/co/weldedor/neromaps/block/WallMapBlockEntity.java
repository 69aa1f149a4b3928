package za.co.weldedor.neromaps.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.atlas.WallPrint;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.registry.ModDataComponents;
import za.co.weldedor.neromaps.registry.ModSounds;
import za.co.weldedor.neromaps.survival.PlacedIndex;

/**
 * Per-block state for a wall-mounted map: the print and this block's place in the bounding box of the
 * wall it sits on (computed by flood-filling adjacent wall-maps facing the same way).
 */
public class WallMapBlockEntity extends BlockEntity {

    /**
     * Limits how far the flood fill reaches from this block in each direction, and is the clamp
     * for cols/rows read from saved data.
     */
    public static final int MAX_SIDE = 8;

    /** The print hanging here, or null for a blank wall-map. */
    @Nullable
    private WallPrint print;
    /**
     * Hang time of the print. In relayout the highest stamp on the wall wins, then every member
     * copies that stamp.
     */
    private long stamp;
    /** This block's column/row in the glued wall and the wall's size in blocks (1×1 if alone). */
    private int col, row;
    private int cols = 1, rows = 1;
    /**
     * Starts true so the first server tick always lays out the wall.
     */
    private boolean dirty = true;
    private int lastMask = -1;
    /**
     * Counts server ticks for the periodic index touch.
     */
    private int ticks;

    public WallMapBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WALL_MAP.get(), pos, state);
    }

    @Nullable
    public WallPrint print() { return print; }

    /** This block's column within the wall (0 = left). */
    public int col() { return col; }
    /** This block's row within the wall (0 = top). */
    public int row() { return row; }
    /** Width of the wall this block is glued into, in blocks (1 = alone). */
    public int cols() { return cols; }
    /** Height of the wall this block is glued into, in blocks. */
    public int rows() { return rows; }

    /** Hang a print here. */
    public void placed(ItemStack stack) {
        WallPrint p = stack.get(ModDataComponents.WALL_PRINT.get());
        if (p != null && level != null) {
            this.print = p;
            // One past the current game time, so a newly hung print outranks every stamp already
            // on the wall and becomes the wall's map.
            this.stamp = level.getGameTime() + 1;
            setChanged();
            SoundEvent e = ModSounds.get("wall_map.set");
            if (e != null) level.playSound(null, worldPosition, e, SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        // Set even when the stack carries no print, so the wall is laid out again on the next
        // tick.
        this.dirty = true;
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel sl)) return;
        // Keep the placed-map index fresh for this wall-mounted map.
        if (++ticks % 20 == 0) {
            PlacedIndex.touchWallMap(sl, worldPosition, print != null);
        }
        int mask = getBlockState().getValue(MapBlockProperties.MASK);
        // A change in MASK, or an explicit dirty flag, re-runs the layout. Otherwise the tick does
        // no layout work.
        if (dirty || mask != lastMask) {
            dirty = false;
            lastMask = mask;
            relayout(sl);
        }
    }

    /**
     * Flood-fill the adjacent wall-maps with the same facing on this wall and give every block the
     * shared cols×rows region. A lone map is its own 1×1.
     */
    private void relayout(ServerLevel sl) {
        BlockState self = getBlockState();
        Direction facing = self.getValue(MapBlockProperties.FACING);
        Direction right = WallMapBlock.right(facing);

        List<WallMapBlockEntity> members = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(worldPosition);
        seen.add(worldPosition);

        // Stops after 64 members even if neighbours remain queued.
        while (!open.isEmpty() && members.size() < MAX_SIDE * MAX_SIDE) {
            BlockPos p = open.poll();
            BlockState st = sl.getBlockState(p);
            // A position that fails this check stays in seen but never expands, so the fill cannot
            // pass through it.
            if (!st.is(self.getBlock()) || st.getValue(MapBlockProperties.FACING) != facing) continue;
            if (!(sl.getBlockEntity(p) instanceof WallMapBlockEntity be)) continue;
            members.add(be);
            // Only up, down and along the wall; never through it.
            for (Direction d : new Direction[]{Direction.UP, Direction.DOWN, right, right.getOpposite()}) {
                BlockPos n = p.relative(d);
                // Stay within MAX_SIDE of the anchor, and in loaded chunks.
                if (Math.abs(along(n, right) - along(worldPosition, right)) >= MAX_SIDE) continue;
                if (Math.abs(n.getY() - worldPosition.getY()) >= MAX_SIDE) continue;
                // An unloaded neighbour is marked seen too, so this pass never retries it.
                if (seen.add(n) && sl.isLoaded(n)) open.add(n);
            }
        }

        // Bounding box in (along-wall column, height row); the newest print on the wall shows the map.
        int minU = Integer.MAX_VALUE, maxU = Integer.MIN_VALUE, minV = Integer.MAX_VALUE, maxV = Integer.MIN_VALUE;
        // The comparison is strict, so if stamps tie, the first member visited keeps the print.
        WallPrint best = null; long bestStamp = Long.MIN_VALUE;
        for (WallMapBlockEntity m : members) {
            int u = along(m.worldPosition, right), v = m.worldPosition.getY();
            minU = Math.min(minU, u); maxU = Math.max(maxU, u);
            minV = Math.min(minV, v); maxV = Math.max(maxV, v);
            if (m.print != null && m.stamp > bestStamp) { bestStamp = m.stamp; best = m.print; }
        }
        // Example: members at u 10..12 and y 64..65 give c = 3 and r = 2.
        int c = maxU - minU + 1, r = maxV - minV + 1;
        for (WallMapBlockEntity m : members) {
            int u = along(m.worldPosition, right), v = m.worldPosition.getY();
            // Rows count down from the top, so the block at maxV gets row 0. With no print on the
            // wall, every member gets stamp 0.
            m.apply(best, bestStamp == Long.MIN_VALUE ? 0 : bestStamp, u - minU, maxV - v, c, r);
            // Syncing every member's mask and dirty flag stops each of them from laying out the
            // same wall again on its own tick.
            m.lastMask = m.getBlockState().getValue(MapBlockProperties.MASK);
            m.dirty = false;
        }
    }

    /** The wall-plane coordinate along the facing's right axis (x for N/S walls, z for E/W). */
    private static int along(BlockPos p, Direction right) {
        // The sign of the step makes u grow toward the right. For example, if right is west (stepX
        // -1), x = 5 gives u = -5.
        return p.getX() * right.getStepX() + p.getZ() * right.getStepZ();
    }

    private void apply(@Nullable WallPrint p, long s, int c, int r, int cs, int rs) {
        // Stamp is left out, so a stamp-only change sends no update.
        boolean changed = !Objects.equals(print, p) || col != c || row != r || cols != cs || rows != rs;
        print = p; stamp = s; col = c; row = r; cols = cs; rows = rs;
        if (changed && level != null) {
            setChanged();
            BlockState st = getBlockState();
            boolean lit = print != null;
            // Changing LIT through setBlock already notifies clients. Otherwise an explicit block
            // update pushes the new entity data.
            if (st.getValue(MapBlockProperties.LIT) != lit) level.setBlock(worldPosition, st.setValue(MapBlockProperties.LIT, lit), Block.UPDATE_CLIENTS);
            else level.sendBlockUpdated(worldPosition, st, st, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Uses the same keys as saveAdditional, so loadAdditional can read either form.
     */
    private void write(CompoundTag tag) {
        if (print != null) {
            tag.putString("dim", print.dimension());
            tag.putInt("x", print.centreX()); tag.putInt("z", print.centreZ()); tag.putInt("span", print.span());
        }
        tag.putLong("stamp", stamp);
        tag.putInt("col", col); tag.putInt("row", row); tag.putInt("cols", cols); tag.putInt("rows", rows);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (print != null) {
            output.putString("dim", print.dimension());
            output.putInt("x", print.centreX()); output.putInt("z", print.centreZ()); output.putInt("span", print.span());
        }
        output.putLong("stamp", stamp);
        output.putInt("col", col); output.putInt("row", row); output.putInt("cols", cols); output.putInt("rows", rows);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        String dim = input.getStringOr("dim", "");
        // An empty or missing dim means no print is hung here. If span is absent it defaults to
        // 64.
        print = dim.isEmpty() ? null
                : new WallPrint(dim, input.getIntOr("x", 0), input.getIntOr("z", 0), input.getIntOr("span", 64));
        stamp = input.getLongOr("stamp", 0);
        // Clamped to 1..MAX_SIDE. col and row are clamped after this, into 0..cols-1 and
        // 0..rows-1.
        cols = Math.max(1, Math.min(MAX_SIDE, input.getIntOr("cols", 1)));
        rows = Math.max(1, Math.min(MAX_SIDE, input.getIntOr("rows", 1)));
        col = Math.max(0, Math.min(cols - 1, input.getIntOr("col", 0)));
        row = Math.max(0, Math.min(rows - 1, input.getIntOr("row", 0)));
        // Forces a fresh layout on the first tick after loading.
        dirty = true;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        write(t);
        return t;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
