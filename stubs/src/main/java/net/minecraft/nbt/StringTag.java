// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A text value. */
public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag m_129297_(String data) {
        if (data == null) throw new NullPointerException("Null string not allowed");
        return new StringTag(data);
    }

    @Override
    public byte m_7060_() {
        return TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return data;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && other.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    /** Quoted with escapes, as SNBT writes it. */
    static String quote(String s) {
        // Always uses double quotes and escapes " and \; Minecraft uses the quote opposite to the
        // first quote character it finds, so a"b becomes 'a"b' there.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    @Override
    public String toString() {
        return quote(data);
    }
}
