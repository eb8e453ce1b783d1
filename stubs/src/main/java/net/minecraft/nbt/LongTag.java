// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A long value. */
public class LongTag extends NumericTag {
    private final long data;

    public LongTag(long data) {
        this.data = data;
    }

    /**
     * Always a new tag; Minecraft's valueOf returns shared cached tags for values from -128 to
     * 1024.
     */
    static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return longHash();
    }

    private int longHash() {
        return java.util.Objects.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
