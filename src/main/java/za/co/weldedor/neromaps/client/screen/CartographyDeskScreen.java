/*
 * Client screen for the desk menu. The four tab buttons and the span button send inventory button
 * clicks with their id, and the label box sends its full text to the server on each edit. Each
 * tick, refresh reads menu.mode() and menu.span() to disable the current tab's button and show the
 * widget for that mode. Rendering draws the texture, highlights the active tab, dims input slots
 * the mode does not use, and draws a 64x64 preview of the atlases in the input slots, rebuilt only
 * when the atlas objects in those slots change.
 */
package za.co.weldedor.neromaps.client.screen;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.atlas.AtlasData;
import za.co.weldedor.neromaps.atlas.AtlasItem;
import za.co.weldedor.neromaps.menu.CartographyDeskMenu;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.platform.Services;

/**
 * The cartography desk.
 *
 * <p>Everything about this screen is conditional on the active tab, so the layout in
 * the texture is static and the machinery lives here: which slots are dimmed, which
 * widget is live, and a live preview of the atlases in the input slots.
 */
public class CartographyDeskScreen extends AbstractContainerScreen<CartographyDeskMenu> {

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("neromaps", "textures/gui/cartography_desk.png");

    /**
     * The index of each name is the id sent by click, the mode value refresh compares with
     * menu.mode(), and the tab's x offset of 27 pixels per step, so the order must match the
     * menu's mode numbering.
     */
    private static final String[] TABS = {"copy", "merge", "label", "print"};

    private static final int PREVIEW_X = 81;
    private static final int PREVIEW_Y = 37;
    /**
     * Side of the preview in pixels and in grid cells, so one cell is one pixel; gridA and gridB
     * are row-major PREVIEW by PREVIEW.
     */
    private static final int PREVIEW = 64;

    private final Button[] tabs = new Button[TABS.length];
    @Nullable private EditBox labelBox;
    @Nullable private Button spanButton;

    /**
     * The last atlases rasterised, compared by reference in drawPreview to decide whether the
     * grids must be rebuilt.
     */
    @Nullable private AtlasData cachedA;
    @Nullable private AtlasData cachedB;
    private final boolean[] gridA = new boolean[PREVIEW * PREVIEW];
    private final boolean[] gridB = new boolean[gridA.length];

    public CartographyDeskScreen(CartographyDeskMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, CartographyDeskMenu.WIDTH, CartographyDeskMenu.HEIGHT);
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 95;
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < tabs.length; i++) {
            final int id = i;
            tabs[i] = addRenderableWidget(Button
                    .builder(Component.translatable("gui.neromaps.desk.tab." + TABS[i]), b -> click(id))
                    .bounds(leftPos + 7 + i * 27, topPos + 19, 26, 14)
                    .tooltip(Tooltip.create(Component.translatable("gui.neromaps.desk.tab." + TABS[i] + ".tooltip")))
                    .build());
        }

        // The label box and spanButton share the same bounds; refresh shows each only in its own
        // mode.
        labelBox = new EditBox(font, leftPos + 14, topPos + 84, 60, 14, Component.translatable("gui.neromaps.desk.label_hint"));
        labelBox.setMaxLength(AtlasData.MAX_LABEL);
        labelBox.setTooltip(Tooltip.create(Component.translatable("gui.neromaps.desk.label_hint")));
        // Fires on every change, so each keystroke sends a DeskLabel payload holding the whole
        // current text.
        labelBox.setResponder(text -> Services.NETWORK.sendToServer(new Payloads.DeskLabel(text)));
        addRenderableWidget(labelBox);

        spanButton = addRenderableWidget(Button
                .builder(spanLabel(), b -> click(CartographyDeskMenu.BUTTON_SPAN))
                .bounds(leftPos + 14, topPos + 84, 60, 14)
                .tooltip(Tooltip.create(Component.translatable("gui.neromaps.desk.span.tooltip")))
                .build());

        // Sets widget state for the current mode before the first tick runs.
        refresh();
    }

    private void click(int id) {
        // Without a game mode the click does nothing.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private Component spanLabel() {
        return Component.translatable("gui.neromaps.desk.span", menu.span());
    }

    private void refresh() {
        int mode = menu.mode();
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null) {
                // The button of the current tab is disabled and all others stay clickable.
                tabs[i].active = i != mode;
            }
        }
        if (labelBox != null) {
            labelBox.visible = mode == CartographyDeskMenu.MODE_LABEL;
            // Keeping active equal to visible stops a hidden box from taking input.
            labelBox.active = labelBox.visible;
        }
        if (spanButton != null) {
            spanButton.visible = mode == CartographyDeskMenu.MODE_PRINT;
            // Rebuilt every tick so the shown number follows menu.span().
            spanButton.setMessage(spanLabel());
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refresh();
    }

    @SuppressWarnings("SameParameterValue")
    private static void blit(GuiGraphicsExtractor g, int x, int y, int u, int v, int w, int h) {
        // Source and destination sizes are equal, so regions of the 256x256 texture are drawn
        // unscaled.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, u, v, w, h, w, h, 256, 256);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos;
        int y = topPos;
        blit(g, x, y, 0, 0, CartographyDeskMenu.WIDTH, CartographyDeskMenu.HEIGHT);

        int mode = menu.mode();
        // Overlays the highlight sprite at u=176 on the active tab, using the offsets from init;
        // mode 2 lands at x+61.
        blit(g, x + 7 + mode * 27, y + 19, 176, 0, 26, 14);

        // Slot B is used only in copy and merge, the paper slot only in print; each unused slot
        // gets an 18x18 half-transparent cover.
        boolean usesB = mode == CartographyDeskMenu.MODE_COPY || mode == CartographyDeskMenu.MODE_MERGE;
        boolean usesPaper = mode == CartographyDeskMenu.MODE_PRINT;
        if (!usesB) {
            g.fill(x + 14, y + 61 + 1, x + 14 + 18, y + 61 + 19, 0x80141C26);
        }
        if (!usesPaper) {
            g.fill(x + 14 + 22, y + 61 + 1, x + 14 + 22 + 18, y + 61 + 19, 0x80141C26);
        }

        // Drawn before super.extractContents, so whatever that draws lands over the preview.
        drawPreview(g, x + PREVIEW_X, y + PREVIEW_Y, mode);

        super.extractContents(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the atlas in the first input slot, overlaid with the second one when merging;
     * cells covered by both, by the first only and by the second only each get their own colour.
     */
    private void drawPreview(GuiGraphicsExtractor g, int px, int py, int mode) {
        g.fill(px, py, px + PREVIEW, py + PREVIEW, 0xFF070B12);

        AtlasData a = atlasIn(CartographyDeskMenu.SLOT_A);
        // Only merge overlays a second atlas; in copy mode slot B is used but not previewed.
        AtlasData b = mode == CartographyDeskMenu.MODE_MERGE ? atlasIn(CartographyDeskMenu.SLOT_B) : null;
        if (a != cachedA || b != cachedB) {
            cachedA = a;
            cachedB = b;
            // Both atlases are scaled into one shared box so the overlay lines up cell for cell.
            int[] box = union(a == null ? null : a.extent(), b == null ? null : b.extent());
            rasterise(a, box, gridA);
            rasterise(b, box, gridB);
        }

        int cells = PREVIEW;
        for (int cy = 0; cy < cells; cy++) {
            for (int cx = 0; cx < cells; cx++) {
                int i = cy * cells + cx;
                if (!gridA[i] && !gridB[i]) {
                    continue;
                }
                // Both atlases give the lightest colour, the first alone a mid blue, the second
                // alone the third colour.
                int colour = gridA[i] && gridB[i] ? 0xFFB2BEFF : gridA[i] ? 0xFF7C8CFF : 0xFF56B4E9;
                //Run-length merge horizontally - maps are mostly empty so near every
                // row is a single blit per contiguous band.
                int end = cx;
                // Extends the run while the next cell is non-empty with the same pair of flags;
                // cells 3 to 7 all first-only become one fill from px+3 to px+8.
                while (end + 1 < cells && (gridA[cy * cells + end + 1] || gridB[cy * cells + end + 1])
                        && gridA[cy * cells + end + 1] == gridA[i] && gridB[cy * cells + end + 1] == gridB[i]) {
                    end++;
                }
                g.fill(px + cx, py + cy, px + end + 1, py + cy + 1, colour);
                // The loop's increment then resumes at end + 1.
                cx = end;
            }
        }
    }

    @Nullable
    private AtlasData atlasIn(int slot) {
        ItemStack s = menu.inputs().getItem(slot);
        if (!(s.getItem() instanceof AtlasItem)) {
            return null;
        }
        AtlasData d = AtlasItem.data(s);
        // Unfilled atlases count as empty, so they draw nothing.
        return d.filled() ? d : null;
    }

    /**
     * Boxes are {minX, minZ, maxX, maxZ}, inclusive; if either is null the other is returned
     * unchanged, and null when both are.
     */
    private static int @Nullable [] union(int @Nullable [] a, int @Nullable [] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static void rasterise(@Nullable AtlasData d, int @Nullable [] box, boolean[] grid) {
        // Cleared first so an atlas that left its slot leaves no cells behind.
        Arrays.fill(grid, false);
        if (d == null || box == null) {
            return;
        }
        //Fit the extent into the preview without distorting it - a map is not a photograph.
        int w = box[2] - box[0] + 1;
        int h = box[3] - box[1] + 1;
        // One scale for both axes from the larger side, at least 1; a box 128 wide and 40 tall
        // gives side 128, filling 64 by 20 cells, while a side of 32 puts cells on every second
        // pixel.
        int side = Math.max(1, Math.max(w, h));
        int cells = PREVIEW;
        for (AtlasData.Region r : d.regions()) {
            long[] bits = r.bits();
            // A region is 32x32 cells packed into longs; bit i sits in word i>>>6 at position
            // i&63, with x = i&31 and z = i>>>5, so i=70 is word 1, bit 6, x 6, z 2.
            for (int i = 0; i < 1024; i++) {
                if ((bits[i >>> 6] & (1L << (i & 63))) == 0) {
                    continue;
                }
                // Shifting the region coordinate by 5 gives its first cell; subtracting the box
                // minimum makes the coordinate relative to the preview's origin.
                int cx = (r.regionX() << 5) + (i & 0x1f) - box[0];
                int cz = (r.regionZ() << 5) + (i >>> 5) - box[1];
                // The long product keeps cx * 64 from overflowing int; cx 100 with side 128 gives
                // 50.
                int gx = (int) (cx * (long) cells / side);
                int gz = (int) (cz * (long) cells / side);
                // Cells outside the box or past the grid are dropped.
                if (gx >= 0 && gz >= 0 && gx < cells && gz < cells) {
                    grid[gz * cells + gx] = true;
                }
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Coordinates are relative to the screen's top-left corner.
        g.text(font, title, 8, 6, 0xFFE8ECF4, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF97A6BC, false);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The label box must get E and 1-9 (hotbar), which are otherwise close-screen /
        // slot-select shortcuts swallowed by AbstractContainerScreen.
        if (labelBox != null && labelBox.visible && labelBox.isFocused() && !event.isEscape()) {
            // Returns true even when the box ignores the key, so no other shortcut fires; Escape
            // still reaches super.
            labelBox.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }
}
