// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeLayeredDraw (host loader; not served by any registry).
package net.minecraftforge.client.gui.overlay;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The HUD's layers in drawing order. */
public final class ForgeLayeredDraw {
    private final Map<Identifier, ForgeLayer> layers = new LinkedHashMap<>();

    /** Adds a layer on top of those already there. */
    public ForgeLayeredDraw add(Identifier id, ForgeLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("layer already added: " + id);
        return this;
    }

    /** Host: the layers in drawing order. */
    public Map<Identifier, ForgeLayer> layers() {
        return Collections.unmodifiableMap(layers);
    }
}
