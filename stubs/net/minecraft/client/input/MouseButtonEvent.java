// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent (host program; not served by any registry).
package net.minecraft.client.input;

/** A mouse button at a GUI position; buttons are numbered as the game does: 0 left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button) {
}
