// Stand-in for Mixin's org.spongepowered.asm.mixin.Mixins (the loaders' library; not served by any registry): the
// loaders hand it the mixin configs their mods name. No class is rewritten here: it keeps each client mixin's
// @Inject handlers by target method, and a stand-in target runs them from that method (runInjected).
package org.spongepowered.asm.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mixin configs of the running game. */
public final class Mixins {
    /** "target class#method" -> its handlers, each {mixin instance, handler method}. */
    private static final Map<String, List<Object[]>> INJECTED = new HashMap<>();

    private Mixins() {
    }

    /**
     * Reads the config (a classpath resource) and registers, for each class of its {@code client} list (the game
     * here is a client), every {@link Inject} handler against the methods it names in its {@link Mixin} targets.
     */
    public static void addConfiguration(String config) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(config)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement name : json.getAsJsonArray("client")) {
                Class<?> type = Class.forName(json.get("package").getAsString() + "." + name.getAsString());
                Object mixin = type.getDeclaredConstructor().newInstance();
                for (Method handler : type.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null) continue;
                    handler.setAccessible(true);
                    for (Class<?> target : type.getAnnotation(Mixin.class).value()) {
                        for (String method : inject.method()) {
                            INJECTED.computeIfAbsent(target.getName() + "#" + method, k -> new ArrayList<>())
                                    .add(new Object[] {mixin, handler});
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin config " + config + " failed to apply", e);
        }
    }

    /** Host: what a mixin-applied method does at its end: each handler injected into it runs with its arguments. */
    public static void runInjected(Class<?> target, String method, Object... args) {
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        withInfo[args.length] = new CallbackInfo();
        for (Object[] h : INJECTED.getOrDefault(target.getName() + "#" + method, List.of())) {
            try {
                ((Method) h[1]).invoke(h[0], withInfo);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("handler " + h[1] + " failed", e);
            }
        }
    }
}
