// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (host program; not served by any registry).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {

    /**
     * Identity equality only; Minecraft compares name and value class.
     */
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every value, the first being the one {@code StateDefinition.any()} uses. */
    public abstract List<T> getPossibleValues();

    /** The value as written in a state string. */
    public abstract String getName(T value);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}
