// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent (host loader; not served by any registry).
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Mod-bus event, fired once per registry: mods put their objects into that registry. */
public final class RegisterEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public static EventBus<RegisterEvent> getBus(BusGroup modBusGroup) {
        return EventBus.create(modBusGroup, RegisterEvent.class);
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Registers {@code value.get()} as {@code name} when {@code registry} is the one this event is for. */
    public <T> void register(ResourceKey<? extends Registry<T>> registry, Identifier name, Supplier<T> value) {
        if (!registry.equals(registryKey)) return;
        BuiltInRegistries.registry(registry).register(ResourceKey.create(registry, name), value.get());
    }
}
