// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window (host program; not served by any registry).
package com.mojang.blaze3d.platform;

/** The game window; here only its GUI-scaled size (1280x720 at GUI scale 3 by default). */
public class Window {
    /**
     * The scaled size is fixed at construction here, unlike Minecraft's window, which recomputes
     * it when the size or GUI scale changes.
     */
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
