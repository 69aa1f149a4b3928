// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes (host program; not served by any registry).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Factories for the render types the mod uses. */
public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }
}
