/*
 * Edits the shared ClientMap.SETTINGS object live: every control writes straight into it through
 * getter and setter lambdas, then calls touched(), which clears the preset stamp and calls
 * changed(). init lays out a column of tab buttons, then builds the selected tab's controls by
 * moving the shared row cursor down through the toggle, cycle and slider helpers, then adds the
 * footer buttons. Many actions call rebuildWidgets(), which clears the widgets and runs init
 * again, so labels and layout follow the new values. A property snapshot taken at construction
 * backs the reset button, and onClose saves settings and returns to the parent screen. Rendering
 * draws the widgets first, then the title, a preview well sized from the current settings, the tab
 * notes and a status line.
 */
package za.co.weldedor.neromaps.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.Readouts;
import za.co.weldedor.neromaps.client.hud.MinimapHud;
import za.co.weldedor.neromaps.colour.MapStyle;
import za.co.weldedor.neromaps.engine.MinimapFrame;
import za.co.weldedor.neromaps.engine.MinimapLayout;
import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.settings.MapPresets;
import za.co.weldedor.neromaps.settings.MinimapSettings;

/**
 * Settings screen: tabbed and auto-applied. Numeric options use sliders;
 * toggles flip on click; list options cycle. All changes mark the settings
 * dirty (saved on close) and clear the active preset stamp.
 */
public final class MapSettingsScreen extends Screen {
    /**
     * Tab buttons are laid out top to bottom in this constant order, because init walks values(),
     * and each lower-cased name forms that tab's translation key.
     */
    private enum Tab {
        MINIMAP,
        STYLE,
        READOUTS,
        WAYPOINTS,
        PRESETS,
        ACCESSIBILITY
    }

    /** Widget row pitch. */
    private static final int ROW = 22;

    /**
     * Gap between the preview well's edge and the minimap; drawExtras adds it on both sides of the
     * map, while init reserves it only once in the preview width.
     */
    private static final int WELL_PAD = 12;

    /** Remembers the last tab across opens. */
    private static Tab lastTab = Tab.MINIMAP;

    /**
     * Screen that onClose returns to; null returns to no screen.
     */
    @Nullable
    private final Screen parent;
    /**
     * Snapshot of every setting taken when the screen was built; the reset button restores all of
     * it, whichever tab is showing.
     */
    private final Properties opened;
    /**
     * Starts from the static lastTab, so reopening the screen shows the tab used last time.
     */
    private Tab tab = lastTab;
    /**
     * Panel origin, control column, preview position and row cursor are all recomputed in init on
     * each rebuild; row is advanced by ROW by each helper that adds a control.
     */
    private int left;
    private int top;
    private int controlsX;
    private int controlsW;
    private int previewX;
    private int previewY;
    private int row;
    /**
     * Message drawn in yellow above the footer; switching tabs or a successful save clears it.
     */
    private @Nullable Component status;

    public MapSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.neromaps.settings.title"));
        this.parent = parent;
        // Taken before any control can touch the settings, so it holds the state from when the
        // screen opened.
        this.opened = ClientMap.SETTINGS.toProperties();
    }

    /**
     * Shorthand for the single shared settings object; because controls write into it directly,
     * changes show in the preview and hud without an apply step.
     */
    private static MinimapSettings s() {
        return ClientMap.SETTINGS;
    }

    @Override
    protected void init() {
        // Worked layout for width 500 and map size 96: panelW = 492, left = 4, tabW = 96,
        // controlsX = 106, previewW = 132, controlsW = min(220, 492 - 96 - 12 - 132 = 252) = 220,
        // previewX = 338. On tight panels the 150 floor takes precedence over the space reserved
        // for the preview.
        int panelW = Math.min(width - 8, 540);
        left = (width - panelW) / 2;
        top = 24;
        // Narrow panel: narrower tab column.
        boolean narrow = panelW < 460;
        int tabW = narrow ? 70 : 96;
        controlsX = left + tabW + 6;   // 6px gutter after tabs
        int previewW = (s().size + 24) + WELL_PAD;
        controlsW = Math.max(150, Math.min(220, panelW - tabW - 12 - previewW));
        previewX = controlsX + controlsW + 12;
        previewY = top + 4;

        int ty = top;
        for (Tab t : Tab.values()) {
            String key = "gui.neromaps.settings.tab." + t.name().toLowerCase(Locale.ROOT);
            // Clicking a tab stores it both for this screen and in lastTab, drops any status
            // message, and rebuilds so the new tab's controls replace the old ones.
            Button b = addRenderableWidget(Button.builder(Component.translatable(key), x -> {
                        tab = t;
                        lastTab = t;
                        status = null;
                        rebuildWidgets();
                    })
                    .bounds(left, ty, tabW, ROW - 2)
                    .tooltip(Tooltip.create(Component.translatable(key + ".tooltip")))
                    .build());
            // The button for the tab on show is disabled, which marks it as selected and stops a
            // pointless rebuild.
            b.active = t != tab;
            ty += ROW;
        }

        // The row cursor restarts at the panel top, and the notes and preset field are reset
        // because only some tabs refill them; without this a rebuild would keep notes or a field
        // reference from the previous tab.
        row = top;
        presetName = null;
        notes.clear();
        switch (tab) {
            case MINIMAP -> minimapTab();
            case STYLE -> styleTab();
            case READOUTS -> readoutsTab();
            case WAYPOINTS -> waypointsTab();
            case PRESETS -> presetsTab();
            case ACCESSIBILITY -> accessibilityTab();
            default -> {}
        }

        // Footer: reset tab + done.
        int fy = height - 26;
        // Restores the snapshot from construction, marks the settings changed and rebuilds so
        // every control shows the restored values.
        addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.settings.reset_tab"), b -> {
                    s().fromProperties(opened);
                    s().changed();
                    rebuildWidgets();
                })
                .bounds(width / 2 - 104, fy, 100, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.neromaps.settings.reset_tab.tooltip")))
                .build());
        // Done goes through onClose, so the settings are saved exactly as on Escape.
        addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.settings.done"), b -> onClose())
                .bounds(width / 2 + 4, fy, 100, 20)
                .build());
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "neromaps.command.on" : "neromaps.command.off");
    }

    /** Auto-apply hook: any control touch marks dirty and clears the preset stamp. */
    private static void touched() {
        // An empty stamp means no preset is active; presetsTab uses it to place the star and to
        // decide whether rename is enabled.
        s().preset = "";
        s().changed();
    }

    /**
     * A null lock never locks. Otherwise, when the client policy disallows the feature, the
     * control is disabled, its label gets a locked suffix, and its tooltip shows the feature's
     * lock reason instead of the usual help text.
     */
    private void lockable(
            AbstractWidget w, String tooltipKey, PolicySnapshot.@Nullable Feature lock) {
        if (lock != null && !ClientState.INSTANCE.allows(lock)) {
            w.active = false;
            w.setMessage(w.getMessage().copy().append(" ").append(Component.translatable("gui.neromaps.settings.locked")));
            w.setTooltip(Tooltip.create(Component.translatable(lock.lockKey())));
        } else {
            w.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        }
    }

    /**
     * The label is built from the current value; a click negates whatever get() returns now, then
     * relabels only this button instead of rebuilding the screen, so the other widgets are left
     * alone.
     */
    private void toggle(String key, Supplier<Boolean> get, Consumer<Boolean> set, PolicySnapshot.@Nullable Feature lock) {
        Component label = Component.translatable(key);
        Button b = addRenderableWidget(Button.builder(label.copy().append(": ").append(onOff(get.get())), x -> {
                    set.accept(!get.get());
                    touched();
                    x.setMessage(label.copy().append(": ").append(onOff(get.get())));
                })
                .bounds(controlsX, row, controlsW, ROW - 2)
                .build());
        lockable(b, key + ".tooltip", lock);
        row += ROW;
    }

    /**
     * The value label's key is the option key plus a dot plus the lower-cased constant name. A
     * click steps to the next ordinal and wraps: with three values, ordinal 2 gives (2 + 1) % 3 =
     * 0. It rebuilds because a setter can change other settings, such as shape snapping size, and
     * size moves the preview.
     */
    private <E extends Enum<E>> void cycle(String key, E[] values, Supplier<E> get, Consumer<E> set) {
        Component label = Component.translatable(key);
        String stem = key + ".";
        Button b = addRenderableWidget(Button.builder(label.copy().append(": ")
                        .append(Component.translatable(stem + get.get().name().toLowerCase(Locale.ROOT))), pressed -> {
                    set.accept(values[(get.get().ordinal() + 1) % values.length]);
                    touched();
                    rebuildWidgets();
                })
                .bounds(controlsX, row, controlsW, ROW - 2)
                .build());
        b.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
        row += ROW;
    }

    /**
     * The slider keeps a 0..1 position; start clamps the current setting into [min, max] before
     * mapping it. For zoom, with min -2 and max 3, a zoom of 1.0 gives log2 = 0 and start = 2 / 5
     * = 0.4.
     */
    private void slider(
            String key,
            double min,
            double max,
            double step,
            Supplier<Double> get,
            Consumer<Double> set,
            DoubleFunction<Component> text) {
        double span = max - min;
        double start = (Math.max(min, Math.min(max, get.get())) - min) / span;
        AbstractSliderButton b = new AbstractSliderButton(controlsX, row, controlsW, ROW - 2, Component.empty(), start) {
            {
                // The constructor was given an empty message, so the label is filled in once here,
                // after the fields it reads exist.
                this.updateMessage();
            }

            // Maps the 0..1 position back to the range and rounds it to a multiple of step. For
            // opacity (0.3 to 1.0, step 0.05), position 0.52 gives 0.664, then 13.28 steps,
            // rounded to 13, which is 0.65.
            private double current() {
                double v = min + this.value * span;
                return Math.round(v / step) * step;
            }

            @Override
            protected void updateMessage() {
                this.setMessage(Component.translatable(key).append(": ").append(text.apply(current())));
            }

            @Override
            protected void applyValue() {
                // Runs as the slider moves; it writes the rounded value and touches the settings,
                // but does not rebuild, so dragging is not interrupted.
                set.accept(current());
                touched();
            }
        };
        b.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
        addRenderableWidget(b);
        row += ROW;
    }

    // ---- tabs ----

    private record Note(int x, int y, Component text) {}

    /**
     * Lines of text that drawExtras paints at fixed positions; tab builders add them after their
     * controls so each lands below the last row.
     */
    private final List<Note> notes = new ArrayList<>();

    private void minimapTab() {
        String p = "gui.neromaps.settings.minimap.";
        toggle(p + "enabled", () -> s().enabled, v -> s().enabled = v, null);
        cycle(p + "shape", MinimapSettings.Shape.values(), () -> s().shape, v -> {
            s().shape = v;
            // Snap size to a valid round-frame size when switching to round.
            if (v == MinimapSettings.Shape.ROUND) s().size = MinimapFrame.snapRound(s().size);
        });
        // In round shape the setter snaps again, so the slider cannot store a size the round frame
        // rejects. The label shows the slider's rounded value, which can differ from the snapped
        // size that is stored.
        slider(
                p + "size",
                48,
                192,
                8,
                () -> (double) s().size,
                v -> s().size = s().shape == MinimapSettings.Shape.ROUND
                        ? MinimapFrame.snapRound((int) Math.round(v))
                        : (int) Math.round(v),
                v -> Component.literal(Integer.toString((int) Math.round(v))));
        // Works in whole powers of two: positions -2..3 store zoom 0.25, 0.5, 1, 2, 4 or 8. The
        // label reads "8 px/b" at 3 and "1/4" at -2.
        slider(
                p + "zoom",
                -2,
                3,
                1,
                () -> Math.log(s().zoom) / Math.log(2),
                v -> s().zoom = (float) Math.pow(2, v),
                v -> Component.literal(v >= 0 ? ((int) Math.pow(2, v)) + " px/b" : ("1/" + ((int) Math.pow(2, -v)))));
        // Shown as a percentage: 0.65 gives round(65.0) = "65 %".
        slider(
                p + "opacity",
                0.3,
                1.0,
                0.05,
                () -> (double) s().opacity,
                v -> s().opacity = (float) v.doubleValue(),
                v -> Component.literal(Math.round(v * 100) + " %"));
        // List options use cycle, which takes no policy lock, so these are never shown as locked.
        cycle(p + "border", MinimapSettings.Border.values(), () -> s().border, v -> s().border = v);
        toggle(p + "rotation", () -> s().rotate, v -> s().rotate = v, null);
        cycle(p + "anchor", MinimapSettings.Anchor.values(), () -> s().anchor, v -> s().anchor = v);
        slider(
                p + "margin",
                0,
                16,
                1,
                () -> (double) s().margin,
                v -> s().margin = (int) Math.round(v),
                v -> Component.literal(Integer.toString((int) Math.round(v))));
    }

    /**
     * Grid and chunk borders share the OVERLAYS lock, and cave mode has its own, so the server
     * policy can disable them separately.
     */
    private void styleTab() {
        String p = "gui.neromaps.settings.style.";
        cycle(p + "style", MapStyle.values(), () -> s().style, v -> s().style = v);
        toggle(p + "night", () -> s().nightDarkening, v -> s().nightDarkening = v, null);
        toggle(p + "grid", () -> s().grid, v -> s().grid = v, PolicySnapshot.Feature.OVERLAYS);
        toggle(p + "chunk_borders", () -> s().chunkBorders, v -> s().chunkBorders = v, PolicySnapshot.Feature.OVERLAYS);
        toggle(p + "cave", () -> s().caveMode, v -> s().caveMode = v, PolicySnapshot.Feature.CAVE_MODE);
    }

    private void readoutsTab() {
        String p = "gui.neromaps.settings.readouts.";
        toggle(p + "coords", () -> s().showCoords, v -> s().showCoords = v, null);
        toggle(p + "facing", () -> s().showFacing, v -> s().showFacing = v, null);
        toggle(p + "biome", () -> s().showBiome, v -> s().showBiome = v, null);
        toggle(p + "dimension", () -> s().showDimension, v -> s().showDimension = v, null);
        toggle(p + "time", () -> s().showTime, v -> s().showTime = v, null);
        toggle(p + "light", () -> s().showLight, v -> s().showLight = v, null);
    }

    private void waypointsTab() {
        String p = "gui.neromaps.settings.waypoints.";
        toggle(p + "on_minimap", () -> s().waypointsOnMinimap, v -> s().waypointsOnMinimap = v, null);
        toggle(p + "beams", () -> s().beams, v -> s().beams = v, null);
        // Beam range moves in steps of 64 blocks from 64 to 2048.
        slider(
                p + "beam_range",
                64,
                2048,
                64,
                () -> (double) s().beamRange,
                v -> s().beamRange = (int) Math.round(v),
                v -> Component.literal((int) Math.round(v) + " m"));
        toggle(p + "distance_labels", () -> s().distanceLabels, v -> s().distanceLabels = v, null);
        toggle(p + "death_points", () -> s().deathPointsShown, v -> s().deathPointsShown = v,
                PolicySnapshot.Feature.DEATH_POINTS);
        // A disabled button used only as a readout: it shows how many own waypoints exist against
        // the policy limit, and its tooltip explains the limit; pressing it does nothing.
        int limit = ClientState.INSTANCE.policy().waypointLimit();
        Button count = addRenderableWidget(Button.builder(
                        Component.translatable(p + "limit", ClientState.INSTANCE.own().size(), limit), b -> {})
                .bounds(controlsX, row, controlsW, ROW - 2)
                .build());
        count.active = false;
        count.setTooltip(Tooltip.create(Component.translatable("gui.neromaps.locked.waypoint_limit", limit)));
        row += ROW;
    }

    /**
     * Name field on the presets tab; it stays null on other tabs, so the button lambdas check it
     * before reading it.
     */
    private @Nullable EditBox presetName;

    /**
     * Presets fill a two-column grid. With controlsW 220, half = 108, the columns sit at offsets 0
     * and 112, and a user preset's button is 86 wide with a 20-wide delete button at x + 88.
     */
    private void presetsTab() {
        String p = "gui.neromaps.settings.presets.";
        int half = (controlsW - 4) / 2;
        int i = 0;
        for (String name : ClientMap.PRESETS.names()) {
            int x = controlsX + (i % 2) * (half + 4);
            boolean builtIn = ClientMap.PRESETS.isBuiltIn(name);
            Component label = ClientMap.presetName(name);
            // The star marks the preset whose name matches the active stamp.
            if (name.equals(s().preset)) label = label.copy().append(" *");
            int w = builtIn ? half : half - 22;
            // Applies the preset to the live settings, then rebuilds so the star and the other
            // tabs' values follow.
            addRenderableWidget(Button.builder(label, b -> {
                        ClientMap.PRESETS.apply(name, s());
                        rebuildWidgets();
                    })
                    .bounds(x, row, w, ROW - 2)
                    .tooltip(Tooltip.create(
                            builtIn
                                    ? Component.translatable(p + name + ".tooltip")
                                    : Component.translatable(p + "user.tooltip")))
                    .build());
            if (!builtIn) {
                // Deletes the user preset, writes the preset store at once and rebuilds the grid.
                addRenderableWidget(Button.builder(Component.literal("x"), b -> {
                            ClientMap.PRESETS.delete(name);
                            ClientMap.savePresets();
                            rebuildWidgets();
                        })
                        .bounds(x + w + 2, row, ROW - 2, ROW - 2)
                        .tooltip(Tooltip.create(Component.translatable(p + "delete")))
                        .build());
            }
            // The cursor moves down after each second preset, when a row is full.
            if (i % 2 == 1) row += ROW;
            i++;
        }
        // Closes a half-filled last row: three presets leave i = 3, which is odd, so one more row
        // is added.
        if (i % 2 == 1) row += ROW;
        row += 4;

        // Save-as row: name field + button.
        presetName = new EditBox(font, controlsX, row, half + 30, ROW - 2, Component.translatable(p + "name"));
        presetName.setMaxLength(MapPresets.MAX_NAME);
        presetName.setTooltip(Tooltip.create(Component.translatable(p + "name.tooltip")));
        addRenderableWidget(presetName);
        // If saveAs rejects the name, the failure message is shown and the field keeps its text.
        // On success the store is written and the rebuild creates a new, empty field.
        addRenderableWidget(Button.builder(Component.translatable(p + "save_as"), b -> {
                    String n = presetName == null ? "" : presetName.getValue();
                    if (!ClientMap.PRESETS.saveAs(n, s())) {
                        status = Component.translatable(p + "save_failed");
                        return;
                    }
                    ClientMap.savePresets();
                    status = null;
                    rebuildWidgets();
                })
                .bounds(controlsX + half + 34, row, controlsW - half - 34, ROW - 2)
                .tooltip(Tooltip.create(Component.translatable(p + "save_as.tooltip")))
                .build());
        row += ROW;

        // Rename the active user preset.
        String current = s().preset;
        // Takes the old name's list position before renaming. On success it stores the name now at
        // that position as the active preset, then writes the store.
        Button rename = addRenderableWidget(Button.builder(Component.translatable(p + "rename"), b -> {
                    int at = ClientMap.PRESETS.names().indexOf(current);
                    if (presetName != null && ClientMap.PRESETS.rename(current, presetName.getValue())) {
                        s().preset = ClientMap.PRESETS.names().get(at);
                        ClientMap.savePresets();
                        status = null;
                        rebuildWidgets();
                    } else {
                        status = Component.translatable(p + "save_failed");
                    }
                })
                .bounds(controlsX, row, controlsW, ROW - 2)
                .tooltip(Tooltip.create(Component.translatable(p + "rename.tooltip")))
                .build());
        // Rename is offered only when a preset is active, is user-made and is still in the list.
        rename.active = !current.isEmpty()
                && !ClientMap.PRESETS.isBuiltIn(current)
                && ClientMap.PRESETS.names().contains(current);
        row += ROW;

        // Export / import via clipboard.
        addRenderableWidget(Button.builder(Component.translatable(p + "export"), b -> {
                    // Puts the current settings, in exported text form, on the system clipboard.
                    Minecraft.getInstance().keyboardHandler.setClipboard(MapPresets.export(s()));
                    status = Component.translatable(p + "exported");
                })
                .bounds(controlsX, row, half, ROW - 2)
                .tooltip(Tooltip.create(Component.translatable(p + "export.tooltip")))
                .build());
        // Imports into a copy first, so a failed import leaves the live settings untouched.
        // importInto returns null on success or an error text, which is shown in the status line.
        addRenderableWidget(Button.builder(Component.translatable(p + "import"), b -> {
                    MinimapSettings copy = new MinimapSettings();
                    copy.fromProperties(s().toProperties());
                    String error = MapPresets.importInto(
                            Minecraft.getInstance().keyboardHandler.getClipboard(), copy);
                    if (error != null) {
                        status = Component.translatable(p + "import_failed", error);
                        return;
                    }
                    // On success the copy is written back through properties, the preset stamp is
                    // cleared because the values no longer match any preset, and the screen
                    // rebuilds.
                    s().fromProperties(copy.toProperties());
                    s().preset = "";
                    s().changed();
                    status = Component.translatable(p + "imported");
                    rebuildWidgets();
                })
                .bounds(controlsX + half + 4, row, half, ROW - 2)
                .tooltip(Tooltip.create(Component.translatable(p + "import.tooltip")))
                .build());
        row += ROW;

        // The hint sits just below the last row of controls.
        notes.add(new Note(controlsX, row + 2, Component.translatable(p + "cycle_hint")));
    }

    private void accessibilityTab() {
        String p = "gui.neromaps.settings.accessibility.";
        toggle(p + "high_contrast", () -> s().highContrast, v -> s().highContrast = v, null);
        cycle(p + "palette", MinimapSettings.MarkerPalette.values(), () -> s().markerPalette, v -> s().markerPalette = v);
        toggle(p + "reduce_motion", () -> s().reduceMotion, v -> s().reduceMotion = v, null);
        toggle(p + "keyline", () -> s().keyline, v -> s().keyline = v, null);
        toggle(p + "solid_plates", () -> s().solidPlates, v -> s().solidPlates = v, null);
        // Added after the controls so it lands under the last toggle.
        notes.add(new Note(controlsX, row + 4, Component.translatable(p + "subtitles_hint")));
    }

    // ---- rendering & lifecycle ----

    private void drawExtras(GuiGraphicsExtractor g) {
        // Title is drawn at the panel's left edge, above the tab column.
        g.text(font, title.getString(), left, 8, 0xFFE8ECF4);

        // Live preview well: frame sized to the real hud footprint.
        int size = s().size;
        // Frame thickness counts as high contrast when either the accessibility toggle or the
        // high-contrast style is on.
        int fw = MinimapFrame.frameWidth(
                s().border, s().highContrast || s().style == MapStyle.HIGH_CONTRAST);
        // The well is sized to the hud's real footprint: with size 96 it is 120 square, and when
        // the map is enabled it grows by the frame width plus the readout strip, whose height
        // follows Readouts.count.
        int well = size + WELL_PAD * 2;
        int stripH = s().enabled ? MinimapLayout.readoutHeight(Readouts.count) : 0;
        int wellH = well + (s().enabled ? fw + stripH : 0);
        // Outline first, then the dark interior one pixel inside it.
        g.fill(previewX - 1, previewY - 1, previewX + well + 1, previewY + wellH + 1, 0xFF2A3A4D);
        g.fill(previewX, previewY, previewX + well, previewY + wellH, 0xFF141C26);
        if (s().enabled) {
            // Shifted up and left by the frame width, so the frame, not just the map, fits inside
            // the padding.
            MinimapHud.preview(g, previewX + WELL_PAD - fw, previewY + WELL_PAD - fw);
        } else {
            g.text(
                    font,
                    Component.translatable("gui.neromaps.settings.preview_off").getString(),
                    previewX + 6,
                    previewY + well / 2,
                    0xFF97A6BC);
        }
        g.text(
                font,
                Component.translatable("gui.neromaps.settings.preview").getString(),
                previewX,
                previewY + wellH + 5,
                0xFF97A6BC);

        for (Note n : notes) g.text(font, n.text().getString(), n.x(), n.y(), 0xFF97A6BC);
        // Status text sits above the footer buttons at the height of the control column.
        if (status != null) g.text(font, status.getString(), controlsX, height - 40, 0xFFF0E442);
    }

    @Override
    public void onClose() {
        // Settings are already applied live, so closing only needs to persist them before
        // returning to the parent.
        ClientMap.saveSettings();
        ClientMap.setScreen(Minecraft.getInstance(), parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused while this screen is open, so the hud preview can follow live
        // play.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Widgets are drawn first and the extras afterwards, so text and the preview paint over
        // them.
        super.extractRenderState(g, mouseX, mouseY, partial);
        drawExtras(g);
    }
}
