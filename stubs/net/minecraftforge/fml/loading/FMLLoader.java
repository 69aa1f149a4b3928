// Stand-in for Forge's net.minecraftforge.fml.loading.FMLLoader: the loader's start-up (finds the mod, builds it,
// fires the mod-bus and client registration events). Host-only; not served by any registry.
package net.minecraftforge.fml.loading;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

/** Starts Forge for the one mod whose {@code META-INF/mods.toml} is on the classpath. */
public final class FMLLoader {
    /** The registries {@link RegisterEvent} fires for, in order. */
    public static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(Registries.SOUND_EVENT,
            Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
            Registries.MENU, Registries.CREATIVE_MODE_TAB);

    private FMLLoader() {
    }

    /**
     * Host: starts Forge on the client ({@link Minecraft} made already): hands the toml's {@code [[mixins]]} configs to
     * {@link MixinApplier}, builds the {@code @Mod} class with its loading context, then fires the registration events,
     * key mappings, HUD overlay layers (added to the GUI), client setup (then its enqueued work) and block-entity
     * renderers.
     */
    public static void startClient(Path gameDir) {
        // Only one mod is loaded here, from the first mods.toml found, whereas Forge loads every
        // mod file it discovers.
        URL toml = Collections.list(resources("META-INF/mods.toml")).stream().findFirst()
                .orElseThrow(() -> new IllegalStateException("no META-INF/mods.toml on the classpath"));
        String text = read(toml);
        // Mixin configs and other fields are pulled from the toml with regular expressions rather
        // than a TOML parser as in Forge, so only the quoted forms these patterns match are seen.
        Matcher mixins = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(text);
        while (mixins.find()) MixinApplier.addConfiguration(mixins.group(1));
        String modId = find(text, "modId\\s*=\\s*\"([^\"]+)\"", null);
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.setup(gameDir);
        ModList.get().add(modId, find(text, "(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"", "0"));
        BusGroup modBus = BusGroup.create(modId);
        construct(modClass(toml, modId), new FMLJavaModLoadingContext(modId, modBus));
        // RegisterEvent fires only for these seven registries, in this list's order, where Forge
        // fires it for every registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRIES) RegisterEvent.getBus(modBus).post(new RegisterEvent(key));
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent());
        ForgeLayeredDraw layers = new ForgeLayeredDraw();
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(layers));
        layers.layers().forEach((id, layer) -> Minecraft.getInstance().gui.addLayer(id, layer::render));
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        FMLClientSetupEvent.getBus(modBus).post(setup);
        setup.runEnqueuedWork();
        EntityRenderersEvent.RegisterRenderers.BUS.post(new EntityRenderersEvent.RegisterRenderers());
    }

    /**
     * The class marked {@code @Mod(modId)}: looked for among the class files in the folder that holds the toml,
     * then in every other class folder on the classpath.
     */
    private static Class<?> modClass(URL toml, String modId) {
        // The @Mod class is found by searching raw class bytes for the annotation's descriptor and
        // loading each hit, rather than from Forge's scan data of the mod file.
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

    private static void construct(Class<?> type, FMLJavaModLoadingContext context) {
        try {
            type.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("mod " + context.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + type.getName(), e);
        }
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
