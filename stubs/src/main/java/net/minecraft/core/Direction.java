// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction (Minecraft can't be had here).
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** The six block faces. Horizontal ones are numbered south 0, west 1, north 2, east 3. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int horizontal;

    Direction(int stepX, int stepY, int stepZ, int horizontal) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.horizontal = horizontal;
    }

    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return m_122433_();
    }

    public Axis m_122434_() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public int m_122429_() {
        return stepX;
    }

    public int m_122430_() {
        return stepY;
    }

    public int m_122431_() {
        return stepZ;
    }

    /** Horizontal index: south 0, west 1, north 2, east 3; -1 for up and down. */
    public int m_122416_() {
        return horizontal;
    }

    /** Yaw in degrees that faces this way (south 0, west 90, north 180, east 270). */
    public float m_122435_() {
        return (horizontal & 3) * 90.0F;
    }

    public Direction m_122424_() {
        switch (this) {
            case DOWN: return UP;
            case UP: return DOWN;
            case NORTH: return SOUTH;
            case SOUTH: return NORTH;
            case WEST: return EAST;
            default: return WEST;
        }
    }

    /** Turned a quarter clockwise (seen from above). */
    public Direction m_122427_() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }

    /** Turned a quarter counter-clockwise (seen from above). */
    public Direction m_122428_() {
        switch (this) {
            case NORTH: return WEST;
            case WEST: return SOUTH;
            case SOUTH: return EAST;
            case EAST: return NORTH;
            default: throw new IllegalStateException("Unable to get CCW facing of " + this);
        }
    }

    /** The direction with this name, or null. */
    public static Direction m_122402_(String name) {
        if (name == null) return null;
        for (Direction d : values()) {
            if (d.m_122433_().equals(name)) return d;
        }
        return null;
    }

    public static Direction m_122407_(int horizontalIndex) {
        // Negative indexes wrap with floorMod here, so -1 gives east (3). Minecraft instead takes
        // the absolute value of the remainder, so -1 gives west (1). Indexes 0 to 3 give the same
        // direction in both.
        int i = Math.floorMod(horizontalIndex, 4);
        for (Direction d : values()) {
            if (d.horizontal == i) return d;
        }
        return NORTH;
    }

    /** The horizontal direction a yaw (degrees) points to. */
    public static Direction m_122364_(double yaw) {
        return m_122407_((int) Math.floor(yaw / 90.0 + 0.5) & 3);
    }

    public static Direction m_122372_(Axis axis, AxisDirection sign) {
        for (Direction d : values()) {
            if (d.m_122434_() == axis && d.m_122421_() == sign) return d;
        }
        throw new IllegalArgumentException("No such direction: " + axis + " " + sign);
    }

    public AxisDirection m_122421_() {
        return (stepX + stepY + stepZ) > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    @Override
    public String toString() {
        return m_122433_();
    }

    public enum AxisDirection {
        POSITIVE(1),
        NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

    }

    public enum Axis implements StringRepresentable {
        X,
        Y,
        Z;

        public String m_122477_() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String m_7912_() {
            return m_122477_();
        }

        public boolean m_122479_() {
            return this != Y;
        }

    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;

        Plane(Direction... faces) {
            this.faces = faces;
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }

        public boolean test(Direction d) {
            return d != null && d.m_122434_().m_122479_() == (this == HORIZONTAL);
        }
    }
}
