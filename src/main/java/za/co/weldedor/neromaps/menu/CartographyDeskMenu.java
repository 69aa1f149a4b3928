/*
 * A cartography desk crafting menu: two atlas slots and a paper-or-sign slot feed one result slot,
 * and the result is a preview recomputed by compute() whenever an input changes, a mode or span
 * button is clicked, or a label is set. Mode and span index live in a two-entry ContainerData that
 * is synced to the client, while the label text stays in this menu instance. Taking the result
 * runs consume(), which removes only the inputs that mode used and plays its sound. Closing the
 * menu drops the preview and hands the inputs back to the player.
 */
package za.co.weldedor.neromaps.menu;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neromaps.atlas.AtlasData;
import za.co.weldedor.neromaps.atlas.AtlasItem;
import za.co.weldedor.neromaps.atlas.WallPrint;
import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.registry.ModBlocks;
import za.co.weldedor.neromaps.registry.ModDataComponents;
import za.co.weldedor.neromaps.registry.ModItems;
import za.co.weldedor.neromaps.registry.ModMenus;
import za.co.weldedor.neromaps.registry.ModSounds;
import za.co.weldedor.neromaps.text.NameFilter;

/**
 * The cartography desk's handler. Four modes, all in two input slots plus paper and one
 * result:
 *
 * <ul>
 *   <li><b>COPY</b> - one filled atlas + one blank atlas: the blank takes the filled
 *       atlas's regions and label.</li>
 *   <li><b>MERGE</b> - two filled atlases of the same dimension: explored regions
 *       combine into one atlas.</li>
 *   <li><b>LABEL</b> - name an atlas.</li>
 *   <li><b>PRINT</b> - an atlas + paper makes a wall map centred on the atlas's extent
 *       at the picked span; a sign makes a signpost.</li>
 * </ul>
 */
public class CartographyDeskMenu extends AbstractContainerMenu {

    /**
     * Mode values double as clickMenuButton ids, so ids 0 to 3 select a mode directly.
     */
    public static final int MODE_COPY = 0;
    public static final int MODE_MERGE = 1;
    public static final int MODE_LABEL = 2;
    public static final int MODE_PRINT = 3;

    /** clickMenuButton id: cycle to the next printing-frame span. */
    public static final int BUTTON_SPAN = 10;

    /**
     * Indices into the synced data holder: entry 0 is the mode, entry 1 is the span index into
     * WallPrint.SPANS.
     */
    private static final int DATA_MODE = 0;
    private static final int DATA_SPAN = 1;

    /** Slot indices. */
    public static final int SLOT_A = 0;
    public static final int SLOT_B = 1;
    public static final int SLOT_PAPER = 2;
    public static final int SLOT_OUT = 3;
    /**
     * SLOT_OUT is the menu slot index of the result, which is slot 0 of the result container,
     * while INPUTS counts only the input container's slots.
     */
    public static final int INPUTS = 3;

    public static final int WIDTH = 176;
    public static final int HEIGHT = 186;

    private final ContainerLevelAccess access;
    /**
     * Any change to an input slot calls slotsChanged, so the preview in the result slot always
     * follows the current inputs.
     */
    private final SimpleContainer input = new SimpleContainer(INPUTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            CartographyDeskMenu.this.slotsChanged(this);
        }
    };
    private final ResultContainer result = new ResultContainer();
    private final ContainerData data = new SimpleContainerData(2);

    /**
     * An empty label means LABEL mode produces no result.
     */
    private String label = "";

    public CartographyDeskMenu(int id, Inventory inv) {
        this(id, inv, ContainerLevelAccess.NULL);
    }

    public CartographyDeskMenu(int id, Inventory inv, ContainerLevelAccess access) {
        super(ModMenus.CARTOGRAPHY_DESK.get(), id);
        this.access = access;
        // The span index starts at 1, not 0, so span() begins at the second entry of
        // WallPrint.SPANS.
        data.set(DATA_SPAN, 1);

        // Slot A takes a single atlas, while slot B keeps the default stack size, so a stack of
        // blanks can be copied into one at a time.
        addSlot(new Slot(input, SLOT_A, 15, 41) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof AtlasItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(input, SLOT_B, 15, 63) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof AtlasItem;
            }
        });
        addSlot(new Slot(input, SLOT_PAPER, 37, 63) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.PAPER) || stack.is(ItemTags.SIGNS);
            }
        });
        addSlot(new Slot(result, 0, 151, 61) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Inputs are consumed before the vanilla take handling.
                CartographyDeskMenu.this.consume(player);
                super.onTake(player, stack);
            }
        });

        // Player slots follow: main inventory indices 9 to 35, then the hotbar 0 to 8, filling
        // menu slots 4 onward.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 106 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 164));
        }
        addDataSlots(data);
    }

    // --- State accessors exposed to the screen ---

    public int mode() {
        return data.get(DATA_MODE);
    }

    /** Current printing-frame span. */
    public int span() {
        // floorMod keeps the lookup in range even if the synced value is negative or past the
        // array end.
        return WallPrint.SPANS[Math.floorMod(data.get(DATA_SPAN), WallPrint.SPANS.length)];
    }

    public Container inputs() {
        return input;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Span cycles modulo the array length, so with three spans index 2 wraps to 0; unknown ids
        // return false without recomputing.
        if (id >= MODE_COPY && id <= MODE_PRINT) data.set(DATA_MODE, id);
        else if (id == BUTTON_SPAN) data.set(DATA_SPAN, (data.get(DATA_SPAN) + 1) % WallPrint.SPANS.length);
        else return false;
        slotsChanged(input);
        return true;
    }

    /** Client text is cleaned and checked against the name deny list; rejected text clears the label. */
    public void setLabel(String raw) {
        // Null counts as empty; text is cut to the atlas label limit, and a label that fails the
        // deny-list check becomes empty rather than being kept.
        String clean = NameFilter.clean(raw == null ? "" : raw, AtlasData.MAX_LABEL);
        if (!clean.isEmpty() && NameFilter.check(clean, NeroMapsConfig.nameDenyList()) != NameFilter.Verdict.OK) {
            clean = "";
        }
        label = clean;
        slotsChanged(input);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        // Only input changes recompute the preview; changes to the result container do not
        // re-enter here.
        if (container == input) {
            result.setItem(0, compute());
            broadcastChanges();
        }
    }

    // --- Recipe ---

    ItemStack compute() {
        ItemStack a = input.getItem(SLOT_A);
        ItemStack b = input.getItem(SLOT_B);
        ItemStack paper = input.getItem(SLOT_PAPER);
        // A non-atlas stack gives null data, which makes every mode's guard below fail and yields
        // an empty result.
        AtlasData da = a.getItem() instanceof AtlasItem ? AtlasItem.data(a) : null;
        AtlasData db = b.getItem() instanceof AtlasItem ? AtlasItem.data(b) : null;

        switch (mode()) {
            case MODE_COPY -> {
                // The copy keeps dimension, regions and label from A but pages and binding from
                // the blank in B.
                if (da != null && da.filled() && db != null && b.is(ModItems.ATLAS_BLANK.get())) {
                    return atlas(new AtlasData(da.dimension(), da.regions(), db.pages(), db.binding(), da.label()));
                }
            }
            case MODE_MERGE -> {
                // Both atlases must be filled and in the same dimension before merge is called.
                if (da != null && db != null && da.filled() && db.filled()
                        && da.dimension().equals(db.dimension())) {
                    return atlas(da.merge(db));
                }
            }
            case MODE_LABEL -> {
                if (da != null && !label.isEmpty()) {
                    // Copying A keeps its other components; only the atlas data is replaced with
                    // the relabelled copy.
                    ItemStack out = a.copyWithCount(1);
                    out.set(ModDataComponents.ATLAS.get(), da.withLabel(label));
                    return out;
                }
            }
            case MODE_PRINT -> {
                // A sign in the paper slot becomes a signpost; no atlas needed.
                if (paper.is(ItemTags.SIGNS)) {
                    return new ItemStack(ModBlocks.SIGNPOST.get());
                }
                int[] bounds = da == null ? null : da.extent();
                if (da != null && bounds != null && paper.is(Items.PAPER)) {
                    ItemStack out = new ItemStack(ModItems.WALL_MAP.get());
                    // Extent entries 0 and 2 are taken as inclusive min and max on x, 1 and 3 on
                    // z, scaled by 16; for x from 0 to 3 the centre is (0 + 3 + 1) * 16 / 2 = 32.
                    int cx = (bounds[0] + bounds[2] + 1) * 16 / 2;
                    int cz = (bounds[1] + bounds[3] + 1) * 16 / 2;
                    out.set(ModDataComponents.WALL_PRINT.get(),
                            new WallPrint(da.dimension(), cx, cz, span()));
                    return out;
                }
            }
            default -> {
            }
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack atlas(AtlasData data) {
        ItemStack out = new ItemStack(ModItems.ATLAS.get());
        out.set(ModDataComponents.ATLAS.get(), data);
        return out;
    }

    /** Remove the inputs the taken result used and play the mode's sound. */
    private void consume(Player player) {
        // COPY keeps the source atlas and takes one blank; MERGE takes both atlases; LABEL takes
        // the original; the default branch serves PRINT and takes one paper or sign.
        String sound = switch (mode()) {
            case MODE_COPY -> {
                input.removeItem(SLOT_B, 1);
                yield "desk.copy";
            }
            case MODE_MERGE -> {
                input.removeItem(SLOT_A, 1);
                input.removeItem(SLOT_B, 1);
                yield "atlas.merge";
            }
            case MODE_LABEL -> {
                input.removeItem(SLOT_A, 1);
                yield "signpost.write";
            }
            default -> {
                input.removeItem(SLOT_PAPER, 1);
                yield "desk.print";
            }
        };
        SoundEvent event = ModSounds.get(sound);
        // With the NULL access used by the client constructor this does nothing, so the sound
        // plays only where a real level and position are known; a sound that isn't found is
        // skipped.
        access.execute((level, pos) -> {
            if (event != null) level.playSound(null, pos, event, SoundSource.BLOCKS, 0.8F, 1.0F);
        });
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.CARTOGRAPHY_DESK.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The preview is discarded rather than returned, since it was never paid for; only the
        // real inputs go back to the player.
        result.removeItemNoUpdate(0);
        access.execute((level, pos) -> clearContainer(player, input));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack raw = slot.getItem();
        ItemStack copy = raw.copy();
        int invStart = SLOT_OUT + 1;
        int total = slots.size();
        // Shift-clicking the result moves it into the player slots filling from the end, then runs
        // onTake so the inputs are still consumed.
        if (index == SLOT_OUT) {
            if (!moveItemStackTo(raw, invStart, total, true)) return ItemStack.EMPTY;
            slot.onTake(player, copy);
            return copy;
        }
        if (index < invStart) {
            if (!moveItemStackTo(raw, invStart, total, false)) return ItemStack.EMPTY;
        } else {
            // From the player inventory, items go only into the three input slots, where each
            // slot's mayPlace decides what fits.
            if (!moveItemStackTo(raw, SLOT_A, SLOT_OUT, false)) return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; a partial move only marks the
        // slot changed.
        if (raw.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
