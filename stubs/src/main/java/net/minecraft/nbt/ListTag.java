// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have one type. Typed getters give a default on a type mismatch. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) TAG_END);
    }

    private ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    /** The element type id (0 while empty and untyped). */
    public int m_7264_() {
        return type;
    }

    private void accept(Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag in a list");
        if (type == TAG_END || list.isEmpty()) {
            type = tag.m_7060_();
        } else if (tag.m_7060_() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_()
                    + " to list of " + type);
        }
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        // Resetting the type lets a list's only element be replaced by a tag of another type;
        // Minecraft's set throws UnsupportedOperationException on any type mismatch.
        if (list.size() == 1) type = TAG_END;
        accept(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        accept(tag);
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    public ListTag m_128744_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof ListTag l) return l;
        return new ListTag();
    }

    private Number number(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n) return n.m_8103_();
        return null;
    }

    /**
     * Any numeric element is converted here, so a short element gives its value; Minecraft's
     * getInt reads only int elements and gives 0 for the rest.
     */
    public int m_128763_(int i) {
        Number n = number(i);
        return n == null ? 0 : n.intValue();
    }

    /**
     * Any numeric element is converted here as well; Minecraft reads only double elements and
     * gives 0.0 otherwise.
     */
    public double m_128772_(int i) {
        Number n = number(i);
        return n == null ? 0.0 : n.doubleValue();
    }

    public int[] m_128767_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag a) return a.m_128648_();
        return new int[0];
    }

    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    public CompoundTag getCompound(int i) {
        return m_128728_(i);
    }

    public String getString(int i) {
        return m_128778_(i);
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ListTag other && other.list.equals(list));
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) b.append(',');
            b.append(list.get(i));
        }
        return b.append(']').toString();
    }
}
