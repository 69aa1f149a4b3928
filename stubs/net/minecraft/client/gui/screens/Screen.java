// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (host program; not served by any registry).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/**
 * A full-screen GUI. The host opens it with {@link #init(Minecraft, int, int)}, which clears its widgets and calls
 * {@link #init()}; input goes to the widgets first (the focused one for keys), then to the screen.
 */
public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected @Nullable Minecraft minecraft;
    protected Font font = new Font();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private @Nullable GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Host: opens (or resizes) the screen: sets its size, clears its widgets and builds them again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    /** Clears the widgets and builds them again. */
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        widgets.clear();
        setFocused(null);
    }

    /** Host: the widgets, in the order they were added. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

    /** Moves the focus: the old holder loses it, the new one gains it. */
    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    /** Closes the screen (back to the game). */
    public void onClose() {
        Minecraft mc = minecraft != null ? minecraft : Minecraft.getInstance();
        if (mc != null) {
            mc.setScreen(null);
        }
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** Called when the screen is closed or replaced. */
    public void removed() {
    }

    /** Called once per client tick while open. */
    public void tick() {
    }

    /** Draws the screen: background first, then the visible widgets. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
        for (AbstractWidget w : List.copyOf(widgets)) {
            w.extractRenderState(g, mouseX, mouseY, partialTick);
        }
    }

    /** Darkens the game behind the screen. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x80101010);
    }

    /** A click goes to the first widget that takes it, which gains the focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.mouseClicked(event, doubleClick)) {
                setFocused(w);
                if (event.button() == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            dragging = false;
        }
        GuiEventListener f = focused;
        return f != null && f.mouseReleased(event);
    }

    /** A drag (with the left button) goes to the focused widget the press started on. */
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        GuiEventListener f = focused;
        return f != null && dragging && event.button() == 0 && f.mouseDragged(event, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (AbstractWidget w : List.copyOf(widgets)) {
            if (w.isMouseOver(x, y) && w.mouseScrolled(x, y, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        GuiEventListener f = focused;
        return f != null && f.keyPressed(event);
    }

    /** A typed character goes to the focused widget. */
    public boolean charTyped(CharacterEvent event) {
        GuiEventListener f = focused;
        return f != null && f.charTyped(event);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + title.getString() + "]";
    }
}
