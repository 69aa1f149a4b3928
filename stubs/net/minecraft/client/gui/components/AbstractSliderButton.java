// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton (host program; not served by any registry).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1; clicking or dragging moves it, and each change is applied. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Host: moves the slider (clamped to 0..1); a change is applied and relabelled. */
    public void setValue(double v) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, v));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (x + 4)) / (double) (width - 8));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!isActive()) {
            return false;
        }
        setValueFromMouse(event.x());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        // Arrows move the slider at once. Minecraft first needs Enter or Space to unlock it.
        if (event.key() == 263 || event.key() == 262) { // left, right
            setValue(value + (event.key() == 263 ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        int hx = x + (int) (value * (width - 8));
        g.fill(hx, y, hx + 8, y + height, 0xFFC0C0C0);
    }
}
