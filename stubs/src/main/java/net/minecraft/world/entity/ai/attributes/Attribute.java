// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute (Minecraft can't be had here).
package net.minecraft.world.entity.ai.attributes;

/** A named number a living entity has, with a default and a range. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;
    private boolean syncable;

    public Attribute(String descriptionId, double defaultValue) {
        this(descriptionId, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() {
        return getDefaultValue();
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /** Keeps a value within the range. */
    public double m_6740_(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Attribute m_22084_(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
