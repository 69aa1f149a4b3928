/*
 * Holds one signpost's label, glyph index, colour index and visibility flag. edit applies values
 * from the editor, and loading applies the same cleaning and wrapping, so the fields stay in range
 * whichever path sets them. The update tag and packet send the same four fields to clients, and
 * serverTick reports them to PlacedIndex every twentieth server tick.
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

import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.registry.ModBlockEntities;
import za.co.weldedor.neromaps.survival.PlacedIndex;
import za.co.weldedor.neromaps.text.NameFilter;

/**
 * One signpost: label, glyph, colour and visibility, synced to clients and
 * reported to the placed index once a second.
 */
public class SignpostBlockEntity extends BlockEntity {

    /**
     * This cap is passed to NameFilter.clean both when editing and when loading.
     */
    public static final int MAX_LABEL = 24;
    /** Number of selectable marker glyphs. */
    public static final int GLYPHS = 16;

    private String label = "";
    private int glyph;
    /**
     * Colour 6 is also the default used on load when the saved value is missing.
     */
    private int colour = 6;
    private boolean shown = true;
    /**
     * This counter exists only to space out the index reports; it is not saved, so the reporting
     * phase restarts after a load.
     */
    private int ticks;

    public SignpostBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SIGNPOST.get(), pos, state);
    }

    public String label() {
        return label;
    }

    public int glyph() {
        return glyph;
    }

    public int colour() {
        return colour;
    }

    public boolean shown() {
        return shown;
    }

    /** Applied from the editor. The label is length-capped and run through the
     *  configured deny-list; a flagged label is rejected and nothing changes. */
    public boolean edit(String rawLabel, int newGlyph, int newColour, boolean newShown) {
        // A null label is treated as empty before cleaning.
        String clean = NameFilter.clean(rawLabel == null ? "" : rawLabel, MAX_LABEL);
        // An empty cleaned label skips the deny-list check, so it is accepted and clears the
        // label.
        if (!clean.isEmpty() && NameFilter.check(clean, NeroMapsConfig.nameDenyList()) != NameFilter.Verdict.OK) {
            return false;
        }
        this.label = clean;
        // Out-of-range indexes wrap rather than being rejected: glyph -1 becomes 15 and glyph 17
        // becomes 1.
        this.glyph = Math.floorMod(newGlyph, GLYPHS);
        this.colour = Math.floorMod(newColour, MapBlockProperties.MARKER_COLOURS.length);
        this.shown = newShown;
        setChanged();
        // The level is null before the entity is placed in a world. Passing the same state as both
        // old and new sends only the block entity update to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    public void serverTick() {
        // The counter advances only in a server level, so nothing is reported from the client.
        if (!(level instanceof ServerLevel sl)) return;
        // The report fires on every twentieth call and carries the current fields, so an edit
        // reaches the index within at most 20 ticks.
        if (++ticks % 20 == 0) {
            PlacedIndex.touchSignpost(sl, worldPosition, label, glyph, colour, shown);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("label", label);
        output.putInt("glyph", glyph);
        output.putInt("colour", colour);
        output.putBoolean("shown", shown);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Loaded labels get the same cleaning as edited ones.
        label = NameFilter.clean(input.getStringOr("label", ""), MAX_LABEL);
        // Glyph and colour wrap exactly as in edit, and the defaults match the field initialisers.
        glyph = Math.floorMod(input.getIntOr("glyph", 0), GLYPHS);
        colour = Math.floorMod(input.getIntOr("colour", 6), MapBlockProperties.MARKER_COLOURS.length);
        shown = input.getBooleanOr("shown", true);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The keys match those written by saveAdditional.
        CompoundTag tag = new CompoundTag();
        tag.putString("label", label);
        tag.putInt("glyph", glyph);
        tag.putInt("colour", colour);
        tag.putBoolean("shown", shown);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients receive only these four fields.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
