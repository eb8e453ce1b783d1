package com.nornelio.dmzsparking.testbau.rumpf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The measuring pod: a test hull shaped like a small ship's cabin, deck at 0 to 0.5, a keel
 * below and a roof above the plain hull, walls all round with a door in the west wall and a
 * table in the middle. All boxes in the pod's own frame at the origin.
 */
public final class PodShape {

    /** Deck, keel, north and south wall, the west wall either side of the door, the lintel, east wall, table, roof. */
    public static final int COUNT = 10;

    /** Half the deck along x and along z. */
    private static final double HALF_X = 7.5;
    private static final double HALF_Z = 6.0;
    /** Top of the walls, where the roof starts. */
    private static final double WALL_TOP = 4.0;
    /** The door in the west wall: from z -1.5 to 1.5, up to the lintel. */
    private static final double DOOR_HALF = 1.5;
    private static final double LINTEL = 3.5;

    /** The colour of each box, 0xRRGGBB, in layout order. */
    private static final int[] COLOURS = {
            0x8A8F99, 0x4D535C, 0xD7DCE6, 0xD7DCE6, 0xC9CFDA, 0xC9CFDA, 0xB0B6C2, 0xD7DCE6, 0x9C6B3F, 0x3366CC};

    private PodShape() {
    }

    /** The boxes unturned, in the order {@link #COLOURS} names them; the deck first. */
    private static List<AABB> layout() {
        double wall = 1.0;
        List<AABB> boxes = new ArrayList<>(COUNT);
        /* deck */
        boxes.add(new AABB(-HALF_X, 0.0, -HALF_Z, HALF_X, 0.5, HALF_Z));
        /* keel, below the plain hull */
        boxes.add(new AABB(-HALF_X + 1.5, -1.5, -HALF_Z + 1.5, HALF_X - 1.5, 0.0, HALF_Z - 1.5));
        /* north and south wall, over the whole length */
        boxes.add(new AABB(-HALF_X, 0.5, -HALF_Z, HALF_X, WALL_TOP, -HALF_Z + 0.5));
        boxes.add(new AABB(-HALF_X, 0.5, HALF_Z - 0.5, HALF_X, WALL_TOP, HALF_Z));
        /* west wall beside the door, north and south of it */
        boxes.add(new AABB(-HALF_X, 0.5, -HALF_Z + 0.5, -HALF_X + wall, WALL_TOP, -DOOR_HALF));
        boxes.add(new AABB(-HALF_X, 0.5, DOOR_HALF, -HALF_X + wall, WALL_TOP, HALF_Z - 0.5));
        /* lintel over the door */
        boxes.add(new AABB(-HALF_X, LINTEL, -DOOR_HALF, -HALF_X + wall, WALL_TOP, DOOR_HALF));
        /* east wall, closed */
        boxes.add(new AABB(HALF_X - wall, 0.5, -HALF_Z + 0.5, HALF_X, WALL_TOP, HALF_Z - 0.5));
        /* table */
        boxes.add(new AABB(-1.0, 0.5, -1.0, 1.0, 1.0, 1.0));
        /* roof, above the plain hull */
        boxes.add(new AABB(-HALF_X, WALL_TOP, -HALF_Z, HALF_X, WALL_TOP + 0.5, HALF_Z));
        return boxes;
    }

    /** The boxes turned by whole quarters; index i always names the same part. */
    public static List<AABB> layout(int quarter) {
        List<AABB> out = new ArrayList<>(COUNT);
        for (AABB box : layout()) out.add(HullRules.rotate(box, quarter));
        return out;
    }

    /** The whole space of the pod, keel to roof. */
    public static AABB outer() {
        return new AABB(-HALF_X, -1.5, -HALF_Z, HALF_X, WALL_TOP + 0.5, HALF_Z);
    }

    /** Whether a point in the pod's frame lies over its deck; the deck's outer edge is not. */
    public static boolean overFloor(Vec3 rel) {
        return Math.abs(rel.f_82479_) < HALF_X && Math.abs(rel.f_82481_) < HALF_Z;
    }

    /** The colour of box {@code index}, 0xRRGGBB; grey for an index outside the layout. */
    public static int colour(int index) {
        return index >= 0 && index < COLOURS.length ? COLOURS[index] : 0x808080;
    }
}
