// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: the loader's start-up (finds the mod, builds it,
// fires the mod-bus and client registration events). Host-only; not served by any registry.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import example.MixinApplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Starts NeoForge for the one mod whose {@code META-INF/neoforge.mods.toml} is on the classpath. */
public final class FMLLoader {
    /** The registries {@link RegisterEvent} fires for, in order. */
    public static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.SOUND_EVENT,
            Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
            Registries.MENU, Registries.CREATIVE_MODE_TAB);

    private FMLLoader() {
    }

    /**
     * Host: starts NeoForge on the client ({@link Minecraft} made already): hands the toml's {@code [[mixins]]} configs
     * to {@link MixinApplier}, builds the {@code @Mod} class with its mod bus and container, then fires on the mod bus
     * the registration events, payload handlers, key mappings, client reload listeners (added to the client's
     * resources), GUI layers (added to the GUI), menu screens and block-entity renderers.
     */
    public static void startClient(Path gameDir) {
        URL toml = Collections.list(resources("META-INF/neoforge.mods.toml")).stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath"));
        String text = read(toml);
        Matcher mixins = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(text);
        while (mixins.find()) MixinApplier.addConfiguration(mixins.group(1));
        // Only the first modId in the toml is read, so a single mod is started, whereas NeoForge
        // starts every [[mods]] entry of the file.
        String modId = find(text, "modId\\s*=\\s*\"([^\"]+)\"", null);
        FMLEnvironment.setup(Dist.CLIENT, false);
        FMLPaths.setup(gameDir);
        ModList.get().add(modId, find(text, "(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"", "0"));
        IEventBus modBus = BusBuilder.builder().build();
        construct(modClass(toml, modId), modBus, new ModContainer(modId, modBus));
        // RegisterEvent is posted only for the seven registries in REGISTRIES, in that order,
        // whereas NeoForge posts it once for every registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRIES) modBus.post(new RegisterEvent(key));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        Minecraft client = Minecraft.getInstance();
        modBus.post(new AddClientReloadListenersEvent()).listeners().values()
                .forEach(((ReloadableResourceManager) client.getResourceManager())::registerReloadListener);
        modBus.post(new RegisterGuiLayersEvent()).layers().forEach((id, layer) -> client.gui.addLayer(id, layer::render));
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    /**
     * The class marked {@code @Mod(modId)}: looked for among the class files in the folder that holds the toml,
     * then in every other class folder on the classpath.
     */
    private static Class<?> modClass(URL toml, String modId) {
        String marker = "L" + Mod.class.getName().replace('.', '/') + ";";
        Set<Path> roots = new LinkedHashSet<>();
        try {
            roots.add(Path.of(toml.toURI()).getParent().getParent());
            for (URL url : Collections.list(resources(""))) {
                if ("file".equals(url.getProtocol())) roots.add(Path.of(url.toURI()));
            }
            for (Path root : roots) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(marker)) continue;
                        String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                        Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()));
                        Mod mod = type.getAnnotation(Mod.class);
                        if (mod != null && mod.value().equals(modId)) return type;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot look for the @Mod class of " + modId, e);
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
    }

    private static void construct(Class<?> type, IEventBus modBus, ModContainer container) {
        try {
            for (var c : type.getConstructors()) {
                Object[] args = new Object[c.getParameterCount()];
                boolean fits = true;
                for (int i = 0; i < args.length; i++) {
                    Class<?> p = c.getParameterTypes()[i];
                    // Only IEventBus and ModContainer parameters are filled, so a constructor that
                    // also asks for Dist gets null and is skipped, whereas NeoForge also passes
                    // the Dist; a constructor with no parameters still fits.
                    args[i] = p == IEventBus.class ? modBus : p == ModContainer.class ? container : null;
                    fits &= args[i] != null;
                }
                if (fits) {
                    c.newInstance(args);
                    return;
                }
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + type.getName(), e);
        }
        throw new IllegalStateException("no constructor of " + type.getName() + " takes the mod bus and container");
    }

    private static java.util.Enumeration<URL> resources(String name) {
        try {
            return FMLLoader.class.getClassLoader().getResources(name);
        } catch (IOException e) {
            throw new IllegalStateException("cannot list " + name, e);
        }
    }

    private static String read(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
    }

    private static String find(String text, String regex, String fallback) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (m.find()) return m.group(1);
        if (fallback == null) throw new IllegalStateException("no match for " + regex + " in the mod's toml");
        return fallback;
    }
}
