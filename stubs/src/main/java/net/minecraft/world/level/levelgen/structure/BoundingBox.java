// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.BoundingBox (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/** A box of whole blocks, bounds inclusive. Grows in place with encapsulate; other changes make new boxes. */
public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        // Inverted bounds are swapped silently here; vanilla logs an error first and throws
        // IllegalStateException when running in a development environment.
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            this.minX = Math.min(minX, maxX);
            this.minY = Math.min(minY, maxY);
            this.minZ = Math.min(minZ, maxZ);
            this.maxX = Math.max(minX, maxX);
            this.maxY = Math.max(minY, maxY);
            this.maxZ = Math.max(minZ, maxZ);
        }
    }

    public static BoundingBox fromCorners(Vec3i a, Vec3i b) {
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /** The box around all the given positions, if there are any. */
    public static Optional<BoundingBox> encapsulatingPositions(Iterable<BlockPos> positions) {
        BoundingBox out = null;
        for (BlockPos p : positions) {
            if (out == null) out = new BoundingBox(p);
            else out.encapsulate(p);
        }
        return Optional.ofNullable(out);
    }

    public static Optional<BoundingBox> encapsulatingBoxes(Iterable<BoundingBox> boxes) {
        BoundingBox out = null;
        for (BoundingBox b : boxes) {
            if (out == null) out = new BoundingBox(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
            else out.encapsulate(b);
        }
        return Optional.ofNullable(out);
    }

    public int minX() { return minX; }
    public int m_162395_() { return minX(); }
    public int minY() { return minY; }
    public int m_162396_() { return minY(); }
    public int minZ() { return minZ; }
    public int m_162398_() { return minZ(); }
    public int maxX() { return maxX; }
    public int m_162399_() { return maxX(); }
    public int maxY() { return maxY; }
    public int m_162400_() { return maxY(); }
    public int maxZ() { return maxZ; }
    public int m_162401_() { return maxZ(); }

    public int getXSpan() { return maxX - minX + 1; }
    public int getYSpan() { return maxY - minY + 1; }
    public int m_71057_() { return getYSpan(); }
    public int getZSpan() { return maxZ - minZ + 1; }

    public BlockPos getCenter() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }
    public BlockPos m_162394_() { return getCenter(); }

    public boolean intersects(BoundingBox o) {
        return maxX >= o.minX && minX <= o.maxX && maxZ >= o.minZ && minZ <= o.maxZ && maxY >= o.minY && minY <= o.maxY;
    }
    public boolean m_71049_(BoundingBox o) { return intersects(o); }

    /** Whether the box meets the column rectangle (x and z only). */
    public boolean intersects(int x1, int z1, int x2, int z2) {
        return maxX >= x1 && minX <= x2 && maxZ >= z1 && minZ <= z2;
    }
    public boolean m_71019_(int x1, int z1, int x2, int z2) { return intersects(x1, z1, x2, z2); }

    public boolean isInside(Vec3i p) { return isInside(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    public boolean m_71051_(Vec3i p) { return isInside(p); }

    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= minY && y <= maxY;
    }

    /** Grows this box to take in {@code p}; returns this box. */
    public BoundingBox encapsulate(BlockPos p) {
        minX = Math.min(minX, p.m_123341_());
        minY = Math.min(minY, p.m_123342_());
        minZ = Math.min(minZ, p.m_123343_());
        maxX = Math.max(maxX, p.m_123341_());
        maxY = Math.max(maxY, p.m_123342_());
        maxZ = Math.max(maxZ, p.m_123343_());
        return this;
    }
    public BoundingBox m_162371_(BlockPos p) { return encapsulate(p); }

    /** Grows this box to take in {@code o}; returns this box. */
    public BoundingBox encapsulate(BoundingBox o) {
        minX = Math.min(minX, o.minX);
        minY = Math.min(minY, o.minY);
        minZ = Math.min(minZ, o.minZ);
        maxX = Math.max(maxX, o.maxX);
        maxY = Math.max(maxY, o.maxY);
        maxZ = Math.max(maxZ, o.maxZ);
        return this;
    }

    /** Moves this box in place; returns this box. */
    public BoundingBox move(int dx, int dy, int dz) {
        minX += dx; minY += dy; minZ += dz; maxX += dx; maxY += dy; maxZ += dz;
        return this;
    }

    /** A moved copy. */
    public BoundingBox moved(int dx, int dy, int dz) {
        return new BoundingBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public BoundingBox m_71045_(int dx, int dy, int dz) { return moved(dx, dy, dz); }

    /** A copy grown by {@code d} on every side. */
    public BoundingBox inflatedBy(int d) {
        return new BoundingBox(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
    }
    public BoundingBox m_191961_(int d) { return inflatedBy(d); }

    public Vec3i getLength() { return new Vec3i(maxX - minX, maxY - minY, maxZ - minZ); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundingBox)) return false;
        BoundingBox b = (BoundingBox) o;
        return minX == b.minX && minY == b.minY && minZ == b.minZ && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        // The text differs from vanilla's, which lists named fields such as minX through
        // MoreObjects.toStringHelper.
        return "BoundingBox[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
