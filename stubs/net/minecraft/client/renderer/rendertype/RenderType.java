// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType (host program; not served by any registry).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/** A way of drawing world geometry: here its name and texture. */
public final class RenderType {
    private final String name;
    private final @Nullable Identifier texture;

    public RenderType(String name, @Nullable Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture == null ? "" : ", " + texture) + "]";
    }
}
