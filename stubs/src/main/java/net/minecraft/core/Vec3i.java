// Stand-in for Minecraft 1.20.1's net.minecraft.core.Vec3i (Minecraft can't be had here).
package net.minecraft.core;

/** An immutable integer triple. */
public class Vec3i implements Comparable<Vec3i> {
    /** Reads and writes a vector as a list of three ints. */
    public static final com.mojang.serialization.Codec<Vec3i> f_123287_ =
            com.mojang.serialization.Codec.INT.listOf().comapFlatMap(Vec3i::read, v -> java.util.List.of(v.x, v.y, v.z));

    /**
     * Vectors go through this codec as lists of boxed ints, so NbtOps writes them as a list tag;
     * Minecraft's own Vec3i codec is built on Codec.INT_STREAM and is written as an int array tag
     * instead.
     */
    private static com.mojang.serialization.DataResult<Vec3i> read(java.util.List<Integer> list) {
        if (list.size() != 3) {
            return com.mojang.serialization.DataResult.error(() -> "Input is not a list of 3 elements: " + list);
        }
        return com.mojang.serialization.DataResult.success(new Vec3i(list.get(0), list.get(1), list.get(2)));
    }
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    public int getX() {
        return m_123341_();
    }

    public int getY() {
        return m_123342_();
    }

    public int getZ() {
        return m_123343_();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return m_123341_() == v.m_123341_() && m_123342_() == v.m_123342_() && m_123343_() == v.m_123343_();
    }

    @Override
    public int hashCode() {
        return (m_123342_() + m_123343_() * 31) * 31 + m_123341_();
    }

    @Override
    public int compareTo(Vec3i o) {
        if (m_123342_() != o.m_123342_()) return Integer.compare(m_123342_(), o.m_123342_());
        if (m_123343_() != o.m_123343_()) return Integer.compare(m_123343_(), o.m_123343_());
        return Integer.compare(m_123341_(), o.m_123341_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + m_123341_() + ", y=" + m_123342_() + ", z=" + m_123343_() + "}";
    }
}
