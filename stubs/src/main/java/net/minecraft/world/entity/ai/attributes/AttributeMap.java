// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeMap (Minecraft can't be had here).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's attribute instances, made from its type's supplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        if (supplier != null) {
            for (Attribute attribute : supplier.values().keySet()) {
                instances.put(attribute, supplier.m_22250_(attribute));
            }
        }
    }

    /** The instance of an attribute, or null when the entity does not have it. */
    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.get(attribute);
    }

    public AttributeInstance getInstance(Attribute attribute) {
        return m_22146_(attribute);
    }

    public boolean m_22171_(Attribute attribute) {
        return instances.containsKey(attribute);
    }

    public boolean hasAttribute(Attribute attribute) {
        return m_22171_(attribute);
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.m_22135_();
    }

    public double getValue(Attribute attribute) {
        return m_22181_(attribute);
    }

    /** Adds an instance of an attribute the entity did not have yet (Forge-style extension). */
    public AttributeInstance add(Attribute attribute) {
        return instances.computeIfAbsent(attribute, AttributeInstance::new);
    }
}
