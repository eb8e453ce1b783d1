// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition (Minecraft can't be had here).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner and its canonical states (made when first asked for). */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    /** Makes a state of an owner from property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    private final O owner;
    private final Factory<O, S> factory;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();
    private final S any;

    protected StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> props) {
        this.owner = owner;
        this.factory = factory;
        this.properties.putAll(props);
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> p : props.values()) first.put(p, p.getPossibleValues().iterator().next());
        // Only this first-value state is made now; Minecraft's constructor builds every
        // combination up front, and its any() is the first of them.
        this.any = stateFor(first);
    }

    /** The canonical state with exactly these values. */
    synchronized S stateFor(Map<Property<?>, Comparable<?>> values) {
        S s = states.get(values);
        if (s == null) {
            // Minecraft fixes a definition's properties when it is built, and its setValue throws
            // for a property the state lacks.
            for (Property<?> p : values.keySet()) properties.putIfAbsent(p.getName(), p);
            s = factory.create(owner, values);
            s.definition = this;
            states.put(new LinkedHashMap<>(values), s);
        }
        return s;
    }

    public S any() { return any; }
    public S m_61090_() { return any(); }

    public O getOwner() { return owner; }

    public Collection<Property<?>> getProperties() { return Collections.unmodifiableCollection(properties.values()); }

    public Property<?> getProperty(String name) { return properties.get(name); }
    public Property<?> m_61081_(String name) { return getProperty(name); }

    /** Every combination of the listed property values. */
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : new ArrayList<>(properties.values())) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> m : combos)
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> n = new LinkedHashMap<>(m);
                    n.put(p, v);
                    next.add(n);
                }
            combos = next;
        }
        List<S> out = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> m : combos) out.add(stateFor(m));
        return Collections.unmodifiableList(out);
    }

    /** Collects the properties of an owner. */
    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are refused here; Minecraft's builder also rejects
                // malformed property or value names and properties with fewer than two values.
                if (properties.containsKey(p.getName()))
                    throw new IllegalArgumentException(owner + " has duplicate property: " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }
        public Builder<O, S> m_61104_(Property<?>... props) { return add(props); }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, factory, properties);
        }
    }
}
