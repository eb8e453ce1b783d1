// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ChunkPos (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

/** The position of a 16x16 chunk column. */
public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);

    public final int x;
    public final int z;
    /** SRG names of x and z (same values). */
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long m_45589_(int x, int z) { return asLong(x, z); }

    public static long asLong(BlockPos pos) { return asLong(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public static long m_151388_(BlockPos pos) { return asLong(pos); }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int m_45592_(long packed) { return getX(packed); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }
    public static int m_45602_(long packed) { return getZ(packed); }

    public long toLong() { return asLong(x, z); }
    public long m_45588_() { return toLong(); }

    public int getMinBlockX() { return x << 4; }
    public int m_45604_() { return getMinBlockX(); }
    public int getMinBlockZ() { return z << 4; }
    public int m_45605_() { return getMinBlockZ(); }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int m_45608_() { return getMaxBlockX(); }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    public int m_45609_() { return getMaxBlockZ(); }
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int m_151390_() { return getMiddleBlockX(); }
    public int getMiddleBlockZ() { return (z << 4) + 8; }
    public int m_151393_() { return getMiddleBlockZ(); }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public BlockPos m_45615_() { return getWorldPosition(); }

    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
    public BlockPos m_151394_(int y) { return getMiddleBlockPosition(y); }

    public BlockPos getBlockAt(int dx, int y, int dz) { return new BlockPos(getMinBlockX() + dx, y, getMinBlockZ() + dz); }

    public int getRegionX() { return x >> 5; }
    public int getRegionZ() { return z >> 5; }

    /** The larger of the x and z distances in chunks. */
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }
    public int m_45594_(ChunkPos o) { return getChessboardDistance(o); }

    /** Every chunk position in the rectangle between the two corners (inclusive), row by row. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        int x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), z0 = Math.min(a.z, b.z), z1 = Math.max(a.z, b.z);
        int w = x1 - x0 + 1;
        long n = (long) w * (z1 - z0 + 1);
        // This stub always walks from the lowest x and z upward, x fastest. Minecraft starts at
        // the first corner given and steps toward the second, so the order differs when the first
        // corner is not the low one.
        return Stream.iterate(0L, i -> i + 1).limit(n).map(i -> new ChunkPos(x0 + (int) (i % w), z0 + (int) (i / w)));
    }
    public static Stream<ChunkPos> m_45599_(ChunkPos a, ChunkPos b) { return rangeClosed(a, b); }

    /** Every chunk position within {@code r} of {@code c} (a square). */
    public static Stream<ChunkPos> rangeClosed(ChunkPos c, int r) {
        return rangeClosed(new ChunkPos(c.x - r, c.z - r), new ChunkPos(c.x + r, c.z + r));
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ChunkPos && ((ChunkPos) o).x == x && ((ChunkPos) o).z == z;
    }

    @Override
    public int hashCode() {
        return 1664525 * x + 1013904223 ^ 1664525 * (z ^ -559038737) + 1013904223;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
