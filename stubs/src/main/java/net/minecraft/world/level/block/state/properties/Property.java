// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (Minecraft can't be had here).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block-state property with a finite set of values. */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String getName() { return name; }
    public String m_61708_() { return getName(); }

    public Class<T> getValueClass() { return clazz; }

    public abstract Collection<T> getPossibleValues();

    /** The written name of a value. */
    public abstract String getName(T value);
    public String m_6940_(T value) { return getName(value); }

    /** The value of a written name, if there is one. */
    public abstract Optional<T> getValue(String name);
    public Optional<T> m_6215_(String name) { return getValue(name); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + getPossibleValues() + "}";
    }
}
