// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A shape made of boxes (in block-local or world coordinates). Kept as a plain list of boxes. */
public abstract class VoxelShape {
    /** A function of one box's six bounds. */
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    protected VoxelShape() {
    }

    /** The boxes this shape is made of. */
    protected abstract List<AABB> boxes();

    public boolean isEmpty() { return boxes().isEmpty(); }
    public boolean m_83281_() { return isEmpty(); }

    public List<AABB> toAabbs() { return Collections.unmodifiableList(new ArrayList<>(boxes())); }
    public List<AABB> m_83299_() { return toAabbs(); }

    public AABB bounds() {
        List<AABB> b = boxes();
        if (b.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = b.get(0);
        for (AABB a : b) out = out.minmax(a);
        return out;
    }

    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB a : boxes()) m = Math.min(m, a.min(axis));
        return m;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB a : boxes()) m = Math.max(m, a.max(axis));
        return m;
    }
    public double m_83297_(Direction.Axis axis) { return max(axis); }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes()) out.add(a.move(dx, dy, dz));
        return new Shapes.ListShape(out);
    }
    public VoxelShape m_83216_(double dx, double dy, double dz) { return move(dx, dy, dz); }

    /**
     * Returns the same shape with its boxes unmerged, unlike Minecraft, which rebuilds it with
     * adjacent boxes merged.
     */
    public VoxelShape optimize() { return this; }
    public VoxelShape m_83296_() { return optimize(); }

    public void forAllBoxes(DoubleLineConsumer c) {
        for (AABB a : boxes()) c.consume(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ);
    }
    public void m_83286_(DoubleLineConsumer c) { forAllBoxes(c); }

    /** Where a ray from {@code from} to {@code to} first hits this shape placed at {@code pos}. */
    public net.minecraft.world.phys.BlockHitResult clip(Vec3 from, Vec3 to, net.minecraft.core.BlockPos pos) {
        // There is no check for a start point inside the shape, unlike Minecraft, which then gives
        // a hit just past from, facing back along the ray, flagged inside.
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB a : boxes()) {
            AABB w = a.move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            Optional<Vec3> hit = w.clip(from, to);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (d < bestD) {
                    bestD = d;
                    best = new net.minecraft.world.phys.BlockHitResult(hit.get(), faceOf(w, hit.get()), pos, w.contains(from));
                }
            }
        }
        return best;
    }
    public net.minecraft.world.phys.BlockHitResult m_83220_(Vec3 from, Vec3 to, net.minecraft.core.BlockPos pos) {
        return clip(from, to, pos);
    }

    static Direction faceOf(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes();
    }
}
