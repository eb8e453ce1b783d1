// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte value. */
public class ByteTag extends NumericTag {
    private final byte data;

    public ByteTag(byte data) {
        this.data = data;
    }

    /**
     * Makes a new tag on every call, unlike vanilla, which hands back one cached tag per byte
     * value.
     */
    static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return data;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag other && other.data == data;
    }

    @Override
    public int hashCode() {
        return byteHash();
    }

    private int byteHash() {
        return java.util.Objects.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
