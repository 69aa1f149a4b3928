// Stand-in for Minecraft's net.minecraft.util.StringRepresentable (host program; not served by any registry).
package net.minecraft.util;

/** A value with a lower-case name used in saved data and block-state properties. */
public interface StringRepresentable {
}
