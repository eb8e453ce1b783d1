// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A int value. */
public class IntTag extends NumericTag {
    private final int data;

    public IntTag(int data) {
        this.data = data;
    }

    /**
     * Always a new tag; Minecraft's valueOf returns shared cached tags for values from -128 to
     * 1024.
     */
    public static IntTag m_128679_(int data) {
        return new IntTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return intHash();
    }

    private int intHash() {
        return java.util.Objects.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "";
    }
}
