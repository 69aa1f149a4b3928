// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager (host program; not served by any registry).
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/** The textures known by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    /** Registers the texture under the id, closing any texture it replaces. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Forgets and closes the texture of that id. */
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** Host: the texture of that id, or null. */
    public @Nullable AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
