/*
 * Draws a pannable, zoomable fullscreen map of cached terrain tiles. It shows the current
 * dimension, or another dimension folder found under the world directory, and puts layer items,
 * waypoints, death points and followed players on top. On each frame drawMap turns the camera
 * centre and zoom rung into a range of tiles, takes each tile from the viewed MapStore (falling
 * back to the server-shared tile), blits its texture, and then draws markers, sends view-box and
 * tile requests, and draws the player. drawOverlay then draws the side-panel text and the cursor
 * readout above the widgets; that text has to line up row for row with the buttons that init
 * builds through layerRows or waypointRows. Mouse input moves camX/camZ and the zoom, places ruler
 * points, or opens waypoint editors. removed() closes the textures and any foreign store, and init
 * reopens them when the screen comes back.
 */
package za.co.weldedor.neromaps.client.screen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.ClientWaypoints;
import za.co.weldedor.neromaps.client.ColourTables;
import za.co.weldedor.neromaps.client.MapKeys;
import za.co.weldedor.neromaps.client.texture.MapTexture;
import za.co.weldedor.neromaps.client.texture.WorldMapTextures;
import za.co.weldedor.neromaps.colour.RasterOptions;
import za.co.weldedor.neromaps.engine.IconAtlas;
import za.co.weldedor.neromaps.engine.MapStore;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.settings.MinimapSettings;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.text.NameFilter;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileKey;

/** The fullscreen world map: pan, cursor-anchored zoom, follow toggle. */
public final class WorldMapScreen extends Screen {
    /** Pixels-per-block zoom ladder; index 4 is 1:1. */
    private static final float[] ZOOMS = {1 / 16f, 1 / 8f, 1 / 4f, 1 / 2f, 1f, 2f, 4f, 8f};

    /**
     * Sprite for the player marker; blit() draws it as an 11x11 region of an 11x11 texture.
     */
    private static final Identifier PRISM =
            Identifier.fromNamespaceAndPath("neromaps", "textures/gui/map_player_prism.png");

    /**
     * Reused on every frame; drawMap resets its options from the settings before any tile is
     * textured.
     */
    private final RasterOptions raster = new RasterOptions();
    /**
     * Null while the screen is closed or on a sub-screen; removed() closes it and init creates it
     * again.
     */
    @Nullable private WorldMapTextures textures;
    /**
     * Index into ZOOMS, not a scale; ppb() looks up the pixels-per-block value for it.
     */
    private int zoom = 4;
    /**
     * World X of the screen centre; worldX() and the projection in drawMap both measure from this
     * point.
     */
    private double camX;
    private double camZ;
    /**
     * While true and the view is on dimension 0, drawMap snaps the camera to the player on every
     * frame, so every manual camera move clears it first.
     */
    private boolean follow = true;
    private boolean measuring;
    /**
     * NaN here means no first ruler point is set; drawMap draws the ruler only when this is a
     * number.
     */
    private double measureAx = Double.NaN;
    private double measureAz;
    /**
     * NaN means the second point is still free, so the ruler end follows the cursor.
     */
    private double measureBx = Double.NaN;
    private double measureBz;
    /**
     * Index 0 always holds the live dimension id; the other entries are namespace:path pairs built
     * from folder names.
     */
    private final List<String> dimensions = new ArrayList<>();
    private int dimension; // 0 = the current world
    /**
     * A store opened on another dimension's folder; it is non-null only while dimension is above 0
     * and the world, cache and io were all available.
     */
    @Nullable private MapStore foreign;
    @Nullable private Button dimButton;
    @Nullable private Button followButton;
    @Nullable private Button measureButton;

    /**
     * Set only by a left click that reached the map itself, so dragging a widget never pans the
     * map.
     */
    private boolean dragging;

    /**
     * Upper bound on the width of the right-hand buttons; init narrows it further to fit the
     * labels and a third of the screen.
     */
    private static final int RIGHT_W = 94;
    /**
     * Running cursor for flow(): the x just past the last button placed, plus a 4 px gap.
     */
    private int flowX;
    private int flowY;
    private int flowLimit;

    /**
     * Starts the camera on the player when one exists; otherwise the camera stays at the origin.
     */
    public WorldMapScreen() {
        super(Component.translatable("gui.neromaps.worldmap.title"));
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) {
            camX = p.getX();
            camZ = p.getZ();
        }
        // Start at the remembered zoom.
        zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoomIndex(ClientMap.SETTINGS.zoom)));
    }

    /**
     * Picks the first rung at or above the saved scale, so 0.3 maps to index 3 (0.5) and anything
     * above 8 maps to the last rung.
     */
    private static int zoomIndex(float z) {
        for (int i = 0; i < ZOOMS.length; i++) {
            if (ZOOMS[i] >= z) {
                return i;
            }
        }
        return ZOOMS.length - 1;
    }

    /**
     * Runs on every open, on every rebuildWidgets() and when a sub-screen returns. It recreates
     * what removed() closed and lays out all widgets again from the current panel and page.
     */
    protected void init() {
        MapStore live = ClientMap.store();
        if (live != null) {
            live.flush(); // put the live tiles on disk before anything reads it back
        }
        // One megabyte of budget buys two textures, less eight, so a 64 MB setting allows 120; a
        // setting of 4 MB or less gives zero or a negative count.
        int budgetTextures =
                (int) ((ClientMap.SETTINGS.textureBudgetMb * 1024L * 1024L / 524288L) - 8);
        // Kept across rebuildWidgets(), so toggling a panel does not throw away textures that are
        // already built.
        if (textures == null) {
            textures = new WorldMapTextures(budgetTextures);
        }
        // Rescanned on every init, so dimension folders written while the map was open show up
        // after a rebuild.
        listDimensions();
        // Stepping back one and calling cycleDimension() lands on the same index again, and that
        // call reopens the foreign store and resets the textures.
        if (dimension > 0 && foreign == null) {
            dimension--;
            cycleDimension(); // reopens the store that removed() closed
        }

        // Measure real labels before laying out anything.
        Component layersLabel = Component.translatable("gui.neromaps.worldmap.layers");
        Component waypointsLabel = Component.translatable("gui.neromaps.worldmap.waypoints.header");
        Component settingsLabel = Component.translatable("gui.neromaps.worldmap.settings");
        // Sized to the wider of the two labels plus 12 px padding, kept between 60 px and RIGHT_W.
        int rightW = Math.min(RIGHT_W, Math.max(60, Math.max(
                font.width(layersLabel), font.width(waypointsLabel)) + 12));
        // On narrow screens the buttons give way, down to a third of the width but never under 60
        // px.
        rightW = Math.min(rightW, Math.max(60, width / 3));
        int rightX = width - rightW - 4;

        // The top-left buttons FLOW left-to-right and wrap to a new row instead of marching
        // off the screen; the badge row moves with them.
        flowX = 4;
        flowY = 4;
        // The button row wraps before it reaches the right-hand buttons, with a 4 px gap.
        flowLimit = rightX - 4;
        // Measured across every dimension label, so the button never changes width as it cycles;
        // 90 is the minimum and 150 the cap.
        int dimW = 90;
        for (int i = 0; i < Math.max(1, dimensions.size()); i++) {
            dimW = Math.max(dimW, font.width(dimLabel(i)) + 12);
        }
        dimW = Math.min(dimW, 150);
        int followW = Math.max(font.width(Component.translatable("gui.neromaps.worldmap.follow.on")),
                font.width(Component.translatable("gui.neromaps.worldmap.follow.off"))) + 12;
        int measureW = Math.max(font.width(Component.translatable("gui.neromaps.worldmap.measure.on")),
                font.width(Component.translatable("gui.neromaps.worldmap.measure.off"))) + 12;
        int settingsW = font.width(settingsLabel) + 12;

        // flow() has already moved flowX past this button, so its left edge is flowX - w - 4.
        int w = flow(dimW);
        dimButton = addRenderableWidget(Button
                .builder(dimLabel(), b -> cycleDimension())
                .bounds(flowX - w - 4, flowY, w, 20).build());
        w = flow(followW);
        followButton = addRenderableWidget(Button
                .builder(followLabel(), b -> {
                    // Only the flag and the label change here; drawMap picks up the new follow
                    // state on the next frame.
                    follow = !follow;
                    b.setMessage(followLabel());
                })
                .bounds(flowX - w - 4, flowY, w, 20).build());
        w = flow(measureW);
        measureButton = addRenderableWidget(Button
                .builder(measureLabel(), b -> {
                    measuring = !measuring;
                    // Clearing both ends means every toggle, on or off, starts with an empty
                    // ruler.
                    measureAx = Double.NaN;
                    measureBx = Double.NaN;
                    b.setMessage(measureLabel());
                })
                .bounds(flowX - w - 4, flowY, w, 20).build());
        w = flow(settingsW);
        addRenderableWidget(Button
                .builder(settingsLabel, b -> ClientMap.setScreen(Minecraft.getInstance(),
                        new MapSettingsScreen(this)))
                .bounds(flowX - w - 4, flowY, w, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.neromaps.worldmap.settings.tooltip")))
                .build());
        // The status badges draw on the row BELOW the button row, whichever height it reached.
        badgeY = flowY + 24;
        // The two panel toggles sit in fixed slots at y 4 and 28 on the right, outside the flow.
        addRenderableWidget(Button
                .builder(layersLabel, b -> {
            // A second press on the same button closes the panel. Switching panels resets the
            // page, and the rebuild adds that panel's rows.
            panel = panel == Panel.LAYERS ? Panel.NONE : Panel.LAYERS;
            page = 0;
            rebuildWidgets();
        })
                .bounds(rightX, 4, rightW, 20).build());
        addRenderableWidget(Button
                .builder(waypointsLabel, b -> {
            panel = panel == Panel.WAYPOINTS ? Panel.NONE : Panel.WAYPOINTS;
            page = 0;
            rebuildWidgets();
        })
                .bounds(rightX, 28, rightW, 20).build());

        // Align the side panel up to the two buttons when there is room, but never let it sit
        // on top of a second row of map buttons.
        panelTop = Math.max(52, flowY + 24);
        // Stores the row count that drawPanel uses for the layer list, so text is drawn only
        // beside rows that have buttons.
        if (panel == Panel.LAYERS) {
            panelRows = layerRows();
        } else if (panel == Panel.WAYPOINTS) {
            panelRows = waypointRows();
        } else {
            // With no panel open, no pager or row widgets are added at all.
            panelRows = 0;
        }
    }

    /** Where the side panel content starts; a second wrapped row of buttons pushes it down. */
    private int panelTop = 52;
    /**
     * Set in init to the line under the lowest row of buttons; overlays() draws the status badges
     * here.
     */
    private int badgeY = 28;
    /** One row height for every panel. */
    private static final int ROW = 22;
    /**
     * Fixed panel width; the waypoint action buttons are placed leftward from panelX() + PANEL_W.
     */
    private static final int PANEL_W = 214;

    /**
     * Reserves horizontal space for a button, wrapping to a new row when the next one would
     * pass the side panel. Returns the width granted; the button ends 4 px before flowX.
     */
    private int flow(int want) {
        // A button never gets less than 20 px or more than fits before flowLimit. For example,
        // with flowLimit 200, a request for 300 is granted 196.
        int w = Math.max(20, Math.min(want, flowLimit - 4));
        // Only a button that is not the first on its row can wrap. A first button that is too wide
        // stays on its row rather than looping onto empty rows.
        if (flowX > 4 && flowX + w > flowLimit) {
            flowX = 4;
            flowY += 24;
        }
        // Example: from flowX 4, a 90 px button moves flowX to 98, and the button is placed at 98
        // - 90 - 4 = 4.
        flowX += w + 4;
        return w;
    }

    private enum Panel { NONE, LAYERS, WAYPOINTS }

    /**
     * Kept across rebuildWidgets(), which is how an open panel survives the layout being rebuilt.
     */
    private Panel panel = Panel.NONE;
    /**
     * Zero-based page of the open panel. pager() clamps it whenever the row count shrinks.
     */
    private int page;
    private int panelRows;
    /**
     * Compared in drawOverlay with ClientState's version; any difference triggers one rebuild of
     * an open panel.
     */
    private int lastStateVersion = -1;

    /** Panel origin: anchored to the right edge so it tracks resizes. */
    private int panelX() {
        return width - PANEL_W - 4;
    }

    /** Rows that fit the panel between the panel top and the bottom bar. */
    private int rowsPerPage() {
        // Example: height 240 and panelTop 52 give 160 / 22 = 7 rows, less 1 for the pager row, so
        // 6 rows; it is never fewer than 3.
        return Math.max(3, (height - 28 - panelTop) / ROW - 1);
    }

    /** Builds the pager row for {@code per} rows a page and returns where this page's rows start. */
    private int pager(int total, int per) {
        // Ceiling division. Example: 13 rows at 6 per page make 3 pages, and there is always at
        // least 1 page, so an empty list still has page 0.
        int pages = Math.max(1, (total + per - 1) / per);
        // Clamps a page left over from a longer list, such as page 4 when a search now leaves 2
        // pages.
        page = Math.max(0, Math.min(page, pages - 1));
        if (pages > 1) {
            // The pager sits just below the last row slot, which is why rowsPerPage() keeps one
            // row free.
            int y = panelTop + rowsPerPage() * ROW;
            addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                page = Math.max(0, page - 1);
                rebuildWidgets();
            }).bounds(panelX(), y, 20, 20).build());
            // The middle button does nothing when pressed and only shows the page number, such as
            // 3/3.
            addRenderableWidget(Button.builder(Component.literal(page + 1 + "/" + pages), b -> { })
                    .bounds(panelX() + 22, y, 40, 20).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                page = Math.min(pages - 1, page + 1);
                rebuildWidgets();
            }).bounds(panelX() + 64, y, 20, 20).build());
        }
        // Index of the first item on this page. Example: page 2 at 6 per page starts at item 12.
        return page * per;
    }

    /**
     * Adds the world and minimap toggles for each catalogue layer on this page, and returns how
     * many rows it placed so drawPanel can draw the titles beside them.
     */
    private int layerRows() {
        // Copied to a list so the pager can index it; drawPanel copies it again the same way, so
        // both depend on the catalogue giving the same order.
        List<Payloads.LayerInfo> infos = new ArrayList<>(ClientState.INSTANCE.catalogue().values());
        int per = rowsPerPage();
        int first = pager(infos.size(), per);
        MinimapSettings s = ClientMap.SETTINGS;
        int y = panelTop;
        for (int i = first; i < Math.min(infos.size(), first + per); i++) {
            Payloads.LayerInfo info = infos.get(i);
            // Both flags are read once while building the row; each button's action flips the
            // value it captured, and the rebuild then reads the new state.
            boolean w = s.layerOnWorld(info.id(), info.defaultVisible());
            boolean m = s.layerOnMinimap(info.id(), info.defaultOnMinimap());
            addRenderableWidget(Button.builder(Component.translatable(
                            w ? "gui.neromaps.layers.world_on" : "gui.neromaps.layers.world_off"),
                    b -> {
                        s.setLayerOnWorld(info.id(), info.defaultVisible(), !w);
                        ClientMap.saveSettings(); // persisted
                        // The buttons carry their state in their labels, so a rebuild is needed
                        // for the label to change.
                        rebuildWidgets();
                    }).bounds(panelX(), y, 34, 20).build());
            addRenderableWidget(Button.builder(Component.translatable(
                            m ? "gui.neromaps.layers.minimap_on" : "gui.neromaps.layers.minimap_off"),
                    b -> {
                        s.setLayerOnMinimap(info.id(), info.defaultOnMinimap(), !m);
                        ClientMap.saveSettings();
                        rebuildWidgets();
                    }).bounds(panelX() + 36, y, 34, 20).build());
            y += ROW;
        }
        // An empty catalogue gives 0 rows; drawPanel then shows the no-layers text instead.
        return Math.min(infos.size() - first, per);
    }

    /**
     * One line of the waypoint panel. A null action gets no button, and a null go marks a row that
     * is not a centreable waypoint.
     */
    private record WpRow(Component text, int colour, @Nullable Runnable edit,
            @Nullable Runnable delete, @Nullable Runnable go) {
        /**
         * The four-argument form leaves go null; pending shares, shared waypoints and death points
         * use it.
         */
        WpRow(Component text, int colour, @Nullable Runnable edit, @Nullable Runnable delete) {
            this(text, colour, edit, delete, null);
        }
    }

    /**
     * The live filter text. It survives rebuilds because the new EditBox is given this value each
     * time.
     */
    private String search = "";
    @Nullable private EditBox searchBox;
    /**
     * Set by the search box responder and cleared in tick(), so several keystrokes in one tick
     * cause a single rebuild.
     */
    private boolean searchChanged;

    /**
     * Follow is cleared first, otherwise the next frame would move the camera back to the player.
     */
    private void centreOn(int x, int z) {
        follow = false;
        if (followButton != null) {
            followButton.setMessage(followLabel());
        }
        // The half-block offset puts the centre of the block, not its corner, at the middle of the
        // screen.
        camX = x + 0.5;
        camZ = z + 0.5;
    }

    /**
     * Builds the full, unpaged list in a fixed order: pending shares, own, temporary, shared, then
     * deaths. waypointRows and drawPanel both call it and rely on getting the same order.
     */
    private List<WpRow> wpRowList() {
        ClientState st = ClientState.INSTANCE;
        List<WpRow> rows = new ArrayList<>();
        var sh = st.shares();
        if (sh != null) {
            // On a pending share row the edit slot accepts and the delete slot declines, both
            // through answer() with the row's request id.
            for (Payloads.ShareLine l : sh.pending()) {
                rows.add(new WpRow(
                        Component.translatable("gui.neromaps.sharing.pending_row", l.name(),
                                Component.translatable("neromaps.share.kind." + kind(l.scope()))),
                        0xFFF0E442,
                        () -> answer(l.requestId(), true), () -> answer(l.requestId(), false)));
            }
        }
        // Own and temporary waypoints are the only rows with a Go action, and also the only ones
        // the edit screen opens for.
        for (Waypoint w : st.own()) {
            rows.add(new WpRow(Component.literal(w.name()), w.colour(),
                    () -> edit(w, false), () -> ClientWaypoints.delete(w),
                    () -> centreOn(w.x(), w.z())));
        }
        for (Waypoint w : st.temporary()) {
            rows.add(new WpRow(Component.translatable("gui.neromaps.waypoint.temp_row", w.name()),
                    w.colour(), () -> edit(w, true), () -> ClientWaypoints.delete(w),
                    () -> centreOn(w.x(), w.z())));
        }
        // Another player's waypoint gets a row but no actions; edit, delete and go are all null.
        for (Payloads.SharedWaypoint sw : st.shared()) {
            rows.add(new WpRow(Component.translatable("gui.neromaps.waypoint.shared_row",
                    sw.waypoint().name(), sw.sharerName()), sw.waypoint().colour(), null, null));
        }
        // The index is copied into a final local because the lambda cannot capture the loop
        // variable.
        for (int i = 0; i < st.deaths().size(); i++) {
            int index = i;
            var d = st.deaths().get(i);
            rows.add(new WpRow(Component.translatable("gui.neromaps.waypoint.death_row",
                    i + 1, d.x(), d.z()), 0xD55E00, null,
                    () -> ClientWaypoints.deleteDeath(index)));
        }
        // A blank or whitespace-only search keeps every row.
        if (!search.isBlank()) {
            String q = search.trim().toLowerCase(Locale.ROOT);
            // Matches anywhere in the displayed text, ignoring case with the root locale, so a
            // share row also matches on its kind word and a death row on its coordinates.
            rows.removeIf(r -> !r.text().getString().toLowerCase(Locale.ROOT).contains(q));
        }
        return rows;
    }

    /**
     * Maps a share kind to the suffix of its translation key; the switch covers each of the three
     * kinds.
     */
    private static String kind(ShareScope s) {
        return switch (s.kind()) {
            case WAYPOINT -> "waypoint";
            case EXPLORED_MAP -> "map";
            case LIVE_POSITION -> "position";
        };
    }

    /**
     * Sends only the decision and the request id; the other fields carry fixed values.
     */
    private void answer(long requestId, boolean accept) {
        Services.NETWORK.sendToServer(new Payloads.ShareAction(accept ? Payloads.ShareAction.ACCEPT : Payloads.ShareAction.DECLINE, "", requestId,
                ShareScope.livePosition(), false));
    }

    /**
     * The flag tells the edit screen whether the waypoint is a temporary one.
     */
    private void edit(Waypoint w, boolean temporary) {
        ClientMap.setScreen(Minecraft.getInstance(), new WaypointEditScreen(w, false, temporary, this));
    }

    /**
     * Lays out the waypoint panel: the search box, the add button on page 0, then the action
     * buttons of each paged row. It returns how many paged slots it filled, the add row included.
     */
    private int waypointRows() {
        List<WpRow> rows = wpRowList();
        int per = rowsPerPage() - 1; // the search box costs one on every page
        // The add row counts as one item. Example: with 5 slots per page, page 0 holds the add row
        // and rows 0 to 3, and page 1 starts at row 4.
        int first = pager(rows.size() + 1, per);
        int y = panelTop;
        var box = new EditBox(font, panelX(), y, PANEL_W, 18,
                Component.translatable("gui.neromaps.worldmap.search"));
        // Capped at 32 characters.
        box.setMaxLength(32);
        box.setValue(search);
        box.setHint(Component.translatable("gui.neromaps.worldmap.search"));
        box.setTooltip(Tooltip.create(Component.translatable("gui.neromaps.worldmap.search.tooltip")));
        // The responder fires on every edit, including setValue above; the equality check stops
        // that initial call from resetting the page.
        box.setResponder(text -> {
            if (!text.equals(search)) {
                search = text;
                page = 0;
                searchChanged = true; // re-filter ONCE per tick, not every keystroke
            }
        });
        // Kept so tick() can focus the new box after a rebuild and keyPressed can tell when it
        // owns typing.
        searchBox = addRenderableWidget(box);
        y += ROW;
        // The add row shows only on the first page.
        if (first == 0) {
            addRenderableWidget(Button.builder(Component.translatable("gui.neromaps.worldmap.waypoints.new"), b -> {
                LocalPlayer p = Minecraft.getInstance().player;
                // Falls back to Y 64 when there is no player.
                int py = p == null ? 64 : p.getBlockY();
                // The new waypoint goes at the screen centre, not at the cursor.
                newWaypointAt((int) Math.floor(camX), py, (int) Math.floor(camZ));
            }).bounds(panelX(), y, PANEL_W, 20).build());
            y += ROW;
        }
        // The add row counts as the first paged row, so later pages start one row earlier.
        int start = Math.max(0, first - 1);
        // On page 0 the add row already takes one of the per slots, so only per - 1 waypoint rows
        // follow it.
        int shown = first == 0 ? 1 : 0;
        // Stops at whichever comes first, the end of the list or a full page.
        for (int i = start; i < rows.size() && shown < per; i++, shown++) {
            WpRow r = rows.get(i);
            // Rows are RIGHT-ANCHORED: the action buttons keep fixed widths and x positions,
            // and the name area flexes.
            int ax = panelX() + PANEL_W;
            // Copied into a local because the record accessor would be called again inside the
            // lambda.
            if (r.go() != null) {
                Runnable go = r.go();
                addRenderableWidget(Button
                        .builder(Component.translatable("gui.neromaps.worldmap.go"),
                                b -> go.run())
                        .bounds(ax - 36 * 3 - 6, y, 36, 20)
                        .tooltip(Tooltip.create(Component.translatable("gui.neromaps.worldmap.go.tooltip")))
                        .build());
            }
            // A row with edit but no go can only be a pending share, so its label becomes Accept.
            if (r.edit() != null) {
                Runnable e = r.edit();
                // A pending share's row (the only one with no Go) accepts instead of editing.
                addRenderableWidget(Button.builder(Component.translatable(r.go() == null
                                ? "neromaps.share.button.accept" : "gui.neromaps.waypoint.edit"),
                        b -> e.run()).bounds(ax - 36 * 2 - 4, y, 36, 20).build());
            }
            // The delete slot is the rightmost 36 px, ending 2 px before the panel edge.
            if (r.delete() != null) {
                Runnable d = r.delete();
                addRenderableWidget(Button.builder(Component.literal("x"), b -> d.run())
                        .bounds(ax - 38, y, 36, 20).build());
            }
            y += ROW;
        }
        // drawPanel does not use this value; it recomputes the same slots itself.
        return shown;
    }

    /**
     * Opens the edit screen on a new, unsaved waypoint; the caller supplies the coordinates.
     */
    private void newWaypointAt(int x, int y, int z) {
        // The default name is built from x and z and passed through NameFilter.clean before use.
        String name = NameFilter.clean(Component.translatable(
                "neromaps.waypoint.default_name", x, z).getString());
        // Uses the dimension being viewed, so a waypoint added while browsing another dimension is
        // tagged with that dimension.
        String dim = dimensions.isEmpty() ? ClientMap.dimensionId() : dimensions.get(dimension);
        // Uses the first palette colour and glyph 0; where edit() passes false as the screen's
        // second argument, this call passes true.
        ClientMap.setScreen(Minecraft.getInstance(), new WaypointEditScreen(
                new Waypoint(0, "default", name, ClientWaypoints.PALETTE[0],
                        ClientWaypoints.glyph(0), dim, x, y, z, false, true, true),
                true, false, this));
    }

    /**
     * Draws the text under the panel buttons. Its row positions must match layerRows and
     * waypointRows exactly, or labels and buttons fall out of line.
     */
    private void drawPanel(GuiGraphicsExtractor g) {
        if (panel == Panel.NONE) {
            return;
        }
        int x = panelX();
        // The backdrop runs to the right screen edge and stops 16 px above the bottom, clear of
        // the cursor readout.
        g.fill(x - 4, panelTop - 4, width, height - 16, 0xD0141C26);
        int y = panelTop;
        if (panel == Panel.LAYERS) {
            List<Payloads.LayerInfo> infos = new ArrayList<>(ClientState.INSTANCE.catalogue().values());
            if (infos.isEmpty()) {
                g.text(font, Component.translatable("gui.neromaps.layers.none").getString(),
                        x, y + 6, 0xFF97A6BC);
                return;
            }
            // The same start index pager() returned, since both use page times rowsPerPage().
            int first = page * rowsPerPage();
            // Limited to panelRows, the count layerRows placed, so a catalogue that grows between
            // rebuilds draws no titles without buttons.
            for (int i = first; i < Math.min(infos.size(), first + panelRows); i++) {
                Payloads.LayerInfo info = infos.get(i);
                // The icon and title go to the right of the two 34 px toggles, which fill x + 0 to
                // x + 70.
                int[] uv = atlas().uv(info.icon());
                icon(g, x + 74, y + 4, 12, uv);
                g.text(font, Component.translatable(info.titleKey()).getString(), x + 90, y + 6,
                        0xFFE8ECF4);
                y += ROW;
            }
            return;
        }
        // Rebuilt on every frame, so it reflects the current state and search even between panel
        // rebuilds.
        List<WpRow> rows = wpRowList();
        // Must use the same per as waypointRows, the search-box slot deducted, for the two to stay
        // aligned.
        int per = rowsPerPage() - 1;
        int first = page * per;
        // Skip the search box and the add row where present.
        y += ROW;
        // The add row exists only on page 0, so only there is a second row skipped.
        if (first == 0) {
            y += ROW;
        }
        // Same slot arithmetic as waypointRows, so text lines up with the action buttons built for
        // each row.
        int start = Math.max(0, first - 1);
        int shown = first == 0 ? 1 : 0;
        for (int i = start; i < rows.size() && shown < per; i++, shown++) {
            WpRow r = rows.get(i);
            // The swatch is forced fully opaque whatever alpha the stored colour has.
            g.fill(x, y + 4, x + 10, y + 14, 0xFF000000 | r.colour());
            // Names are cut to 80 px, ending at x + 94, clear of the Go button, which starts at x
            // + 100.
            String t = font.plainSubstrByWidth(r.text().getString(), 80);
            g.text(font, t, x + 14, y + 6, 0xFFE8ECF4);
            y += ROW;
        }
        // Checks the unfiltered page state only through rows, so a search with no matches also
        // shows the none text.
        if (rows.isEmpty()) {
            g.text(font, Component.translatable("gui.neromaps.waypoint.none").getString(),
                    x, y + 6, 0xFF97A6BC);
        }
    }

    /**
     * 256x256 sheet of marker icons; atlas() gives each icon's rectangle within it.
     */
    private static final Identifier ICONS =
            Identifier.fromNamespaceAndPath("neromaps", "textures/gui/map_icons.png");
    /**
     * Shared by every instance and built the first time atlas() is called.
     */
    @Nullable private static IconAtlas atlas;
    /**
     * Label under the cursor. overlays() clears it at the start of each frame and then draws its
     * tooltip.
     */
    @Nullable private String hover;
    /**
     * Time of the last layer view-box send, used to space sends at least one second apart.
     */
    private long lastViewSent;

    private static IconAtlas atlas() {
        IconAtlas a = atlas;
        if (a == null) {
            a = IconAtlas.builtin();
            atlas = a;
        }
        return a;
    }

    private static void icon(GuiGraphicsExtractor g, int x, int y, int size, int[] uv) {
        // uv holds the source x, y, width and height on the sheet, scaled into a size x size
        // square.
        g.blit(RenderPipelines.GUI_TEXTURED, ICONS, x, y, uv[0], uv[1], size, size, uv[2], uv[3], 256, 256);
    }

    /**
     * Draws layer items, waypoints, deaths, followed players and dimension badges for one
     * dimension. Every marker hit-test writes hover, so the item drawn last under the cursor
     * supplies the tooltip.
     */
    private void overlays(GuiGraphicsExtractor g, double left, double top, float ppb, String dim,
            int mouseX, int mouseY) {
        // Cleared every frame so a tooltip disappears as soon as the cursor leaves a marker.
        hover = null;
        ClientState st = ClientState.INSTANCE;
        MinimapSettings s = ClientMap.SETTINGS;
        // Two passes: every AREA first, POINTS after — otherwise a region fill can cover the
        // markers painted before it and hide them.
        for (Payloads.LayerItem it : st.items(dim).values()) {
            // Items from a layer that is not in the catalogue are skipped in both passes.
            Payloads.LayerInfo info = st.catalogue().get(it.layer());
            if (info == null || !s.layerOnWorld(it.layer(), info.defaultVisible())) {
                continue;
            }
            // Shape 0 is a point marker and nonzero is an area, so each item is drawn in exactly
            // one of the two passes.
            if (it.shape() != 0) {
                area(g, it, left, top, ppb);
            }
        }
        for (Payloads.LayerItem it : st.items(dim).values()) {
            Payloads.LayerInfo info = st.catalogue().get(it.layer());
            if (info == null || !s.layerOnWorld(it.layer(), info.defaultVisible())
                    || it.shape() != 0) {
                continue;
            }
            // Label resolution: an empty label uses the layer title, a literal label is shown as
            // is, otherwise the label is a translation key filled in with the item's args.
            String label = it.label().isEmpty() ? Component.translatable(info.titleKey()).getString()
                    : (it.literal() ? it.label() : Component.translatable(it.label(), it.args().toArray()).getString());
            // An item without its own icon uses its layer's icon.
            mark(g, it.x(), it.z(), atlas().uv(it.icon().isEmpty() ? info.icon() : it.icon()),
                    label, left, top, ppb, mouseX, mouseY);
            if (!it.badge().isEmpty()) {
                // Uses the same block-centre projection as mark(), so the badge sits at the
                // marker's upper right.
                int bx = (int) Math.round((it.x() + 0.5 - left) * ppb);
                int by = (int) Math.round((it.z() + 0.5 - top) * ppb);
                icon(g, bx + 2, by - 8, 7, atlas().uv(it.badge()));
            }
        }
        // Own, temporary and shared waypoints follow the layer items, so they are drawn over them
        // and win the tooltip.
        for (Waypoint w : st.own()) {
            if (w.dimension().equals(dim)) {
                mark(g, w.x(), w.z(), atlas().uv(w.icon()), w.name(), left, top, ppb, mouseX, mouseY);
            }
        }
        for (Waypoint w : st.temporary()) {
            if (w.dimension().equals(dim)) {
                mark(g, w.x(), w.z(), atlas().uv("neromaps:waypoint_temp"), w.name(), left, top,
                        ppb, mouseX, mouseY);
            }
        }
        for (Payloads.SharedWaypoint sw : st.shared()) {
            if (sw.waypoint().dimension().equals(dim)) {
                mark(g, sw.waypoint().x(), sw.waypoint().z(), atlas().uv(sw.waypoint().icon()),
                        sw.waypoint().name() + " (" + sw.sharerName() + ")", left, top, ppb, mouseX, mouseY);
            }
        }
        // Death points are the only marker group with an on/off setting checked here.
        if (s.deathPointsShown) {
            for (DeathPoint d : st.deaths()) {
                if (d.dimension().equals(dim)) {
                    mark(g, d.x(), d.z(), atlas().uv("neromaps:death"),
                            Component.translatable("neromaps.waypoint.death_label").getString(),
                            left, top, ppb, mouseX, mouseY);
                }
            }
        }
        // Followed players with a known position.
        for (Payloads.Position pos : st.positions()) {
            // Positions marked unknown are skipped, as are players in other dimensions.
            if (pos.known() && pos.dimension().equals(dim)) {
                mark(g, pos.x(), pos.z(), atlas().uv("neromaps:shared_player"),
                        pos.name(), left, top, ppb, mouseX, mouseY);
            }
        }
        // Status badges along the top: the current dimension and nerospace's visited set.
        int bx = 4;
        // Only badges for the shown dimension, plus any id starting with the visited prefix, take
        // a slot.
        for (Payloads.DimensionBadge b : st.badges()) {
            // Example: viewing one dimension, a badge for another dimension is skipped unless its
            // id carries the visited prefix.
            if (!b.dimension().equals(dim) && !b.id().startsWith("nerospace:visited")) {
                continue;
            }
            // Badges step 14 px right from x 4 on the row under the buttons.
            icon(g, bx, badgeY, 12, atlas().uv(b.icon()));
            if (mouseX >= bx && mouseX < bx + 12 && mouseY >= badgeY
                    && mouseY < badgeY + 12) {
                // An empty label falls back to the raw dimension id.
                hover = b.label().isEmpty() ? b.dimension()
                        : (b.literal() ? b.label() : Component.translatable(b.label()).getString());
            }
            bx += 14;
            // The row stops at x 300 or just before the right-hand buttons, whichever is nearer,
            // so extra badges are not drawn.
            if (bx > Math.min(300, flowLimit - 14)) {
                break;
            }
        }
        // The tooltip sits up and to the right of the cursor on a backdrop sized to the text.
        if (hover != null) {
            int tw = font.width(hover);
            g.fill(mouseX + 8, mouseY - 12, mouseX + 12 + tw, mouseY, 0xE0141C26);
            g.text(font, hover, mouseX + 10, mouseY - 10, 0xFFE8ECF4);
        }
    }

    /** One marker: block coordinate to screen, cull off-view, hover hit-test. */
    private void mark(GuiGraphicsExtractor g, int wx, int wz, int[] uv, String label,
            double left, double top, float ppb, int mouseX, int mouseY) {
        // Projects the block's centre. Example: block 10 with left 0 and ppb 2 gives x =
        // round(10.5 * 2) = 21.
        int x = (int) Math.round((wx + 0.5 - left) * ppb);
        int y = (int) Math.round((wz + 0.5 - top) * ppb);
        // The 8 px margin lets a marker whose centre is just off screen still show its 12 px icon
        // partly.
        if (x < -8 || y < -8 || x > width + 8 || y > height + 8) {
            return;
        }
        // The 12 px icon is centred on the projected point.
        icon(g, x - 6, y - 6, 12, uv);
        // The hit box is 13 x 13 px, within 6 px of the centre on each axis.
        if (Math.abs(mouseX - x) <= 6 && Math.abs(mouseY - y) <= 6) {
            hover = label;
        }
    }

    /** A shared area: the shape's block-space geometry drawn over the map. */
    private void area(GuiGraphicsExtractor g, Payloads.LayerItem it, double left, double top, float ppb) {
        // A zero colour is treated as unset and replaced by a default; a fully transparent fill or
        // border cannot be chosen.
        int fill = it.fill() == 0 ? 0x30F2F5F8 : it.fill();
        int border = it.border() == 0 ? 0xC0F2F5F8 : it.border();
        // Coordinates are read in pairs or triples according to the shape; shapes 1 and 2 check
        // their minimum length first.
        int[] c = it.coords();
        // Shape codes: 1 rectangle, 2 circle, 3 chunk list, 4 polygon; 0 never gets here and any
        // other code draws nothing.
        switch (it.shape()) {
            case 3 -> {
                // Chunk list: pairs of chunk coordinates.
                for (int i = 0; i + 1 < c.length; i += 2) {
                    // A chunk covers 16 blocks, so chunk (2, -1) fills blocks 32 to 48 and -16 to
                    // 0. Chunks are filled without a border, so neighbours merge into one region.
                    rect(g, c[i] * 16, c[i + 1] * 16, c[i] * 16 + 16, c[i + 1] * 16 + 16,
                            left, top, ppb, fill, 0);
                }
            }
            // Only the first four values are read.
            case 1 -> {
                // Rectangle: two inclusive block corners.
                if (c.length < 4) {
                    return;
                }
                // Adding one to the far corner makes it inclusive. Example: corners (0, 0) and (9,
                // 9) cover 10 x 10 blocks.
                rect(g, c[0], c[1], c[2] + 1, c[3] + 1, left, top, ppb, fill, border);
            }
            case 2 -> {
                // Circle: centre and radius.
                if (c.length < 3) {
                    return;
                }
                // A fixed count of dots, so large circles look sparser. Example: radius 100 at 1
                // pixel per block leaves about 13 px between dots.
                int steps = 48;
                for (int i = 0; i < steps; i++) {
                    double a = i * 2 * Math.PI / steps;
                    // Unlike markers, no half-block offset is added, so the centre is placed on
                    // block corners.
                    int x = (int) Math.round((c[0] + Math.cos(a) * c[2] - left) * ppb);
                    int y = (int) Math.round((c[1] + Math.sin(a) * c[2] - top) * ppb);
                    g.fill(x, y, x + 2, y + 2, border);
                }
            }
            case 4 -> {
                // Polygon: edges are dotted.
                int n = c.length / 2;
                // An odd trailing value is dropped, and fewer than one full pair draws nothing.
                for (int i = 0; i < n; i++) {
                    int ax = (int) Math.round((c[i * 2] - left) * ppb);
                    int az = (int) Math.round((c[i * 2 + 1] - top) * ppb);
                    // Taking the next vertex modulo n closes the polygon with an edge from the
                    // last vertex back to the first.
                    int bx = (int) Math.round((c[((i + 1) % n) * 2] - left) * ppb);
                    int bz = (int) Math.round((c[((i + 1) % n) * 2 + 1] - top) * ppb);
                    // One dot about every 2 px along the longer axis. Example: an edge 40 px wide
                    // and 10 px tall gets 20 steps and 21 dots.
                    int steps = Math.max(1, Math.max(Math.abs(bx - ax), Math.abs(bz - az)) / 2);
                    for (int k = 0; k <= steps; k++) {
                        int x = ax + (bx - ax) * k / steps;
                        int y = az + (bz - az) * k / steps;
                        g.fill(x, y, x + 1, y + 1, border);
                    }
                }
            }
            default -> { }
        }
    }

    /**
     * Takes half-open block bounds, x0 inclusive to x1 exclusive. A zero border means fill only.
     */
    private void rect(GuiGraphicsExtractor g, int x0, int z0, int x1, int z1, double left, double top,
            float ppb, int fill, int border) {
        int ax = (int) Math.round((x0 - left) * ppb);
        int az = (int) Math.round((z0 - top) * ppb);
        int bx = (int) Math.round((x1 - left) * ppb);
        int bz = (int) Math.round((z1 - top) * ppb);
        // Skipped when entirely off screen; partial overlaps are drawn in full and left to
        // clipping.
        if (bx < 0 || bz < 0 || ax > width || az > height) {
            return;
        }
        // The fill goes down first so the border strips paint over its edges.
        g.fill(ax, az, bx, bz, fill);
        // The border is four 1 px strips laid along the inside of the filled box.
        if (border != 0) {
            g.fill(ax, az, bx, az + 1, border);
            g.fill(ax, bz - 1, bx, bz, border);
            g.fill(ax, az, ax + 1, bz, border);
            g.fill(bx - 1, az, bx, bz, border);
        }
    }

    // The last view box sent to the server for the shared layers of what this view covers.
    private int sentMinX = Integer.MIN_VALUE;
    /**
     * The sent box's other edges; sentMinX starts at Integer.MIN_VALUE, meaning no box has been
     * sent yet, and removed() checks for that value.
     */
    private int sentMinZ;
    private int sentMaxX;
    private int sentMaxZ;
    /**
     * Time of the last tile request, which limits tile requests to one per second.
     */
    private long lastTileRequest;

    /** Demand-driven traffic: the layer view box and, up to LOD 2, missing shared-map tiles. */
    private void serverTraffic(double left, double top, float ppb, int lod, String dim) {
        ClientState st = ClientState.INSTANCE;
        // Runs only against a server with the mod, and only while viewing the live dimension,
        // since foreign stores are local folders.
        if (!st.serverHasMod() || dimension != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The view box in whole blocks, floored at the top-left and ceiled at the bottom-right so
        // partly visible blocks are covered.
        int minX = (int) Math.floor(left);
        int minZ = (int) Math.floor(top);
        int maxX = (int) Math.ceil(left + width / ppb);
        int maxZ = (int) Math.ceil(top + height / ppb);
        // Resent only when at least a second has passed and some edge has moved more than 64
        // blocks, so small pans and zooms send nothing.
        if (now - lastViewSent > 1000L && (Math.abs(minX - sentMinX) > 64
                || Math.abs(minZ - sentMinZ) > 64 || Math.abs(maxX - sentMaxX) > 64
                || Math.abs(maxZ - sentMaxZ) > 64)) {
            lastViewSent = now;
            sentMinX = minX;
            sentMinZ = minZ;
            sentMaxX = maxX;
            sentMaxZ = maxZ;
            Services.NETWORK.sendToServer(
                    new Payloads.LayerView(dim, minX, minZ, maxX, maxZ, true));
        }
        // Shared tiles are requested only at LOD 2 or finer, only when the server offers a shared
        // map for this dimension, and at most once a second.
        if (lod > 2 || !st.hasSharedMap(dim) || now - lastTileRequest < 1000L) {
            return;
        }
        lastTileRequest = now;
        MapStore store = viewed();
        // Same tile range as drawMap, so the request covers exactly the tiles on screen.
        int span = Tile.SIZE << lod;
        int tx0 = (int) Math.floor(left / span);
        int tz0 = (int) Math.floor(top / span);
        int tx1 = (int) Math.floor((left + width / ppb) / span);
        int tz1 = (int) Math.floor((top + height / ppb) / span);
        // Each request is capped at MAX_TILE_REQUEST keys; visible tiles past the cap are left for
        // later calls once those arrive.
        long[] keys = new long[Payloads.MAX_TILE_REQUEST];
        long[] etags = new long[keys.length];
        int n = 0;
        // Scans row by row from the top-left tile, so with a full request the tiles at the lower
        // right wait.
        for (int tz = tz0; tz <= tz1 && n < keys.length; tz++) {
            for (int tx = tx0; tx <= tx1 && n < keys.length; tx++) {
                // Only tiles the local store lacks are asked for; a local tile always wins in
                // drawMap anyway.
                if (store == null || store.request(lod, tx, tz) == null) {
                    keys[n] = TileKey.tile(lod, tx, tz);
                    // Each key carries the etag of the shared copy already held, taken from
                    // sharedEtag for the same tile.
                    etags[n++] = st.sharedEtag(dim, lod, tx, tz);
                }
            }
        }
        // Trimmed to the n keys actually filled before sending.
        if (n > 0) {
            Services.NETWORK.sendToServer(new Payloads.TileRequest(dim, lod,
                    Arrays.copyOf(keys, n), Arrays.copyOf(etags, n)));
        }
    }

    private Component dimLabel() {
        return dimLabel(dimension);
    }

    /**
     * Example: an id minecraft:the_nether uses key gui.neromaps.dimension.minecraft.the_nether,
     * and if it has no translation, the_nether after the colon is shown.
     */
    private Component dimLabel(int index) {
        String id = dimensions.isEmpty() ? ClientMap.dimensionId() : dimensions.get(index);
        int c = id.indexOf(':');
        // An id with no colon is used whole as the fallback.
        String path = c < 0 ? id : id.substring(c + 1);
        return Component.translatable("gui.neromaps.worldmap.dimension",
                Component.translatableWithFallback("gui.neromaps.dimension." + id.replace(':', '.'), path));
    }

    private Component followLabel() {
        return Component.translatable(follow ? "gui.neromaps.worldmap.follow.on"
                : "gui.neromaps.worldmap.follow.off");
    }

    private Component measureLabel() {
        return Component.translatable(measuring ? "gui.neromaps.worldmap.measure.on"
                : "gui.neromaps.worldmap.measure.off");
    }

    /**
     * Fills dimensions with the live id, then every two-level namespace/path folder under the
     * world directory. Errors while listing stop the scan and keep what was already found.
     */
    private void listDimensions() {
        // Cleared first, so repeated init calls do not pile up duplicates.
        dimensions.clear();
        String current = ClientMap.dimensionId();
        dimensions.add(current);
        Path world = ClientMap.worldDir();
        // With no world directory the list holds only the live dimension, and cycleDimension does
        // nothing.
        if (world == null || !Files.isDirectory(world)) {
            return;
        }
        try (Stream<Path> ns = Files.list(world)) {
            // Both listing streams are closed by try-with-resources.
            for (Path n : (Iterable<Path>) ns::iterator) {
                if (!Files.isDirectory(n)) {
                    continue;
                }
                try (Stream<Path> ps = Files.list(n)) {
                    for (Path p : (Iterable<Path>) ps::iterator) {
                        // The id is built from folder names, so it takes the name as written on
                        // disk.
                        String id = n.getFileName() + ":" + p.getFileName();
                        // Skips the folder whose name equals the live id with each half passed
                        // through TileDiskCache.safe, so the live dimension, already at index 0,
                        // is not listed again. An id with no colon gives an empty namespace half.
                        if (Files.isDirectory(p) && !id.equals(TileDiskCache.safe(
                                current.substring(0, Math.max(0, current.indexOf(':')))) + ":"
                                + TileDiskCache.safe(current.substring(current.indexOf(':') + 1)))) {
                            dimensions.add(id);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // best effort
        }
    }

    /**
     * Steps to the next dimension and wraps back to 0. It reopens the foreign store for the new
     * index and replaces the texture cache.
     */
    private void cycleDimension() {
        if (dimensions.size() < 2) {
            return;
        }
        // Wraps round. Example: with 3 entries, index 2 steps to 0, the live dimension.
        dimension = (dimension + 1) % dimensions.size();
        // The previous foreign store is closed before another is opened, so at most one is open at
        // a time.
        MapStore f = foreign;
        if (f != null) {
            f.close();
            foreign = null;
        }
        // Index 0 uses the live store through viewed(), so no store is opened for it.
        if (dimension > 0) {
            String id = dimensions.get(dimension);
            Path world = ClientMap.worldDir();
            var cache = ClientMap.cache();
            var io = ClientMap.io();
            if (world != null && cache != null && io != null) {
                int c = id.indexOf(':');
                // The folder is resolved from the two halves of the id. If the world, cache or io
                // is missing, foreign stays null and drawMap shows only the background.
                foreign = new MapStore(cache,
                        world.resolve(id.substring(0, c)).resolve(id.substring(c + 1)), io, 64);
            }
            // Follow is turned off for other dimensions; drawMap would ignore it there anyway.
            follow = false;
            if (followButton != null) {
                followButton.setMessage(followLabel());
            }
        }
        // Texture keys built in drawMap carry no dimension, so textures from the old dimension are
        // thrown away instead of being reused for the same tile coordinates.
        WorldMapTextures t = textures;
        if (t != null) {
            t.close();
        }
        // The new cache always gets the fixed size 64, not the budget worked out in init.
        textures = new WorldMapTextures(64);
        if (dimButton != null) {
            dimButton.setMessage(dimLabel());
        }
    }

    @Nullable
    private MapStore viewed() {
        // Null when the live store is absent or a foreign store could not be opened.
        return dimension == 0 ? ClientMap.store() : foreign;
    }

    /**
     * Returning false keeps the game running behind the open map.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Called when the screen is closed or replaced by a sub-screen. It releases what init opened,
     * and init opens it again on return.
     */
    public void removed() {
        // Stop the server's layer traffic for this view.
        if (ClientState.INSTANCE.serverHasMod() && sentMinX != Integer.MIN_VALUE) {
            // A disabled view with an empty box stops the server's layer traffic for this view.
            Services.NETWORK.sendToServer(new Payloads.LayerView(
                    ClientMap.dimensionId(), 0, 0, 0, 0, false));
            sentMinX = Integer.MIN_VALUE; // resent when the map comes back from a sub-screen
        }
        // Textures and the foreign store are both closed here, which is why init checks for null
        // and reopens them.
        WorldMapTextures t = textures;
        if (t != null) {
            t.close();
        }
        textures = null;
        // dimension keeps its value, so init can reopen the same foreign dimension later.
        MapStore f = foreign;
        if (f != null) {
            f.close();
        }
        foreign = null;
    }

    /**
     * Current scale in screen pixels per block.
     */
    private float ppb() {
        return ZOOMS[zoom];
    }

    /** The level-of-detail to render at: each level doubles the blocks a tile spans. */
    private int lod() {
        // Example: 1/16 pixel per block gives LOD 4, 1/4 gives LOD 2, and 1 or more gives LOD 0.
        float p = ppb();
        int l = 0;
        // The smallest level at which one block scaled up by 2^lod is at least a pixel, capped at
        // 4.
        while (l < 4 && p * (1 << l) < 1f) {
            l++;
        }
        return l;
    }

    /**
     * Paints the background, the visible tiles, the overlays and ruler, and the player, and also
     * sends server traffic as a side effect of drawing.
     */
    private void drawMap(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.fill(0, 0, width, height, 0xFF070B12);
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Follow works only in the live dimension; a foreign dimension's coordinates have nothing
        // to do with the player.
        if (follow && player != null && dimension == 0) {
            camX = player.getX();
            camZ = player.getZ();
        }
        float ppb = ppb();
        // World coordinates of the screen's top-left. Example: camX 100, width 320 and ppb 2 give
        // left = 100 - 80 = 20.
        double left = camX - width / 2.0 / ppb;
        double top = camZ - height / 2.0 / ppb;
        MapStore store = viewed();
        WorldMapTextures tex = textures;
        // Without a store or textures only the player mark is drawn, and overlays and server
        // traffic are skipped for the frame.
        if (store == null || tex == null) {
            drawPlayer(g, player, left, top, ppb);
            return;
        }
        // Called once before any tile is looked up this frame.
        tex.beginFrame();
        MinimapSettings s = ClientMap.SETTINGS;
        boolean overlays = ClientMap.overlaysAllowed();
        // Chunk borders and the grid appear only when overlays are allowed as well as turned on.
        raster.set(s.effectiveStyle(), s.chunkBorders && overlays, s.grid && overlays, 63);
        // Combines the raster and colour-table versions into one number, so a change to either
        // gives a new value that goes with every tile.
        int rasterVersion = raster.version * 31 + ColourTables.current().version();

        // Below 1:1 a coarser level keeps the tile count down; tilePx then works out to Tile.SIZE
        // on screen at every zoom under 1:1.
        int lod = lod();
        int span = Tile.SIZE << lod; // world blocks spanned by one tile at this level
        // Rounded once for all tiles, so every tile is exactly the same width.
        int tilePx = Math.round(span * ppb);
        // Floor division gives correct tile indices for negative coordinates. Example: left -1 at
        // span 256 gives tile -1, not 0.
        int tx0 = (int) Math.floor(left / span);
        int tz0 = (int) Math.floor(top / span);
        int tx1 = (int) Math.floor((left + width / ppb) / span);
        int tz1 = (int) Math.floor((top + height / ppb) / span);
        // Pin where the anchor tile (tx0, tz0) lands FIRST and step whole tiles from there,
        // so per-tile rounding cannot open seams between tiles.
        int ox = (int) Math.floor((tx0 * (double) span - left) * ppb);
        // Rounded down like ox, so the first row may begin a little above the screen.
        int oy = (int) Math.floor((tz0 * (double) span - top) * ppb);
        for (int tz = tz0; tz <= tz1; tz++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                // Whole-tile steps from the pinned anchor, so neighbouring tiles always touch.
                int x = ox + (tx - tx0) * tilePx;
                int y = oy + (tz - tz0) * tilePx;
                // Layered fallback: the local tile wins, else the server-shared tile.
                Tile t = store.request(lod, tx, tz);
                // The shared fallback applies only to the live dimension; a foreign dimension
                // shows only what its folder holds.
                if (t == null && dimension == 0) {
                    t = ClientState.INSTANCE
                            .sharedTile(ClientMap.dimensionId(), lod, tx, tz);
                }
                // A missing tile leaves the background showing, with only the faint border drawn.
                if (t != null) {
                    MapTexture mt = tex.texture(TileKey.tile(lod, tx, tz), t, store,
                            ColourTables.current(), raster, rasterVersion);
                    if (mt != null) {
                        // The texture is drawn as a full 256-square image scaled to tilePx.
                        blit(g, mt.id, x, y, tilePx, tilePx, 256);
                    }
                }
                // Faint 1px tile borders.
                g.fill(x, y, x + tilePx, y + 1, 0x0F7C8CFF);
                g.fill(x, y, x + 1, y + tilePx, 0x0F7C8CFF);
            }
        }
        // The same dimension id is used for overlays, the view box and tile requests.
        String dimId = dimensions.isEmpty() ? ClientMap.dimensionId() : dimensions.get(dimension);
        overlays(g, left, top, ppb, dimId, mouseX, mouseY);
        // Called after the overlays on every frame; its own timers keep sends spaced out.
        serverTraffic(left, top, ppb, lod, dimId);
        // The ruler appears once a first point exists.
        if (!Double.isNaN(measureAx)) {
            // Measure mode: the line follows the cursor until the second point pins it.
            double bx = Double.isNaN(measureBx) ? worldX(mouseX) : measureBx;
            // Checks measureBx, not measureBz, because the two ends are always set together.
            double bz = Double.isNaN(measureBx) ? worldZ(mouseY) : measureBz;
            int ax = (int) Math.round((measureAx - left) * ppb);
            int az = (int) Math.round((measureAz - top) * ppb);
            int ex = (int) Math.round((bx - left) * ppb);
            int ez = (int) Math.round((bz - top) * ppb);
            // One pixel every 2 screen pixels: a dotted line.
            int steps = Math.max(1, Math.max(Math.abs(ex - ax), Math.abs(ez - az)) / 2);
            for (int i = 0; i <= steps; i++) {
                int x = ax + (ex - ax) * i / steps;
                int y = az + (ez - az) * i / steps;
                g.fill(x, y, x + 1, y + 1, 0xFFF0E442);
            }
            // Straight-line distance in blocks across X and Z, floored for display. Example: 30 by
            // 40 blocks reads 50.
            double d = Math.sqrt((bx - measureAx) * (bx - measureAx)
                    + (bz - measureAz) * (bz - measureAz));
            // The label sits just right of the ruler's end.
            g.text(font, Component.translatable("gui.neromaps.worldmap.measure_result",
                    (long) Math.floor(d)).getString(), ex + 6, ez - 4, 0xFFE8ECF4);
        }
        // Drawn last so the player mark sits over tiles, markers and the ruler.
        drawPlayer(g, player, left, top, ppb);
        // The side panel and cursor readout are drawn in extractRenderState, after the widgets.
    }

    /**
     * The player mark: the prism sprite when visible, else an edge marker that still reports
     * the player's DIRECTION at ANY zoom.
     */
    private void drawPlayer(GuiGraphicsExtractor g, @Nullable LocalPlayer player, double left,
            double top, float ppb) {
        // No player mark in foreign dimensions, since the player's coordinates belong to the live
        // one.
        if (player == null || dimension != 0) {
            return;
        }
        // Unlike markers, the player is projected from its exact position with no half-block
        // offset.
        int px = (int) Math.round((player.getX() - left) * ppb);
        int pz = (int) Math.round((player.getZ() - top) * ppb);
        int margin = 8;
        // The visible box shrinks 8 px on each side, and its right edge moves in to the panel when
        // one is open.
        int maxX = Math.max(margin, (panel != Panel.NONE ? panelX() - 4 : width) - margin);
        int maxZ = Math.max(margin, height - 16 - margin);
        // Inside the box the sprite is drawn in place; outside, it is pinned to the box edge
        // below.
        if (px >= margin && pz >= margin && px <= maxX && pz <= maxZ) {
            // The 11 px sprite is offset 5 px left and 6 px up from the player point.
            blit(g, PRISM, px - 5, pz - 6, 11, 11, 11);
            // Facing: a tick in the look direction (yaw 0 = south in minecraft).
            double a = Math.toRadians(player.getYRot());
            // Yaw 0 puts the tick 9 px below the mark, toward +Z; yaw 90 gives -sin = -1 and puts
            // it 9 px to the left, toward -X.
            int nx = px + (int) Math.round(-Math.sin(a) * 9);
            int nz = pz + (int) Math.round(Math.cos(a) * 9);
            g.fill(nx - 1, nz - 1, nx + 2, nz + 2, 0xFFB2BEFF);
            return;
        }
        // Off-view: pin a marker on the edge nearest the player, with a tick along the bearing.
        double cx = (margin + maxX) / 2.0;
        // Centre of the visible box; the edge marker lies along the line from here to the player.
        double cz = (margin + maxZ) / 2.0;
        double dx = px - cx;
        double dz = pz - cz;
        // The smaller scale factor finds the edge the line reaches first. Example: centre (160,
        // 120) and player (800, 120) give dz 0, so only the x ratio counts and the marker lands on
        // maxX.
        double k = Math.min(dx == 0 ? Double.MAX_VALUE : (maxX - cx) / Math.abs(dx),
                dz == 0 ? Double.MAX_VALUE : (maxZ - cz) / Math.abs(dz));
        // Scaled from the centre, so the pinned marker keeps the player's true bearing.
        int ex = (int) Math.round(cx + dx * k);
        int ez = (int) Math.round(cz + dz * k);
        // A dark square behind the sprite sets the edge marker apart from the map.
        g.fill(ex - 6, ez - 6, ex + 7, ez + 7, 0xFF1A1D22);
        blit(g, PRISM, ex - 5, ez - 6, 11, 11, 11);
        // Clamped to at least 1 so the division below never divides by zero.
        double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        // The tick sits 9 px from the marker, pointing toward the player.
        int tx = ex + (int) Math.round(dx / len * 9);
        int tz = ez + (int) Math.round(dz / len * 9);
        g.fill(tx - 1, tz - 1, tx + 2, tz + 2, 0xFFB2BEFF);
    }

    /**
     * The chrome drawn LAST, after the widgets: the side panel rows and the cursor readout,
     * so they stay on top.
     */
    private void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // A change in ClientState's version means new layer or waypoint data; the check runs once
        // per frame.
        int v = ClientState.INSTANCE.version();
        // Only an open panel is rebuilt, since the map markers are already read fresh on every
        // frame.
        if (v != lastStateVersion) {
            lastStateVersion = v;
            if (panel != Panel.NONE) {
                rebuildWidgets(); // fresh icons, labels, and rows as layer state arrives
            }
        }
        drawPanel(g);
        // Floored, so a point just left of zero reads -1, matching block coordinates.
        int bx = (int) Math.floor(worldX(mouseX));
        int bz = (int) Math.floor(worldZ(mouseY));
        String line = Component.translatable("gui.neromaps.worldmap.cursor", bx, bz).getString();
        // The backdrop fits the text width and sits in the bottom 16 px that the panel leaves
        // clear.
        g.fill(2, height - 14, 8 + font.width(line), height - 2, 0xC0141C26);
        g.text(font, line, 5, height - 12, 0xFFE8ECF4);
        PerfCounters.textureBytes = Math.max(0, PerfCounters.textureBytes);
    }

    /**
     * Inverse of the drawMap projection: screen offset from the centre divided by ppb, plus the
     * camera.
     */
    private double worldX(double mouseX) {
        return camX + (mouseX - width / 2.0) / ppb();
    }

    private double worldZ(double mouseY) {
        return camZ + (mouseY - height / 2.0) / ppb();
    }

    /**
     * Draws the whole texture, square size tex, scaled to a w x h box on screen.
     */
    private static void blit(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int tex) {
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0, 0, w, h, tex, tex, tex, tex);
    }

    /**
     * Background pass, drawn before the widgets.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // Map content here; everything ON TOP — side panel, labels, cursor — is drawn in
        // extractRenderState after the widgets.
        drawMap(g, mouseX, mouseY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The widgets draw first, so the overlay that follows is on top of them.
        super.extractRenderState(g, mouseX, mouseY, a);
        // Also where the state version is checked and an open panel may rebuild.
        drawOverlay(g, mouseX, mouseY);
    }

    /**
     * Handles map clicks that no widget took. Returns true once the click is used, so a click on
     * the panel area falls through as unhandled.
     */
    private boolean click(double mx, double my, int button) {
        // A right click adds a waypoint at the cursor; it is ignored over an open panel.
        if (button == 1) {
            // Quick add: a new waypoint at the cursor, at the cached surface Y when the terrain
            // is known client-side, else the player's Y.
            if (panel == Panel.NONE || mx < panelX() - 4) {
                // Floored to the block under the cursor, which also works for negative
                // coordinates.
                int wx = (int) Math.floor(worldX(mx));
                int wz = (int) Math.floor(worldZ(my));
                LocalPlayer p = Minecraft.getInstance().player;
                // Falls back to Y 64 when there is no player, as the add button does.
                int wy = p == null ? 64 : p.getBlockY();
                MapStore st = viewed();
                // Shifting by 8 picks the 256-block tile at LOD 0. Arithmetic shift floors, so
                // block -1 lands in tile -1.
                Tile t = st == null ? null : st.get(0, wx >> 8, wz >> 8);
                // Masking with 255 gives the column inside the tile, so block -1 becomes column
                // 255.
                if (t != null && t.present(Tile.index(wx & 255, wz & 255))) {
                    // One above the cached surface height, so the waypoint sits on the ground
                    // rather than in it.
                    wy = t.height[Tile.index(wx & 255, wz & 255)] + 1;
                }
                newWaypointAt(wx, wy, wz);
                return true;
            }
            // A right click on the panel area is left unhandled.
            return false;
        }
        // Only the left button goes further; middle and other buttons do nothing.
        if (button != 0) {
            return false;
        }
        // Left clicks over an open panel are left to its widgets, so they never pan or measure.
        if (panel != Panel.NONE && mx >= panelX() - 4) {
            return false;
        }
        // Markers win: click one to edit it (owned and temporary). Skipped while measuring —
        // the ruler owns the map then.
        if (!measuring && (panel == Panel.NONE || mx < panelX() - 4)) {
            // Only markers in the shown dimension can be hit.
            String dim = dimensions.isEmpty() ? ClientMap.dimensionId() : dimensions.get(dimension);
            Waypoint hit = null;
            boolean temp = false;
            // Hit radius of 7 px, compared squared; the nearest marker inside it wins.
            double best = 7.0 * 7.0;
            // Strict comparison means an own waypoint beats a temporary one at exactly the same
            // distance, because own ones are checked first.
            for (Waypoint w : ClientState.INSTANCE.own()) {
                double d = markerDistSq(w, dim, mx, my);
                if (d < best) {
                    best = d;
                    hit = w;
                    temp = false;
                }
            }
            // Shared waypoints, layer items and deaths cannot be picked by clicking; only own and
            // temporary ones are hit-tested.
            for (Waypoint w : ClientState.INSTANCE.temporary()) {
                double d = markerDistSq(w, dim, mx, my);
                if (d < best) {
                    best = d;
                    hit = w;
                    temp = true;
                }
            }
            // Opening the editor consumes the click, so no drag starts.
            if (hit != null) {
                edit(hit, temp);
                return true;
            }
        }
        // In measure mode every left click on the map goes to the ruler, and panning is
        // unavailable.
        if (measuring) {
            // The first click, or any click after both ends are set, starts a new ruler at the
            // cursor.
            if (Double.isNaN(measureAx) || !Double.isNaN(measureBx)) {
                measureAx = worldX(mx);
                measureAz = worldZ(my);
                measureBx = Double.NaN;
            } else {
                // The second click pins the end, and the distance stops following the cursor.
                measureBx = worldX(mx);
                measureBz = worldZ(my);
            }
            return true;
        }
        // Start a drag-pan; a plain click costs nothing because delta-0 drags do nothing.
        dragging = true;
        // Dragging stays on until the left button is released.
        return true;
    }

    /**
     * Same screen position as mark(), but unrounded. Another dimension returns infinity, so it can
     * never be hit.
     */
    private double markerDistSq(Waypoint w, String dim, double mx, double my) {
        if (!w.dimension().equals(dim)) {
            return Double.POSITIVE_INFINITY;
        }
        // Onscreen marker px (the same spot mark() draws at), squared distance to the cursor.
        double sx = (w.x() + 0.5 - camX) * ppb() + width / 2.0;
        // Measured from the screen centre with camX/camZ, which gives the same result as
        // projecting from left and top.
        double sy = (w.z() + 0.5 - camZ) * ppb() + height / 2.0;
        return (sx - mx) * (sx - mx) + (sy - my) * (sy - my);
    }

    /**
     * Runs once per client tick, whether or not a frame is drawn.
     */
    @Override
    public void tick() {
        super.tick();
        MapStore other = foreign;
        if (other != null) {
            // Only the foreign store is ticked here, centred on the camera's 256-block tile, which
            // matches the shift used by the quick add.
            other.tick((int) Math.floor(camX) >> 8, (int) Math.floor(camZ) >> 8);
        }
        // Apply a search change once per tick and keep the search box focused across the rebuild.
        if (searchChanged) {
            // Cleared before the rebuild, since the new box's responder fires again on setValue.
            searchChanged = false;
            // The rebuild filters the list with the latest search and resets the layout.
            rebuildWidgets();
            EditBox box = searchBox;
            if (box != null) {
                // The rebuild replaced the box, so without this the next key would not reach it.
                setFocused(box);
                box.setFocused(true);
            }
        }
    }

    private void drag(int button, double dx, double dy) {
        // Pans only with the left button and only after click() started a drag on the map.
        if (dragging && button == 0) {
            follow = false;
            if (followButton != null) {
                followButton.setMessage(followLabel());
            }
            // Moves the camera against the mouse so the ground follows the cursor. Example: at ppb
            // 2, a 10 px drag moves 5 blocks.
            camX -= dx / ppb();
            camZ -= dy / ppb();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dblClick) {
        // Widgets get the click first; only a click none of them used reaches the map.
        if (super.mouseClicked(event, dblClick)) {
            return true;
        }
        // Map handling comes after the widgets, so a click on a button never adds a waypoint or
        // starts a drag.
        return click(event.x(), event.y(), event.button());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a left release ends the drag, matching the button that began it.
        if (event.button() == 0) {
            dragging = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While dragging, every drag event goes to the pan, including drags of other buttons,
        // which drag() ignores.
        if (dragging) {
            drag(event.button(), dx, dy);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box is focused, every key goes to it, so typing the map key's letter
        // does not close the map.
        if (searchBox != null && searchBox.isFocused()) {
            return super.keyPressed(event); // the search box owns typing
        }
        // Pressing the map shortcut again closes the map.
        if (MapKeys.WORLD_MAP.matches(event)) {
            // Same close path as any other exit, so removed() runs and releases the textures and
            // stores.
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Zoom anchored under the cursor.
        double wx = worldX(mx);
        // Remembers the world point under the cursor before the zoom changes.
        double wz = worldZ(my);
        // Moves one rung per event, whatever the scroll amount, clamped to the ends of the ladder.
        int next = Math.max(0, Math.min(ZOOMS.length - 1,
                zoom + (scrollY > 0 ? 1 : scrollY < 0 ? -1 : 0)));
        // At either end of the ladder nothing moves and follow stays on.
        if (next != zoom) {
            zoom = next;
            // Keeps that world point under the cursor. Example: 40 px right of centre over X 140,
            // zooming to 2 puts camX at 140 - 40 / 2 = 120.
            camX = wx - (mx - width / 2.0) / ppb();
            camZ = wz - (my - height / 2.0) / ppb();
            // An anchored zoom moves the camera, so follow is dropped to stop it snapping back.
            follow = false;
            if (followButton != null) {
                followButton.setMessage(followLabel());
            }
        }
        // The scroll is always reported as handled, even with no zoom change.
        return true;
    }
}
