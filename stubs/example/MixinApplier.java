// Host stand-in: does the loaders' part of applying mixins (Mixin itself is the served sponge-mixin jar). The
// loaders hand it the mixin configs their mods name. No class is rewritten here: it keeps each client mixin's
// @Inject handlers by target method, and a stand-in target runs them from that method (runInjected).
package example;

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
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mixin configs of the running game. */
public final class MixinApplier {
    private static final String MIXIN = Type.getDescriptor(Mixin.class);
    private static final String INJECT = Type.getDescriptor(Inject.class);

    /** "target class#method" -> its handlers, each {mixin instance, handler method}. */
    private static final Map<String, List<Object[]>> INJECTED = new HashMap<>();

    private MixinApplier() {
    }

    /**
     * Reads the config (a classpath resource) and registers, for each class of its {@code client} list (the game
     * here is a client), every {@link Inject} handler against the methods it names in its {@link Mixin} targets.
     * Both annotations stay in the class file only, so they are read from it, as Mixin does.
     */
    public static void addConfiguration(String config) {
        ClassLoader loader = MixinApplier.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(config)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement name : json.getAsJsonArray("client")) {
                Class<?> type = Class.forName(json.get("package").getAsString() + "." + name.getAsString());
                Object mixin = type.getDeclaredConstructor().newInstance();
                List<String> targets = new ArrayList<>();
                Map<String, List<String>> injects = new HashMap<>();
                try (InputStream bytes = loader.getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
                    new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            return MIXIN.equals(descriptor) ? values("value", targets) : null;
                        }

                        @Override
                        public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
                                String[] exceptions) {
                            return new MethodVisitor(Opcodes.ASM9) {
                                @Override
                                public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                                    if (!INJECT.equals(annotation)) return null;
                                    return values("method", injects.computeIfAbsent(method + descriptor,
                                            k -> new ArrayList<>()));
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE);
                }
                for (Method handler : type.getDeclaredMethods()) {
                    List<String> methods = injects.get(handler.getName() + Type.getMethodDescriptor(handler));
                    if (methods == null) continue;
                    handler.setAccessible(true);
                    for (String target : targets) {
                        for (String method : methods) {
                            INJECTED.computeIfAbsent(target + "#" + method, k -> new ArrayList<>())
                                    .add(new Object[] {mixin, handler});
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin config " + config + " failed to apply", e);
        }
    }

    /** Collects the entries of the annotation's array {@code key} into {@code into}: class names or strings. */
    private static AnnotationVisitor values(String key, List<String> into) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitArray(String name) {
                if (!key.equals(name)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String unused, Object value) {
                        into.add(value instanceof Type t ? t.getClassName() : (String) value);
                    }
                };
            }
        };
    }

    /** Host: what a mixin-applied method does at its end: each handler injected into it runs with its arguments. */
    public static void runInjected(Class<?> target, String method, Object... args) {
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        withInfo[args.length] = new CallbackInfo(method, false);
        for (Object[] h : INJECTED.getOrDefault(target.getName() + "#" + method, List.of())) {
            try {
                ((Method) h[1]).invoke(h[0], withInfo);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("handler " + h[1] + " failed", e);
            }
        }
    }
}
