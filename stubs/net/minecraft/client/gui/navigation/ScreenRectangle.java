// Stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle (host program; not served by any registry).
package net.minecraft.client.gui.navigation;

/** A rectangle on the screen, in GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {
}
