// Stand-in for Minecraft's net.minecraft.client.MouseHandler (host program; not served by any registry).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The mouse, in GUI pixels. The host moves it and uses its buttons and wheel; the open screen hears a press, a
 * move with a button held (a drag, with its deltas), a release and a scroll, as the game tells them.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int held = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** Host: moves the cursor; while a button is held the open screen hears a drag. */
    public void moveTo(double x, double y) {
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        Screen s = minecraft.gui.screen();
        if (held >= 0 && s != null) {
            s.mouseDragged(new MouseButtonEvent(x, y, held), dx, dy);
        }
    }

    /** Host: presses a button (0 left, 1 right, 2 middle) at the cursor. */
    public void press(int button) {
        held = button;
        Screen s = minecraft.gui.screen();
        if (s != null) {
            s.mouseClicked(new MouseButtonEvent(xpos, ypos, button), false);
        }
    }

    /** Host: releases the held button. */
    public void release() {
        Screen s = minecraft.gui.screen();
        if (held >= 0 && s != null) {
            s.mouseReleased(new MouseButtonEvent(xpos, ypos, held));
        }
        held = -1;
    }

    /** Host: turns the wheel at the cursor (positive: away from the player). */
    public void scroll(double amount) {
        Screen s = minecraft.gui.screen();
        if (s != null) {
            s.mouseScrolled(xpos, ypos, 0, amount);
        }
    }
}
