// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One value of the NBT format. */
public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    /** The type id (one of the TAG_ constants). */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();

    /** The value as text (strings bare, everything else in SNBT form). */
    String m_7916_();

    /** Writes the payload (without type id or name) in the binary NBT format. */
    void write(DataOutput out) throws IOException;
}
