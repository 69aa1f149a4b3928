/*
 * Edits a signpost's label, glyph, colour and public flag locally, starting from the values in the
 * payload the screen was opened with. Glyph and colour are kept as wrapped indices into their
 * tables, and the cycle buttons change them without rebuilding. Nothing reaches the server until
 * save, which sends a SignpostEdit for the opened position and then closes, while cancel closes
 * without sending. Rendering draws the widgets, then the title, the field caption and a swatch of
 * the chosen colour.
 */
package za.co.weldedor.neromaps.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.block.MapBlockProperties;
import za.co.weldedor.neromaps.block.SignpostBlockEntity;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientWaypoints;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.platform.Services;

/**
 * Signpost edit panel -- label text field, glyph cycle, colour cycle,
 * and the public toggle. Saving sends {@link Payloads.SignpostEdit} to the
 * server.
 */
public final class SignpostEditScreen extends Screen {
    /**
     * Payload from the open request; it supplies the block position for the save and the fallback
     * label.
     */
    private final Payloads.SignpostOpen open;
    private int glyph;
    private int colour;
    private boolean shown;
    private @Nullable EditBox label;

    public SignpostEditScreen(Payloads.SignpostOpen open) {
        super(Component.translatable("gui.neromaps.signpost.title"));
        this.open = open;
        // floorMod turns any incoming index, negative included, into a valid one: with a table of
        // length 8, -1 becomes 7 and 9 becomes 1.
        this.glyph = Math.floorMod(open.glyph(), SignpostBlockEntity.GLYPHS);
        this.colour = Math.floorMod(open.colour(), MapBlockProperties.MARKER_COLOURS.length);
        this.shown = open.shown();
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // The block is centred vertically but never starts above y = 20; drawLabels repeats this
        // formula so its text lines up with these widgets.
        int top = Math.max(20, height / 2 - 60);
        this.label = new EditBox(font, cx - 100, top + 14, 200, 20, Component.translatable("gui.neromaps.signpost.label"));
        label.setMaxLength(SignpostBlockEntity.MAX_LABEL);
        label.setValue(open.label());
        addRenderableWidget(label);

        int row = top + 40;
        addRenderableWidget(Button.builder(glyphLabel(), b -> {
                    // Advances the glyph index and wraps to 0 after the last one, relabelling only
                    // this button.
                    glyph = (glyph + 1) % SignpostBlockEntity.GLYPHS;
                    b.setMessage(glyphLabel());
                })
                .bounds(cx - 100, row, 98, 20)
                .build());
        addRenderableWidget(Button.builder(colourLabel(), b -> {
                    // Same wrap for colour; the swatch in drawLabels reads this index on the next
                    // frame.
                    colour = (colour + 1) % MapBlockProperties.MARKER_COLOURS.length;
                    b.setMessage(colourLabel());
                })
                .bounds(cx + 2, row, 98, 20)
                .build());
        row += 24;

        // Toggles whether the signpost is public; the change takes effect only when save is
        // pressed.
        addRenderableWidget(Button.builder(publicLabel(), b -> {
                    shown = !shown;
                    b.setMessage(publicLabel());
                })
                .bounds(cx - 100, row, 200, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.neromaps.signpost.public.tooltip")))
                .build());
        row += 24;

        addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.signpost.save"), b -> save())
                .bounds(cx - 100, row, 98, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.signpost.cancel"), b -> close())
                .bounds(cx + 2, row, 98, 20)
                .build());
    }

    /**
     * The glyph's display name is looked up by the same index in ClientWaypoints.GLYPHS.
     */
    private Component glyphLabel() {
        return Component.translatable(
                "gui.neromaps.waypoint.glyph_named",
                Component.translatable("gui.neromaps.glyph." + ClientWaypoints.GLYPHS[glyph]));
    }

    private Component colourLabel() {
        return Component.translatable("gui.neromaps.waypoint.colour")
                .append(": ")
                .append(Component.translatable(
                        "gui.neromaps.colour." + MapBlockProperties.MARKER_COLOUR_NAMES[colour]));
    }

    private Component publicLabel() {
        return Component.translatable("gui.neromaps.signpost.public")
                .append(": ")
                .append(Component.translatable(shown ? "neromaps.command.on" : "neromaps.command.off"));
    }

    private void save() {
        // Falls back to the label received from the server if the field was never built.
        String text = label == null ? open.label() : label.getValue();
        Services.NETWORK.sendToServer(new Payloads.SignpostEdit(open.pos(), text, glyph, colour, shown));
        close();
    }

    private void close() {
        // Closes to no screen, returning to play; the parent screen is not restored.
        ClientMap.setScreen(Minecraft.getInstance(), null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void drawLabels(GuiGraphicsExtractor g) {
        int cx = width / 2;
        int top = Math.max(20, height / 2 - 60);
        g.text(font, title.getString(), cx - 100, top - 4, 0xFFE8ECF4);
        g.text(font, Component.translatable("gui.neromaps.signpost.label").getString(), cx - 100, top + 4, 0xFFE8ECF4);
        // Colour swatch chip for the selected marker colour.
        int sw = MapBlockProperties.MARKER_COLOURS[colour];
        // The colour table holds RGB values; OR-ing in a full alpha byte makes the chip opaque,
        // for example 0x3366CC becomes 0xFF3366CC. It sits just right of the glyph and colour
        // buttons.
        g.fill(cx + 104, top + 40, cx + 124, top + 60, 0xFF000000 | sw);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);
        drawLabels(g);
    }
}
