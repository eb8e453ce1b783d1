// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.Shapes (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Factories and joins of shapes. Shapes are kept as lists of boxes. */
public final class Shapes {
    /** A shape that is just the boxes given. */
    static final class ListShape extends VoxelShape {
        private final List<AABB> boxes;

        ListShape(List<AABB> boxes) {
            this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
        }

        @Override
        protected List<AABB> boxes() {
            return boxes;
        }
    }

    private static final VoxelShape EMPTY = new ListShape(Collections.emptyList());
    private static final VoxelShape BLOCK = new ListShape(Collections.singletonList(new AABB(0, 0, 0, 1, 1, 1)));
    public static final double EPSILON = 1.0E-7;

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape m_83040_() { return empty(); }

    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape m_83144_() { return block(); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 > x2 || y1 > y2 || z1 > z2) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x1, y1, z1, x2, y2, z2);
    }
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return box(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < EPSILON || y2 - y1 < EPSILON || z2 - z1 < EPSILON) return EMPTY;
        return new ListShape(Collections.singletonList(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape m_166049_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(x1, y1, z1, x2, y2, z2);
    }

    public static VoxelShape create(AABB box) { return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }
    public static VoxelShape m_83064_(AABB box) { return create(box); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        // Concatenates both box lists, so overlapping or repeated boxes are kept, unlike
        // Minecraft, which merges the union into one voxel grid.
        List<AABB> out = new ArrayList<>(a.boxes());
        out.addAll(b.boxes());
        return new ListShape(out);
    }
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) { return or(a, b); }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        VoxelShape out = a;
        for (VoxelShape s : more) out = or(out, s);
        return out;
    }

    /** Joins two shapes; only OR and AND are answered exactly (as box lists), others fall back to OR/AND/ONLY_FIRST. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.OR) return or(a, b);
        if (op == BooleanOp.AND) {
            List<AABB> out = new ArrayList<>();
            for (AABB x : a.boxes())
                for (AABB y : b.boxes())
                    if (x.intersects(y)) out.add(x.intersect(y));
            return new ListShape(out);
        }
        // Returns a as is, without cutting b out of it as Minecraft does.
        if (op == BooleanOp.ONLY_FIRST) return a;
        // Other ops such as NOT_SAME or FALSE give the union, where Minecraft applies the op
        // itself.
        return or(a, b);
    }

    /** Whether joining the shapes with {@code op} leaves anything. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.AND) {
            for (AABB x : a.boxes())
                for (AABB y : b.boxes())
                    if (x.intersects(y)) return true;
            return false;
        }
        // Checks only that a has a box, ignoring b, while Minecraft tests whether any of a lies
        // outside b.
        if (op == BooleanOp.ONLY_FIRST) return !a.isEmpty();
        // Other ops are answered as OR, so FALSE can give true here, which Minecraft never does.
        return !a.isEmpty() || !b.isEmpty();
    }
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) { return joinIsNotEmpty(a, b, op); }

    /**
     * How far {@code box} can move along {@code axis} (up to {@code move}) before it touches one of
     * the shapes.
     */
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double move) {
        for (VoxelShape s : shapes) {
            if (Math.abs(move) < EPSILON) return 0.0;
            for (AABB o : s.boxes()) move = collideBox(axis, box, o, move);
        }
        return move;
    }
    public static double m_193135_(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double move) {
        return collide(axis, box, shapes, move);
    }

    private static double collideBox(Direction.Axis axis, AABB box, AABB o, double move) {
        Direction.Axis[] others;
        switch (axis) {
            case X: others = new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.Z}; break;
            case Y: others = new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}; break;
            default: others = new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Y}; break;
        }
        for (Direction.Axis a : others)
            if (box.max(a) <= o.min(a) + EPSILON || box.min(a) >= o.max(a) - EPSILON) return move;
        if (move > 0 && box.max(axis) <= o.min(axis) + EPSILON) {
            double gap = o.min(axis) - box.max(axis);
            if (gap < move) return Math.max(0.0, gap);
        } else if (move < 0 && box.min(axis) >= o.max(axis) - EPSILON) {
            double gap = o.max(axis) - box.min(axis);
            if (gap > move) return Math.min(0.0, gap);
        }
        return move;
    }
}
