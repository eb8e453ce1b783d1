// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ShortTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A short value. */
public class ShortTag extends NumericTag {
    private final short data;

    public ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always a new tag; Minecraft's valueOf returns shared cached tags for values from -128 to
     * 1024.
     */
    static ShortTag valueOf(short data) {
        return new ShortTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShortTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return shortHash();
    }

    private int shortHash() {
        return java.util.Objects.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "s";
    }
}
