// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource (host program; not served by any registry).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One file in a pack (here: one place on the classpath). */
public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> opener;

    public Resource(String sourcePackId, IoSupplier<InputStream> opener) {
        this.sourcePackId = sourcePackId;
        this.opener = opener;
    }

    public InputStream open() throws IOException {
        return opener.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "Resource[" + sourcePackId + "]";
    }
}
