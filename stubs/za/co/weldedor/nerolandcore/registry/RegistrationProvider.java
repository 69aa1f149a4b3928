// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.registry.RegistrationProvider, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.registry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.neoforged.bus.api.IEventBus;

/**
 * Registers a mod's objects of one registry on whichever loader runs.
 *
 * <p>On Fabric (and with no loader at all) {@link #register} creates the value at once and puts it
 * into the game's registry. Under Forge or NeoForge the values wait: {@link #attach} hooks the
 * loader's registration event on the mod bus, and each time it fires for a registry, that
 * registry's entries are registered in the order they were declared. A factory may call another
 * entry's {@link RegistryEntry#get()} (an item naming its block): an entry not created yet is
 * created then, so the order in which the loader fires its registries does not matter.
 */
public final class RegistrationProvider<T> {

    /** Every provider, in creation order (the deferred loaders walk them). */
    private static final List<RegistrationProvider<?>> PROVIDERS = new ArrayList<>();
    /** Registries whose loader registration event has already fired: later entries go in at once. */
    private static final Set<ResourceKey<?>> FIRED = new HashSet<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final List<RegistryEntry<? extends T>> entries = new ArrayList<>();

    private RegistrationProvider(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
    }

    /** A provider for {@code modId}'s objects in the registry named by {@code registryKey}. */
    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        RegistrationProvider<T> provider = new RegistrationProvider<>(
                Objects.requireNonNull(registryKey, "registryKey"), Objects.requireNonNull(modId, "modId"));
        synchronized (PROVIDERS) {
            PROVIDERS.add(provider);
        }
        return provider;
    }

    /**
     * Declares {@code modId:name}, built by {@code factory} from its registry key. Registered at once
     * on Fabric; under Forge or NeoForge when that loader's registration event fires.
     */
    public <I extends T> RegistryEntry<I> register(String name, Function<ResourceKey<T>, ? extends I> factory) {
        ResourceKey<T> key = ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(modId, name));
        RegistryEntry<I> entry = new RegistryEntry<>(key, () -> factory.apply(key));
        boolean now;
        synchronized (PROVIDERS) {
            entries.add(entry);
            now = !deferredLoader() || FIRED.contains(registryKey);
        }
        if (now) {
            registerNow(entry);
        }
        return entry;
    }

    /** Forge: registers every provider's entries when Forge's {@code RegisterEvent} fires for their registry. */
    public static void attach(BusGroup modBusGroup) {
        net.minecraftforge.registries.RegisterEvent.getBus(modBusGroup)
                .addListener(event -> fired(event.getRegistryKey(), new Sink() {
                    @Override
                    public <V> void register(ResourceKey<? extends Registry<V>> registry, Identifier id, Supplier<V> value) {
                        event.register(registry, id, value);
                    }
                }));
    }

    /** NeoForge: registers every provider's entries when NeoForge's {@code RegisterEvent} fires for their registry. */
    public static void attach(IEventBus modEventBus) {
        modEventBus.addListener(net.neoforged.neoforge.registries.RegisterEvent.class, event ->
                fired(event.getRegistryKey(), new Sink() {
                    @Override
                    public <V> void register(ResourceKey<? extends Registry<V>> registry, Identifier id, Supplier<V> value) {
                        event.register(registry, id, value);
                    }
                }));
    }

    /** How a loader's registration event takes one value. */
    private interface Sink {
        <V> void register(ResourceKey<? extends Registry<V>> registry, Identifier id, Supplier<V> value);
    }

    /** A loader's registration event fired for {@code registry}: register its entries, in order. */
    private static void fired(ResourceKey<?> registry, Sink sink) {
        List<RegistrationProvider<?>> providers;
        synchronized (PROVIDERS) {
            FIRED.add(registry);
            providers = new ArrayList<>(PROVIDERS);
        }
        for (RegistrationProvider<?> provider : providers) {
            if (provider.registryKey.equals(registry)) {
                provider.registerAll(sink);
            }
        }
    }

    private void registerAll(Sink sink) {
        List<RegistryEntry<? extends T>> pending;
        synchronized (PROVIDERS) {
            pending = new ArrayList<>(entries);
        }
        for (RegistryEntry<? extends T> entry : pending) {
            if (!entry.registered) {
                T value = entry.get();
                sink.register(registryKey, entry.key.identifier(), () -> value);
                entry.registered = true;
            }
        }
    }

    /** Fabric (or no loader): into the game's registry right away. */
    private void registerNow(RegistryEntry<? extends T> entry) {
        Registry<T> registry = BuiltInRegistries.registry(registryKey);
        if (registry == null) {
            throw new IllegalStateException("No registry " + registryKey.identifier() + " for " + entry.key.identifier());
        }
        @SuppressWarnings("unchecked")
        ResourceKey<T> key = (ResourceKey<T>) entry.key;
        registry.register(key, entry.get());
        entry.registered = true;
    }

    /** True while Forge or NeoForge runs: those register through their event, after {@link #attach}. */
    private static boolean deferredLoader() {
        try {
            if (net.minecraftforge.fml.loading.FMLEnvironment.dist != null) {
                return true;
            }
        } catch (LinkageError ignored) {
            // Forge absent
        }
        try {
            return net.neoforged.fml.loading.FMLEnvironment.getDist() != null;
        } catch (LinkageError ignored) {
            return false;   // NeoForge absent
        }
    }

    /** One declared object; {@link #get()} gives the value (created on first use). */
    public static final class RegistryEntry<T> implements Supplier<T> {
        private final ResourceKey<?> key;
        private final Supplier<? extends T> factory;
        private volatile T value;
        private volatile boolean registered;
        private boolean creating;

        private RegistryEntry(ResourceKey<?> key, Supplier<? extends T> factory) {
            this.key = key;
            this.factory = factory;
        }

        /** The value, built by its factory the first time. */
        @Override
        public T get() {
            T v = value;
            if (v != null) {
                return v;
            }
            synchronized (this) {
                if (value == null) {
                    if (creating) {
                        throw new IllegalStateException("Registry entry " + key.identifier() + " needs itself to be built");
                    }
                    creating = true;
                    try {
                        value = Objects.requireNonNull(factory.get(), () -> "factory of " + key.identifier() + " gave null");
                    } finally {
                        creating = false;
                    }
                }
                return value;
            }
        }
    }
}
