// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft can't be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One entity's value of an attribute: a base value and modifiers. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final java.util.Set<UUID> permanent = new java.util.HashSet<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    public double m_22115_() {
        return getBaseValue();
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void m_22100_(double value) {
        // Unlike Minecraft, which caches the value and marks the instance dirty so the map can
        // sync it, this stub keeps no cache and notifies nothing, so each read recomputes.
        this.baseValue = value;
    }

    /** Base value with all modifiers applied, kept in the attribute's range. */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) {
                base += m.m_22218_();
            }
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
                value += base * m.m_22218_();
            }
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                value *= 1.0 + m.m_22218_();
            }
        }
        return attribute.m_6740_(value);
    }

    public double getValue() {
        return m_22135_();
    }

    public Set<AttributeModifier> m_22122_() {
        return Set.copyOf(modifiers.values());
    }

    public Set<AttributeModifier> getModifiers() {
        return m_22122_();
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    public AttributeModifier getModifier(UUID id) {
        return m_22111_(id);
    }

    /** Adds a modifier; one with the same id must not be present. */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.m_22209_())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.m_22209_(), modifier);
    }

    public void m_22120_(UUID id) {
        modifiers.remove(id);
        permanent.remove(id);
    }

}
