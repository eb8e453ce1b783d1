// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A double value. */
public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) {
        this.data = data;
    }

    /**
     * Always a new tag; Minecraft's valueOf returns one shared tag for zero.
     */
    public static DoubleTag m_128500_(double data) {
        return new DoubleTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DoubleTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return doubleHash();
    }

    private int doubleHash() {
        return java.util.Objects.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "d";
    }
}
