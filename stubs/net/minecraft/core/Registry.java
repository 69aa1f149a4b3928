// Stand-in for Minecraft's net.minecraft.core.Registry (host program; not served by any registry).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

/**
 * A registry: ids to values, in registration order. A registry with a default id hands out the
 * default value for an unknown id (as the block and item registries do).
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds a value under its key; an id can be taken only once. Returns the value. */
    public synchronized <V extends T> V register(ResourceKey<T> id, V value) {
        if (!id.registry().equals(key.identifier())) {
            throw new IllegalArgumentException(id + " does not belong to registry " + key.identifier());
        }
        if (byId.containsKey(id.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + id.identifier() + " in " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id.identifier());
        }
        Holder.Reference<T> ref = Holder.Reference.createStandAlone(id, value);
        byId.put(id.identifier(), ref);
        byValue.put(value, ref);
        values.add(value);
        return value;
    }

    /** The value under an id; null (or the default value) when there is none. */
    public @Nullable T getValue(@Nullable Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    /** The id of a value; null (or the default id) when it is not registered. */
    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    /** The holder of a registered value (with its tags), or a bare holder. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    /** Host: puts registered values into a tag. */
    @SafeVarargs
    public final void addToTag(TagKey<T> tag, T... members) {
        for (T member : members) {
            Holder.Reference<T> ref = byValue.get(member);
            if (ref == null) throw new IllegalArgumentException("Not registered in " + key.identifier() + ": " + member);
            ref.bindTags(List.of(tag));
        }
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
