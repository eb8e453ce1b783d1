// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeSupplier (Minecraft can't be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes of an entity type with their base values. */
public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) {
        this.values = Map.copyOf(values);
    }

    public boolean m_22258_(Attribute attribute) {
        return hasAttribute(attribute);
    }

    public boolean hasAttribute(Attribute attribute) {
        return values.containsKey(attribute);
    }

    /** The base value of an attribute this supplier has. */
    public double m_22253_(Attribute attribute) {
        Double v = values.get(attribute);
        if (v == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return v;
    }

    public double getBaseValue(Attribute attribute) {
        return m_22253_(attribute);
    }

    /** A new instance of the attribute with this supplier's base value, or null. */
    public AttributeInstance m_22250_(Attribute attribute) {
        // The game's createInstance also takes a consumer, which the new instance calls when it
        // changes; this stub takes only the attribute.
        Double v = values.get(attribute);
        if (v == null) {
            return null;
        }
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(v);
        return instance;
    }

    Map<Attribute, Double> values() {
        return values;
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public static Builder builder() {
        return m_22244_();
    }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier from) {
            values.putAll(from.values);
        }

        public Builder m_22266_(Attribute attribute) {
            values.put(attribute, attribute.m_22082_());
            return this;
        }

        public Builder add(Attribute attribute) {
            return m_22266_(attribute);
        }

        public Builder m_22268_(Attribute attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public Builder add(Attribute attribute, double value) {
            return m_22268_(attribute, value);
        }

        /** Forge: combines another builder's attributes into this one. */
        public boolean hasAttribute(Attribute attribute) {
            return values.containsKey(attribute);
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(values);
        }

        public AttributeSupplier build() {
            return m_22265_();
        }
    }
}
