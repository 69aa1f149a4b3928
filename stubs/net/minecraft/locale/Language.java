// Stand-in for Minecraft's net.minecraft.locale.Language (host program; not served by any registry).
package net.minecraft.locale;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import org.jetbrains.annotations.Nullable;

/**
 * The English translations: a few of the game's own strings that the stand-ins print, then every
 * {@code assets/<namespace>/lang/en_us.json} on the classpath, loaded on first use.
 */
public class Language {
    private static @Nullable Language instance;

    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = Map.copyOf(table);
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = loadDefault();
        return instance;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        String v = table.get(key);
        return v != null ? v : fallback;
    }

    /** Builds the language from the game's strings and the lang files on the classpath. */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(gameStrings());
        ClasspathResourceManager assets = new ClasspathResourceManager("assets");
        Map<Identifier, java.util.List<Resource>> files =
                assets.listResourceStacks("lang", id -> id.getPath().equals("lang/en_us.json"));
        for (java.util.List<Resource> stack : files.values()) {
            for (Resource r : stack) {
                try (Reader reader = r.openAsReader()) {
                    JsonElement e = JsonParser.parseReader(reader);
                    if (!e.isJsonObject()) continue;
                    JsonObject o = e.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> kv : o.entrySet()) {
                        if (kv.getValue().isJsonPrimitive()) table.put(kv.getKey(), kv.getValue().getAsString());
                    }
                } catch (Exception ex) {
                    System.err.println("[Language] skipped unreadable " + r + ": " + ex);
                }
            }
        }
        return new Language(table);
    }

    /** The game's own strings that the stand-in host shows. */
    private static Map<String, String> gameStrings() {
        Map<String, String> m = new HashMap<>();
        m.put("command.unknown.command", "Unknown or incomplete command, see below for error");
        m.put("command.unknown.argument", "Incorrect argument for command");
        m.put("command.context.here", "<--[HERE]");
        m.put("command.failed", "An unexpected error occurred trying to execute that command");
        m.put("permissions.requires.player", "A player is required to run this command here");
        return m;
    }
}
