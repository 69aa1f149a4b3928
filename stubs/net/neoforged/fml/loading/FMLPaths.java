// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths (host loader; not served by any registry).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders; null until the launcher sets the game folder. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host: the launcher sets the game folder once. */
    public static void setup(Path gameDirectory) {
        gameDir = gameDirectory.toAbsolutePath().normalize();
    }

    public Path get() {
        if (gameDir == null) return null;
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
