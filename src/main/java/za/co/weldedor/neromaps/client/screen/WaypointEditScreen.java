/*
 * Lets the player edit one waypoint's name, coordinates, palette colour, glyph and beam and
 * distance-label flags, and optionally mark a new one as temporary. The constructor copies the
 * waypoint's settings into screen state, init builds the widgets from that state, and the button
 * callbacks change it in place. Save rebuilds a Waypoint from that state and the text boxes,
 * keeping id, set, dimension and shared from the original, then hands it to ClientWaypoints. Save,
 * Delete and Cancel all return to the parent screen.
 */
package za.co.weldedor.neromaps.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.ClientWaypoints;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.text.NameFilter;

/**
 * In-game waypoint editor: name, coordinates, colour, glyph, beam and
 * distance-label toggles, plus Save / Delete / Cancel. A "temporary" toggle
 * is offered when creating a waypoint on a server that has the mod;
 * waypoints with a negative id are always temporary.
 *
 * <p>The screen does not pause the game. Cancel, Save and Delete return to
 * the {@code parent} screen, which may be {@code null}.
 */
public final class WaypointEditScreen extends Screen {

    /**
     * The source of the id, set, dimension and shared flag, and the fallback for any name or
     * coordinate that cannot be used.
     */
    private final Waypoint original;
    /**
     * True for a new waypoint: hides Delete, may offer the temporary toggle, and is passed on to
     * ClientWaypoints.save.
     */
    private final boolean create;
    private boolean temporary;
    private int colour;   // ClientWaypoints.PALETTE index
    private int glyph;    // ClientWaypoints.GLYPHS index

    private boolean beam;
    private boolean label;

    private @Nullable EditBox name;
    private @Nullable EditBox x;
    private @Nullable EditBox y;
    private @Nullable EditBox z;

    private final @Nullable Screen parent;

    public WaypointEditScreen(Waypoint w, boolean create, boolean temporary) {
        this(w, create, temporary, null);
    }

    public WaypointEditScreen(Waypoint w, boolean create, boolean temporary, @Nullable Screen parent) {
        super(Component.translatable("gui.neromaps.waypoint.edit_title"));
        this.original = w;
        this.create = create;
        // A negative id forces temporary on, whatever the caller passed.
        this.temporary = temporary || w.id() < 0;
        this.parent = parent;
        this.beam = w.beam();
        this.label = w.distanceLabel();
        // Map the waypoint's stored colour back onto the palette index;
        // unmatched colours stay at index 0.
        for (int i = 0; i < ClientWaypoints.PALETTE.length; i++) {
            // If the colour appears more than once in the palette, the last matching index wins.
            if (ClientWaypoints.PALETTE[i] == w.colour()) colour = i;
        }
        for (int i = 0; i < ClientWaypoints.GLYPHS.length; i++) {
            // An icon not found among the glyphs leaves glyph at index 0.
            if (ClientWaypoints.glyph(i).equals(w.icon())) glyph = i;
        }
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Centres a block about 180 pixels tall but never starts above y 20. For example, a height
        // of 240 gives top 30, while a height of 200 gives 10, which is raised to 20.
        int top = Math.max(20, this.height / 2 - 90);

        name = new EditBox(this.font, cx - 100, top + 12, 200, 20,
            Component.translatable("gui.neromaps.waypoint.name"));
        // Limits typed names to the filter's maximum, so save rarely has to cut them.
        name.setMaxLength(NameFilter.MAX_NAME);
        name.setValue(original.name());
        addRenderableWidget(name);

        x = coord(cx - 100, top + 46, original.x());
        y = coord(cx - 32, top + 46, original.y());
        z = coord(cx + 36, top + 46, original.z());

        // Colour and glyph buttons each cycle through their lists.
        int row = top + 74;
        addRenderableWidget(Button.builder(colourLabel(), b -> {
            // Wraps around at the end of the palette. With eight colours, index 7 goes back to 0.
            colour = (colour + 1) % ClientWaypoints.PALETTE.length;
            b.setMessage(colourLabel());
        }).bounds(cx - 100, row, 98, 20).build());
        addRenderableWidget(Button.builder(glyphLabel(), b -> {
            glyph = (glyph + 1) % ClientWaypoints.GLYPHS.length;
            b.setMessage(glyphLabel());
        }).bounds(cx + 2, row, 98, 20).build());

        // Beam and distance-label toggles.
        row += 24;
        addRenderableWidget(Button.builder(toggle("gui.neromaps.waypoint.beam", beam), b -> {
            beam = !beam;
            b.setMessage(toggle("gui.neromaps.waypoint.beam", beam));
        }).bounds(cx - 100, row, 98, 20).build());
        addRenderableWidget(Button.builder(toggle("gui.neromaps.waypoint.show_label", label), b -> {
            label = !label;
            b.setMessage(toggle("gui.neromaps.waypoint.show_label", label));
        }).bounds(cx + 2, row, 98, 20).build());

        row += 24;
        // The temporary toggle appears only when creating a waypoint on a server that has the mod.
        // When it appears, it pushes the action row down another 24 pixels.
        if (create && ClientState.INSTANCE.serverHasMod()) {
            addRenderableWidget(Button.builder(toggle("gui.neromaps.waypoint.temporary", temporary), b -> {
                temporary = !temporary;
                b.setMessage(toggle("gui.neromaps.waypoint.temporary", temporary));
            }).bounds(cx - 100, row, 200, 20).build());
            row += 24;
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.waypoint.save"), b -> save())
            .bounds(cx - 100, row, 64, 20).build());
        if (!create) {
            addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.waypoint.delete"), b -> {
                // Deletes the original waypoint as it was opened, ignoring any unsaved edits on
                // this screen.
                ClientWaypoints.delete(original);
                close();
            }).bounds(cx - 32, row, 64, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.waypoint.cancel"), b -> close())
            .bounds(cx + 36, row, 64, 20).build());
    }

    private EditBox coord(int bx, int by, int value) {
        EditBox b = new EditBox(this.font, bx, by, 64, 20, Component.literal(""));
        // Nine characters keep any typed digit string inside int range, so parsing can fail only
        // on non-numeric text.
        b.setMaxLength(9);
        b.setValue(Integer.toString(value));
        addRenderableWidget(b);
        return b;
    }

    private Component colourLabel() {
        return Component.translatable("gui.neromaps.waypoint.colour").append(": ")
            .append(Component.translatable("gui.neromaps.colour." + ClientWaypoints.PALETTE_NAMES[colour]));
    }

    private Component glyphLabel() {
        return Component.translatable("gui.neromaps.waypoint.glyph_named",
            Component.translatable("gui.neromaps.glyph." + ClientWaypoints.GLYPHS[glyph]));
    }

    private static Component toggle(String key, boolean on) {
        return Component.translatable(key).append(": ")
            .append(Component.translatable(on ? "neromaps.command.on" : "neromaps.command.off"));
    }

    /**
     * Returns the fallback when the box does not exist yet or its trimmed text is not an integer.
     * For example, "12a", "-" or an empty box all give back the original coordinate.
     */
    private static int parse(@Nullable EditBox box, int fallback) {
        if (box == null) return fallback;
        try {
            return Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void save() {
        String n = NameFilter.clean(name == null ? original.name() : name.getValue());
        if (n.isEmpty()) {
            // Never store an empty waypoint name; keep the one we opened with.
            n = original.name();
        }
        // Coordinates that cannot be parsed keep their original values, so a bad entry in one axis
        // does not block saving the others.
        Waypoint w = new Waypoint(original.id(), original.set(), n,
            ClientWaypoints.PALETTE[colour], ClientWaypoints.glyph(glyph),
            original.dimension(), parse(x, original.x()), parse(y, original.y()),
            parse(z, original.z()), original.shared(), beam, label);
        ClientWaypoints.save(w, temporary, create);
        close();
    }

    private void close() {
        // The parent may be null, in which case this passes null on to ClientMap.setScreen.
        ClientMap.setScreen(Minecraft.getInstance(), parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void drawLabels(GuiGraphicsExtractor g) {
        int cx = this.width / 2;
        int top = Math.max(20, this.height / 2 - 90);
        // These offsets match the widget positions in init, so the two methods must be changed
        // together.
        g.text(this.font, this.title.getString(), cx - 100, top - 4, 0xFFE8ECF4);
        g.text(this.font, Component.translatable("gui.neromaps.waypoint.name").getString(),
            cx - 100, top + 2, 0xFFE8ECF4);
        g.text(this.font, "X", cx - 100, top + 36, 0xFFE8ECF4);
        g.text(this.font, "Y", cx - 32, top + 36, 0xFFE8ECF4);
        g.text(this.font, "Z", cx + 36, top + 36, 0xFFE8ECF4);
        // Live colour swatch beside the colour button.
        int sw = ClientWaypoints.PALETTE[colour];
        // ORing in 0xFF000000 forces full alpha, so a palette entry given without an alpha byte
        // still draws as an opaque swatch. The square sits at the colour button's row, just right
        // of the button column.
        g.fill(cx + 104, top + 74, cx + 124, top + 94, 0xFF000000 | sw);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The widgets are extracted first, and the labels and swatch are added after them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        drawLabels(g);
    }
}
