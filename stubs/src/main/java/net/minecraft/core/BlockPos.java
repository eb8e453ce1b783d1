// Stand-in for Minecraft 1.20.1's net.minecraft.core.BlockPos (Minecraft can't be had here).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A block position. Packs into a long as 26 bits x, 26 bits z, 12 bits y. */
public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public static final BlockPos ZERO = f_121853_;

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    // ---- packing -------------------------------------------------------------------------------

    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static int m_121983_(long packed) {
        return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static int m_122008_(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int m_122015_(long packed) {
        return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static BlockPos m_122022_(long packed) {
        return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed));
    }

    public static BlockPos of(long packed) {
        return m_122022_(packed);
    }

    public long m_121878_() {
        return m_121882_(m_123341_(), m_123342_(), m_123343_());
    }

    public long asLong() {
        return m_121878_();
    }

    // ---- making ---------------------------------------------------------------------------------

    /** The block containing a point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Vec3 v) {
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public static BlockPos containing(Vec3 v) {
        return m_274446_(v);
    }

    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    // ---- neighbours and offsets ----------------------------------------------------------------

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this
                : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_121955_(Vec3i v) {
        return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public BlockPos m_121996_(Vec3i v) {
        return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_());
    }

    public BlockPos m_7494_() {
        return m_5484_(Direction.UP, 1);
    }

    public BlockPos above() {
        return m_7494_();
    }

    public BlockPos m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    public BlockPos above(int n) {
        return m_6630_(n);
    }

    public BlockPos m_7495_() {
        return m_5484_(Direction.DOWN, 1);
    }

    public BlockPos below() {
        return m_7495_();
    }

    public BlockPos m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    public BlockPos m_122012_() {
        return m_5484_(Direction.NORTH, 1);
    }

    public BlockPos m_122019_() {
        return m_5484_(Direction.SOUTH, 1);
    }

    public BlockPos m_122024_() {
        return m_5484_(Direction.WEST, 1);
    }

    public BlockPos m_122029_() {
        return m_5484_(Direction.EAST, 1);
    }

    public BlockPos m_122030_(int n) {
        return m_5484_(Direction.EAST, n);
    }

    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public BlockPos m_175288_(int y) {
        return new BlockPos(m_123341_(), y, m_123343_());
    }

    /** An unchanging copy (this, unless this is mutable). */
    public BlockPos m_7949_() {
        return this;
    }

    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    // ---- distances ------------------------------------------------------------------------------

    public double m_123331_(Vec3i o) {
        double dx = m_123341_() - o.m_123341_();
        double dy = m_123342_() - o.m_123342_();
        double dz = m_123343_() - o.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    /** The centre of the block. */
    public Vec3 m_252807_() {
        return new Vec3(m_123341_() + 0.5, m_123342_() + 0.5, m_123343_() + 0.5);
    }

    /** Squared distance from the centre of this block to the point. */
    public double m_203198_(double x, double y, double z) {
        double dx = m_123341_() + 0.5 - x;
        double dy = m_123342_() + 0.5 - y;
        double dz = m_123343_() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_203193_(Vec3 point) {
        return m_203198_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    public boolean m_203195_(Vec3 point, double distance) {
        return m_203193_(point) < distance * distance;
    }

    public int m_123333_(Vec3i o) {
        return Math.abs(m_123341_() - o.m_123341_()) + Math.abs(m_123342_() - o.m_123342_())
                + Math.abs(m_123343_() - o.m_123343_());
    }

    public boolean m_123314_(Vec3i o, double distance) {
        return m_123331_(o) < distance * distance;
    }

    public String m_123344_() {
        return m_123341_() + ", " + m_123342_() + ", " + m_123343_();
    }

    public String toShortString() {
        return m_123344_();
    }

    // ---- boxes ----------------------------------------------------------------------------------

    /** Every position in the box between two corners (inclusive); fresh positions, safe to keep. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        return () -> new java.util.Iterator<BlockPos>() {
            private int x = x0;
            private int y = y0;
            private int z = z0;
            private boolean done = x0 > x1 || y0 > y1 || z0 > z1;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public BlockPos next() {
                if (done) throw new java.util.NoSuchElementException();
                // Each step builds a new BlockPos, so callers may keep what they get. Minecraft's
                // betweenClosed instead hands out one MutableBlockPos that is moved in place each
                // step, so positions kept from it there need m_7949_ first. Both walk x fastest,
                // then y, then z.
                BlockPos out = new BlockPos(x, y, z);
                if (++x > x1) {
                    x = x0;
                    if (++y > y1) {
                        y = y0;
                        if (++z > z1) done = true;
                    }
                }
                return out;
            }
        };
    }

    public static Stream<BlockPos> m_121921_(AABB box) {
        // The whole box is gathered into a list before the stream is returned, so a large box is
        // built up front in this stub. Minecraft streams the positions lazily over one moved
        // MutableBlockPos.
        List<BlockPos> all = new ArrayList<>();
        for (BlockPos p : m_121976_((int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_),
                (int) Math.floor(box.f_82290_), (int) Math.floor(box.f_82291_), (int) Math.floor(box.f_82292_),
                (int) Math.floor(box.f_82293_))) {
            all.add(p);
        }
        return all.stream();
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(int x, int y, int z) {
            return m_122178_(x, y, z);
        }

        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(x + dx, y + dy, z + dz);
        }

        public MutableBlockPos m_122173_(Direction d) {
            return m_122175_(d, 1);
        }

        public MutableBlockPos m_122175_(Direction d, int n) {
            return m_122184_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
        }

        public MutableBlockPos m_142448_(int y) {
            this.y = y;
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
