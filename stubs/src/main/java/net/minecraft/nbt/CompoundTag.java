// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag (Minecraft can't be had here).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Named tags. Getters give 0, "", or an empty value when the key is missing or holds another
 * type; getCompound/getList give the stored tag itself (so changes to it are kept) when present.
 */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Entries keep insertion order here, while vanilla backs the compound with a HashMap, so
        // the order of keys in iteration and in written bytes need not match vanilla's.
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    // ---- keys -----------------------------------------------------------------------------------

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public int m_128440_() {
        return tags.size();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key) {
        return m_128441_(key);
    }

    /** The type id stored under the key, 0 when absent. */
    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.m_7060_();
    }

    /** Whether the key holds this type (TAG_ANY_NUMERIC matches every number type). */
    public boolean m_128425_(String key, int type) {
        int id = m_128435_(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public Tag get(String key) {
        return m_128423_(key);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public void remove(String key) {
        m_128473_(key);
    }

    // ---- put --------------------------------------------------------------------------------------

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag put(String key, Tag value) {
        return m_128365_(key, value);
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    public void m_128376_(String key, short value) {
        tags.put(key, new ShortTag(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.m_128679_(value));
    }

    public void putInt(String key, int value) {
        m_128405_(key, value);
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void putLong(String key, long value) {
        m_128356_(key, value);
    }

    public void m_128350_(String key, float value) {
        tags.put(key, FloatTag.m_128566_(value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.m_128500_(value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void putString(String key, String value) {
        m_128359_(key, value);
    }

    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    public void putBoolean(String key, boolean value) {
        m_128379_(key, value);
    }

    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        m_128388_(key, value);
    }

    public void m_128362_(String key, UUID value) {
        tags.put(key, NbtUtils.m_129226_(value));
    }

    public void putUUID(String key, UUID value) {
        m_128362_(key, value);
    }

    // ---- get --------------------------------------------------------------------------------------

    private Number number(String key) {
        // Numbers are narrowed with Number's own conversions, which cut fractions toward zero: a
        // stored double -1.5 read by the int getter gives -1 here, where vanilla floors it to -2.
        Tag t = tags.get(key);
        return t instanceof NumericTag n ? n.m_8103_() : null;
    }

    public byte m_128445_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    public short m_128448_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.shortValue();
    }

    public int m_128451_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    public int getInt(String key) {
        return m_128451_(key);
    }

    public long m_128454_(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    public long getLong(String key) {
        return m_128454_(key);
    }

    public float m_128457_(String key) {
        Number n = number(key);
        return n == null ? 0.0F : n.floatValue();
    }

    public double m_128459_(String key) {
        Number n = number(key);
        return n == null ? 0.0 : n.doubleValue();
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public boolean getBoolean(String key) {
        return m_128471_(key);
    }

    public String m_128461_(String key) {
        Tag t = tags.get(key);
        return t instanceof StringTag ? t.m_7916_() : "";
    }

    public String getString(String key) {
        return m_128461_(key);
    }

    public byte[] m_128463_(String key) {
        Tag t = tags.get(key);
        return t instanceof ByteArrayTag a ? a.m_128227_() : new byte[0];
    }

    public int[] m_128465_(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a ? a.m_128648_() : new int[0];
    }

    public long[] m_128467_(String key) {
        Tag t = tags.get(key);
        return t instanceof LongArrayTag a ? a.m_128851_() : new long[0];
    }

    public long[] getLongArray(String key) {
        return m_128467_(key);
    }

    public CompoundTag m_128469_(String key) {
        Tag t = tags.get(key);
        return t instanceof CompoundTag c ? c : new CompoundTag();
    }

    public CompoundTag getCompound(String key) {
        return m_128469_(key);
    }

    /** The list under the key when its elements have this type (or it is empty), else a new empty list. */
    public ListTag m_128437_(String key, int elementType) {
        Tag t = tags.get(key);
        if (t instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) return list;
        return new ListTag();
    }

    public boolean m_128403_(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a && a.size() == 4;
    }

    public boolean hasUUID(String key) {
        return m_128403_(key);
    }

    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(tags.get(key));
    }

    public UUID getUUID(String key) {
        return m_128342_(key);
    }

    // ---- whole ------------------------------------------------------------------------------------

    /** Copies every entry of the other compound in; nested compounds are merged key by key. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag incoming = e.getValue();
            Tag here = tags.get(e.getKey());
            if (incoming instanceof CompoundTag in && here instanceof CompoundTag mine) {
                mine.m_128391_(in);
            } else {
                tags.put(e.getKey(), incoming.m_6426_());
            }
        }
        return this;
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof CompoundTag other && other.tags.equals(tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys print in stored order, unlike vanilla, which sorts them first: putting b=1 and then
        // a=2 prints {b:1,a:2} here but {a:2,b:1} in vanilla.
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
