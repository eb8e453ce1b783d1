// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateHolder (Minecraft can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * One combination of property values of an owner (a block). States are canonical: the owner's
 * {@link StateDefinition} hands out one instance per combination, so states compare with ==.
 */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    @SuppressWarnings("rawtypes")
    StateDefinition definition;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public Map<Property<?>, Comparable<?>> m_61148_() { return getValues(); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> p) { return values.containsKey(p); }
    public <T extends Comparable<T>> boolean m_61138_(Property<T> p) { return hasProperty(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }
    public <T extends Comparable<T>> T m_61143_(Property<T> p) { return getValue(p); }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v == null ? Optional.empty() : Optional.of(p.getValueClass().cast(v));
    }

    /**
     * The state with {@code p} set to {@code v}. A property the owner's definition lacks is added to
     * it (plain stand-in: vanilla blocks here don't list every property they have).
     */
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V v) {
        if (v == null) throw new IllegalArgumentException("Cannot set property " + p + " to null on " + owner);
        if (!p.getPossibleValues().contains(v))
            throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner + ", it is not an allowed value");
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, v);
        @SuppressWarnings("unchecked")
        S out = (S) definition.stateFor(next);
        return out;
    }
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> p, V v) { return setValue(p, v); }

    /** Sets the value only when the property is there; otherwise this state. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> p, V v) {
        return hasProperty(p) ? setValue(p, v) : (S) this;
    }

    /** The state with the next value of {@code p} (wrapping around). */
    public <T extends Comparable<T>> S cycle(Property<T> p) {
        T now = getValue(p);
        Iterator<T> it = p.getPossibleValues().iterator();
        T first = null;
        while (it.hasNext()) {
            T t = it.next();
            if (first == null) first = t;
            if (t.equals(now)) return setValue(p, it.hasNext() ? it.next() : first);
        }
        return setValue(p, first);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                Property prop = e.getKey();
                b.append(prop.getName()).append('=').append(prop.getName((Comparable) e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }
}
