/*
 * Computes, without touching any world, which piece belongs at each block of a 49-by-49 site for a
 * given floor height. part tests regions in a fixed order: below the floor, the floor layer,
 * lodge, tower, hall roof, hall, courtyard. The first region that claims a block wins, so the
 * tower and lodge override the hall they stand in. The tower's spiral stair and the lodge's floor
 * opening are both derived from RING and the floor, so they line up at any floor height. check
 * rebuilds each test floor as a Grid and checks the box and ceiling limits, walking routes from
 * the gate and light levels, returning one line of text per problem.
 */
package com.nornelio.dmzsparking.afterlife;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The administration building as a pure plan: {@link #part} names the piece that belongs at a coordinate, given
 * relative to the site's centre, for the floor height the building stands on.
 */
public final class HellAdministration {

    /** One piece of the plan. */
    public enum Part {
        /**
         * Leaves the world's existing block in place; part returns it outside the box, above TOP,
         * and above CLEAR_TOP away from the tower and lodge.
         */
        KEEP,
        AIR,
        FOUNDATION,
        PLINTH,
        PAVING,
        WALL,
        PILLAR,
        BEAM_X,
        BEAM_Z,
        ROOF,
        GLASS,
        LIGHT,
        LANTERN,
        HANGING_LANTERN,
        CHAIN,
        CARPET,
        COUNTER,
        COUNTER_TOP,
        CORE,
        PARAPET,
        STAIR_NORTH,
        STAIR_EAST,
        STAIR_SOUTH,
        STAIR_WEST,
        HELL_STONE,
        HELL_DEEPSTONE,
        BRICK,
        BARS_X,
        BARS_Z,
        BONE,
        BLOOD,
        GRASS,
        MOSS,
        AMARYLLIS,
        MARIGOLD,
        CHRYSANTHEMUM,
        POPPY,
        DANDELION,
        AZALEA,
        BIRCH_POST,
        ICE,
        PACKED_ICE,
        BLUE_ICE,
        SNOW,
        SOUL_LANTERN,
        WATER,
        SOUL_GLASS,
        IRON,
        COPPER,
        SLAB,
        TRUNK,
        BRANCH_X,
        BRANCH_Z,
        LEAVES,
        COCOON;

        boolean flower() {
            return this == AMARYLLIS || this == MARIGOLD || this == CHRYSANTHEMUM || this == POPPY || this == DANDELION;
        }

        /**
         * Grid.walk lets a walker step up only onto one of these four.
         */
        public boolean stair() {
            return this == STAIR_NORTH || this == STAIR_EAST || this == STAIR_SOUTH || this == STAIR_WEST;
        }

        /** Something you can step into: air, the carpet, or a flower. */
        boolean passable() {
            return this == AIR || this == CARPET || flower();
        }

        /** A part light can pass through. */
        boolean clear() {
            // Only these pass light onward in Grid.light; an opaque source such as LIGHT still
            // lights its neighbours, but light never passes through it.
            return this == AIR || this == CARPET || this == GLASS || this == LANTERN || this == HANGING_LANTERN
                    || this == CHAIN || this == COUNTER_TOP || this == BARS_X || this == BARS_Z || stair();
        }

        /** The light this part carries on its own. */
        int light() {
            // Seeds Grid.light with this level; the 15 of a LIGHT dies out after 14 steps through
            // clear parts.
            return this == LIGHT || this == LANTERN || this == HANGING_LANTERN ? 15
                    : this == SOUL_LANTERN ? 10 : 0;
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private HellAdministration() {
    }

    /** Half-width of the site's square box. */
    public static final int HALF = 24;

    /** The highest y the plan touches. */
    public static final int TOP = 121;

    /** Above this height only the tower and the lodge build; elsewhere the world is kept. */
    public static final int CLEAR_TOP = 91;

    /** The lowest and highest floor heights {@link #floorFor} allows. */
    public static final int FLOOR_MIN = -40;

    /**
     * At 76 the hall roof's top layer sits at 90, under CLEAR_TOP, and the tower still has 34
     * stair steps below the lodge.
     */
    public static final int FLOOR_MAX = 76;

    public static final int FOUNDATION_DEPTH = 64;

    /**
     * Clamps a ground height into FLOOR_MIN..FLOOR_MAX; for example 90 gives 76 and -60 gives -40.
     */
    public static int floorFor(int ground) {
        return Math.max(FLOOR_MIN, Math.min(FLOOR_MAX, ground));
    }

    /** Height of the lodge's floor, where the tower's stairs end. */
    public static final int LODGE_FLOOR = 111;

    /** Height one stands at on the lodge floor. */
    public static final int LODGE_FEET = 112;

    /** Lantern posts in the courtyard, as x, z. */
    private static final int[][] POSTS = {
            {-HALF + 16, 4}, {HALF - 16, 4},
            {-HALF + 16, 12}, {HALF - 16, 12},
            {-HALF + 16, 19}, {HALF - 16, 19},
            {-HALF + 6, 4}, {HALF - 6, 4},
            {-HALF + 6, 12}, {HALF - 6, 12},
            {-HALF + 6, 19}, {HALF - 6, 19},
            {-HALF + 6, -6}, {HALF - 6, -6},
            {-HALF + 6, -16}, {HALF - 6, -16},
    };

    /** Columns of the spiral stair around the tower core, in walking order. */
    private static final int[][] RING = {
            {0, -17}, {1, -17}, {2, -17}, {2, -18}, {2, -19}, {2, -20}, {2, -21}, {1, -21},
            {0, -21}, {-1, -21}, {-2, -21}, {-2, -20}, {-2, -19}, {-2, -18}, {-2, -17}, {-1, -17},
    };

    /** Where the paved path to the hall begins. */
    public static final int DOOR_Z = 0;

    /** Places to stand in the hall and in the lodge, as x, z. */
    public static final int[] HALL_SPOT = {6, -8};
    /**
     * Both spots are self-check goals: HALL_SPOT must be standable and reachable at floor plus
     * one, LODGE_SPOT at LODGE_FEET.
     */
    public static final int[] LODGE_SPOT = {4, -19};

    /** The piece that belongs here on the given floor. */
    public static Part part(int x, int y, int z, int floor) {
        int f = floor;
        // Everything outside the 49-by-49 box or above TOP is left untouched, whatever the floor.
        if (Math.abs(x) > HALF || Math.abs(z) > HALF || y > TOP) {
            return Part.KEEP;
        }
        // No lower limit is applied here, so any height under the floor is foundation.
        if (y < f) {
            return Part.FOUNDATION;
        }
        if (y == f) {
            // The floor layer is plinth along the box edge, under the whole hall and on a
            // three-wide path from DOOR_Z to the south edge; the rest is paving.
            boolean edge = Math.abs(x) == HALF || Math.abs(z) == HALF;
            boolean underHall = x >= -12 && x <= 12 && z >= -22 && z <= -1;
            boolean path = Math.abs(x) <= 1 && z >= DOOR_Z;
            return edge || underHall || path ? Part.PLINTH : Part.PAVING;
        }
        // The lodge box is 11 by 11 around the 7-by-7 tower and starts at the fixed LODGE_FLOOR,
        // so its height never depends on the floor.
        if (x >= -5 && x <= 5 && z >= -24 && z <= -14 && y >= LODGE_FLOOR) {
            return lodge(x, y, z, floor);
        }
        // The tower fills everything from just above the floor to one below LODGE_FLOOR: h 1 to 34
        // at floor 76, h 1 to 150 at floor -40.
        if (x >= -3 && x <= 3 && z >= -22 && z <= -16 && y <= LODGE_FLOOR - 1) {
            return tower(x, y, z, floor);
        }
        // hallRoof returns null outside its shrinking footprint, and the block then falls through
        // to the courtyard test.
        if (y >= f + 9 && y <= f + 14) {
            Part roof = hallRoof(x, y, z, f);
            if (roof != null) {
                return roof;
            }
        }
        if (x >= -12 && x <= 12 && z >= -22 && z <= -1 && y <= f + 8) {
            return hall(x, y, z, f);
        }
        // Anything the courtyard leaves empty is cleared up to CLEAR_TOP and kept above it.
        Part yard = courtyard(x, y, z, f);
        if (yard != null) {
            return yard;
        }
        return y <= CLEAR_TOP ? Part.AIR : Part.KEEP;
    }

    /**
     * The lodge on top of the tower: its floor with the opening where the stairs arrive, then parapet, lanterns,
     * beams and roof.
     */
    private static Part lodge(int x, int y, int z, int floor) {
        boolean edgeX = Math.abs(x) == 5;
        boolean edgeZ = z == -24 || z == -14;
        boolean corner = edgeX && edgeZ;
        if (y == LODGE_FLOOR) {
            // The top stair step stays a stair, and the three ring columns before it are left open
            // as headroom for the steps below. Example: floor 64 gives lastStep 46, and 46 mod 16
            // = 14, so {-2,-18} is a stair and rings 13, 12 and 11 are air.
            int ring = ringIndex(x, z);
            if (ring >= 0) {
                int last = lastStep(floor);
                if (ring == Math.floorMod(last, RING.length)) {
                    return stair(ring);
                }
                if (ring == Math.floorMod(last - 1, RING.length)
                        || ring == Math.floorMod(last - 2, RING.length)
                        || ring == Math.floorMod(last - 3, RING.length)) {
                    return Part.AIR;
                }
            }
            return Part.PLINTH;
        }
        // up counts blocks above the lodge floor; the structure ends at up 8, which is y 119,
        // under TOP.
        int up = y - LODGE_FLOOR;
        if (corner && up <= 4) {
            return Part.PILLAR;
        }
        if (up == 1) {
            return edgeX || edgeZ ? Part.PARAPET : Part.AIR;
        }
        if (up == 2) {
            // Lanterns sit mid-side: x 0 on the north and south edges, z -19 on the east and west
            // edges.
            return x == 0 && edgeZ || edgeX && z == -19 ? Part.LANTERN : Part.AIR;
        }
        if (up <= 4) {
            return Part.AIR;
        }
        if (up == 5) {
            if (corner) {
                return Part.PILLAR;
            }
            if (edgeZ) {
                return Part.BEAM_X;
            }
            return edgeX ? Part.BEAM_Z : Part.AIR;
        }
        if (up == 6) {
            // Up 6 roofs the whole lodge box, with four lights at the corners of the tower's
            // outline.
            return Math.abs(x) == 3 && (z == -16 || z == -22) ? Part.LIGHT : Part.ROOF;
        }
        if (up == 7) {
            return Math.abs(x) <= 3 && z >= -22 && z <= -16 ? Part.ROOF : Part.AIR;
        }
        if (up == 8) {
            return Math.abs(x) <= 1 && z >= -20 && z <= -18 ? Part.PLINTH : Part.AIR;
        }
        return Part.AIR;
    }

    /**
     * The tower below the lodge: walls with pillars, windows and beams, a lit core, and the stair climbing one
     * step per block of height around the core.
     */
    private static Part tower(int x, int y, int z, int floor) {
        int h = y - floor;
        boolean edgeX = Math.abs(x) == 3;
        boolean edgeZ = z == -22 || z == -16;
        if (!edgeX && !edgeZ) {
            // The 3-by-3 core is solid, with a light in the middle of each face every fourth block
            // (h 2, 6, 10 and so on).
            if (Math.abs(x) <= 1 && z >= -20 && z <= -18) {
                boolean faceMiddle = (x == 0 && z != -19) || (Math.abs(x) == 1 && z == -19);
                return faceMiddle && h % 4 == 2 ? Part.LIGHT : Part.CORE;
            }
            // Step h-1 goes to ring (h-1) mod 16, so at h 1 the stair is on ring 0 at {0,-17},
            // just inside the door, at h 2 on ring 1, rising one block per column walked and
            // repeating every 16 blocks.
            int ring = ringIndex(x, z);
            int step = h - 1;
            if (ring >= 0 && step >= 0 && Math.floorMod(step - ring, RING.length) == 0) {
                return stair(ring);
            }
            return Part.AIR;
        }
        if (edgeX && edgeZ) {
            return Part.PILLAR;
        }
        // A three-high doorway in the south face opens from the hall onto ring 0.
        if (x == 0 && z == -16 && h <= 3) {
            return Part.AIR;
        }
        boolean faceMiddle = edgeX && z == -19 || x == 0 && edgeZ;
        // Windows (h 20, 28, 36 and so on) and beams (h 16, 32 and so on) start only above h 14,
        // the hall roof's top layer, and never fall on the same height.
        if (h > 14 && h % 8 == 4 && faceMiddle) {
            return Part.GLASS;
        }
        if (h > 14 && h % 16 == 0) {
            return edgeZ ? Part.BEAM_X : Part.BEAM_Z;
        }
        return Part.WALL;
    }

    /** The hall's stepped roof with its lights and a plinth on top; null where there is no roof. */
    private static Part hallRoof(int x, int y, int z, int floor) {
        // k is the roof layer, 0 at floor+9; each layer shrinks by two on every side, from x
        // -13..13, z -23..0 at k 0 (one block past the hall walls) to x -5..5, z -15..-8 at k 4.
        int k = y - (floor + 9);
        if (k <= 4) {
            if (x >= -13 + 2 * k && x <= 13 - 2 * k && z >= -23 + 2 * k && z <= -2 * k) {
                if (k == 0 && isCeilingLight(x, z)) {
                    return Part.LIGHT;
                }
                return Part.ROOF;
            }
            return null;
        }
        // Only k 5 reaches here, because part calls this for y up to floor+14; it gives a small
        // plinth cap.
        return Math.abs(x) <= 3 && z >= -13 && z <= -10 ? Part.PLINTH : null;
    }

    /** The columns where the hall is lit from its ceiling. */
    private static boolean isCeilingLight(int x, int z) {
        // Keeps multiples of 4 with x from -8 to 8 and z from -20 to -4, dropping x 0 at z -16 and
        // -20, which lie inside the tower; Java's % keeps the sign, but a negative multiple of 4
        // still gives 0.
        return x % 4 == 0 && Math.abs(x) <= 8 && z <= -4 && z >= -20 && z % 4 == 0
                && (Math.abs(x) > 3 || z > -16);
    }

    /** The reception hall: walls with pillars, glazing and a door opening, the counter and the carpet. */
    private static Part hall(int x, int y, int z, int floor) {
        int h = y - floor;
        boolean edgeX = Math.abs(x) == 12;
        boolean edgeZ = z == -1 || z == -22;
        if (!edgeX && !edgeZ) {
            // Each ceiling-light column hangs a lantern at h 7 from a chain at h 8, under the
            // roof's LIGHT at floor+9.
            if (isCeilingLight(x, z) && h == 8) {
                return Part.CHAIN;
            }
            if (isCeilingLight(x, z) && h == 7) {
                return Part.HANGING_LANTERN;
            }
            // The counter runs along z -12 on both sides, leaving |x| ≤ 2 open over the carpet.
            if (z == -12 && Math.abs(x) >= 3 && Math.abs(x) <= 10) {
                if (h == 1) {
                    return Part.COUNTER;
                }
                if (h == 2) {
                    return Part.COUNTER_TOP;
                }
            }
            // The carpet runs from the door to z -15, stopping one block short of the tower
            // doorway at z -16.
            if (h == 1 && Math.abs(x) <= 1 && z >= -15 && z <= -2) {
                return Part.CARPET;
            }
            return Part.AIR;
        }
        if (edgeX && edgeZ) {
            return Part.PILLAR;
        }
        // Pillars stand on the north and south walls at x ±4 and ±8, and on the side walls at z
        // -1, -5, -9, -13, -17 and -21; floorMod keeps this right for negative z.
        boolean pillar = edgeZ ? Math.abs(x) % 4 == 0 && x != 0 : Math.floorMod(-1 - z, 4) == 0;
        if (pillar) {
            return Part.PILLAR;
        }
        if (h == 8) {
            return edgeZ ? Part.BEAM_X : Part.BEAM_Z;
        }
        // The doorway is five wide and four high; glass fills h 3 to 5 on every wall except around
        // the door, where the front wall stays solid.
        if (z == -1 && Math.abs(x) <= 2 && h <= 4) {
            return Part.AIR;
        }
        if (h >= 3 && h <= 5 && (z != -1 || Math.abs(x) > 3)) {
            return Part.GLASS;
        }
        return Part.WALL;
    }

    /**
     * The porch over the gate, the low wall around the site with its lanterns, and the lantern posts; null where
     * the courtyard has nothing.
     */
    private static Part courtyard(int x, int y, int z, int f) {
        int h = y - f;
        if (h > 9) {
            return null;
        }
        // Porch on the wall line z 23: a beam at h 7, roof at h 8 and a narrower layer at h 9,
        // pillars at |x| 2 and 6, and low parapet at |x| 7 and 8. Air up to h 6 elsewhere cuts the
        // gate through the perimeter wall.
        if (z == HALF - 1 && Math.abs(x) <= 8) {
            if (h == 8) {
                return Part.ROOF;
            }
            if (h == 9) {
                return Math.abs(x) <= 6 ? Part.ROOF : null;
            }
            if (Math.abs(x) <= 7 && h == 7) {
                return Part.BEAM_X;
            }
            if (Math.abs(x) == 6 || Math.abs(x) == 2) {
                return h <= 6 ? Part.PILLAR : null;
            }
            if (Math.abs(x) == 7) {
                return h <= 2 ? Part.PARAPET : null;
            }
            if (Math.abs(x) == 8) {
                return h <= 2 ? Part.PARAPET : null;
            }
            return h <= 6 ? Part.AIR : null;
        }
        // The rows either side of the porch share its roof and hang lanterns at |x| 4; their other
        // blocks fall through to the wall and post checks.
        if ((z == HALF - 2 || z == HALF) && Math.abs(x) <= 8) {
            if (h == 8) {
                return Part.ROOF;
            }
            if (h == 7 && Math.abs(x) == 4) {
                return Part.HANGING_LANTERN;
            }
        }
        // The perimeter wall is the square one block inside the box edge, where |x| or |z| is 23.
        boolean wall = Math.abs(x) == HALF - 1 && Math.abs(z) <= HALF - 1
                || (Math.abs(z) == HALF - 1 && Math.abs(x) <= HALF - 1);
        if (wall && h <= 2) {
            return Part.PARAPET;
        }
        // HALF - 13 is 11, so lanterns sit where each coordinate is 0, ±11 or ±23, for example
        // (23, 0) and (11, -23); at (0, 23) the porch claims the block first.
        if (wall && h == 3 && (Math.abs(x) % 12 == HALF - 13 || x == 0)
                && (Math.abs(z) % 12 == HALF - 13 || z == 0)) {
            return Part.LANTERN;
        }
        // Each of the sixteen posts is a pillar up to h 2 with a lantern at h 3.
        for (int[] post : POSTS) {
            if (post[0] == x && post[1] == z) {
                if (h <= 2) {
                    return Part.PILLAR;
                }
                return h == 3 ? Part.LANTERN : null;
            }
        }
        return null;
    }

    /** The index of this column in RING, or -1. */
    static int ringIndex(int x, int z) {
        for (int i = 0; i < RING.length; i++) {
            if (RING[i][0] == x && RING[i][1] == z) {
                return i;
            }
        }
        return -1;
    }

    /** The stair step that arrives at the lodge floor from this floor. */
    static int lastStep(int floor) {
        // tower places step h-1 at height floor+h, so y 111 holds step 110 - floor; floor 76 gives
        // 34.
        return LODGE_FLOOR - (floor + 1);
    }

    /** The stair on this ring column, facing towards the next one. */
    private static Part stair(int ring) {
        // The direction is the move to the next column, wrapping 15 back to 0. Negative z counts
        // as north, so ring 0 to 1 (dx +1) is STAIR_EAST and ring 2 to 3 (dz -1) is STAIR_NORTH.
        int[] here = RING[ring];
        int[] next = RING[(ring + 1) % RING.length];
        int dx = next[0] - here[0];
        int dz = next[1] - here[1];
        if (dx > 0) {
            return Part.STAIR_EAST;
        }
        if (dx < 0) {
            return Part.STAIR_WEST;
        }
        return dz > 0 ? Part.STAIR_SOUTH : Part.STAIR_NORTH;
    }

    // -------------------------------------------------------------------- Self-check

    /** The floors the self-check tries: both limits and two between them. */
    static final int[] TEST_FLOORS = {FLOOR_MIN, -14, LODGE_FLOOR - 81, FLOOR_MAX};

    /** Problems found in the plan; empty when there are none. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // At FLOOR_MAX there are 34 steps, two full turns of 16 with two to spare.
        if (lastStep(FLOOR_MAX) < RING.length * 2) {
            wrong.add("at the highest floor the tower has fewer than two turns of stairs");
        }
        for (int f : TEST_FLOORS) {
            wrong.addAll(check(f));
        }
        return wrong;
    }

    /** Checks one floor: the site's box, the ceiling, the walking routes and the light. */
    private static List<String> check(int f) {
        List<String> wrong = new ArrayList<>();
        // Scans two blocks past the box on each side and from one below the floor to one above
        // TOP; the first problem returns at once, so each floor reports at most one box or ceiling
        // problem.
        String at = " (floor " + f + ")";
        int pad = 2;
        int minY = f - 1;
        int maxY = TOP + 1;
        for (int x = -HALF - pad; x <= HALF + pad; x++) {
            for (int z = -HALF - pad; z <= HALF + pad; z++) {
                for (int y = minY; y <= maxY; y++) {
                    Part p = part(x, y, z, f);
                    boolean inBox = Math.abs(x) <= HALF && Math.abs(z) <= HALF;
                    if (!inBox && p != Part.KEEP) {
                        wrong.add("the plan sets " + p + " outside the site's box at "
                                + x + "," + y + "," + z + at);
                        return wrong;
                    }
                    boolean towerOrLodge = x >= -5 && x <= 5 && z >= -24 && z <= -14;
                    if (y > CLEAR_TOP && p != Part.KEEP && p != Part.AIR && !towerOrLodge) {
                        wrong.add("the plan builds " + p + " over DragonMineZ' ceiling outside the tower at "
                                + x + "," + y + "," + z + at);
                        return wrong;
                    }
                }
            }
        }
        Grid g = new Grid(f);
        // The walk starts at the gate on the south edge, z 24, one above the floor; every goal
        // must be reachable from there.
        int[] start = {0, f + 1, HALF};
        boolean[] reach = g.walk(start);
        int[][] goals = {
                {0, f + 1, 10},
                {0, f + 1, -11},
                {HALL_SPOT[0], f + 1, HALL_SPOT[1]},
                {0, f + 1, -HALF + 8},
                {LODGE_SPOT[0], LODGE_FEET, LODGE_SPOT[1]},
                {0, LODGE_FEET, -23},
        };
        String[] names = {"the courtyard", "the counter", "the hall", "the tower door", "the lodge", "the lodge's north side"};
        for (int i = 0; i < goals.length; i++) {
            // Standing room is tested first, so a blocked spot is reported as blocked rather than
            // as unreachable.
            if (!g.standable(goals[i][0], goals[i][1], goals[i][2])) {
                wrong.add(names[i] + " is no place to stand" + at);
            } else if (!reach[g.index(goals[i][0], goals[i][1], goals[i][2])]) {
                wrong.add(names[i] + " cannot be walked to from the gate" + at);
            }
        }
        int[] light = g.light();
        int darkInside = 0;
        int darkYard = 0;
        String firstDark = null;
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                for (int y = f + 1; y <= TOP; y++) {
                    int i = g.index(x, y, z);
                    if (!reach[i]) {
                        continue;
                    }
                    // Indoors is the hall interior or anything more than two above the floor,
                    // which covers the tower stair and lodge. Indoors needs INSIDE_LIGHT, the yard
                    // only 1, and only places the walk reached, by their feet block, count.
                    boolean inside = (x > -12 && x < 12 && z > -22 && z < -1) || y > f + 2;
                    if (inside && light[i] < INSIDE_LIGHT) {
                        darkInside++;
                        firstDark = firstDark == null
                                ? x + "," + y + "," + z + " (" + light[i] + ")" : firstDark;
                    } else if (!inside && light[i] < 1) {
                        darkYard++;
                        firstDark = firstDark == null ? x + "," + y + "," + z + " (0)" : firstDark;
                    }
                }
            }
        }
        if (darkInside > 0 || darkYard > 0) {
            wrong.add(String.format(Locale.ROOT,
                    "%d places inside under light %d and %d in the courtyard without light, first %s%s",
                    darkInside, INSIDE_LIGHT, darkYard, firstDark, at));
        }
        return wrong;
    }

    /** The least light allowed at a reachable place indoors. */
    static final int INSIDE_LIGHT = 4;

    /** Snapshot of one floor's plan for the self-check. */
    static final class Grid {
        final int f;
        final int minY;
        final int height;
        final int side = HALF * 2 + 1;
        final Part[] cells;

        Grid(int f) {
            this.f = f;
            minY = f - 1;
            // Covers y from floor-1 to TOP+1; at floor -40 that is 164 layers of 49 by 49.
            height = TOP + 2 - minY;
            cells = new Part[side * side * height];
            for (int x = -HALF; x <= HALF; x++) {
                for (int z = -HALF; z <= HALF; z++) {
                    for (int y = minY; y < minY + height; y++) {
                        cells[index(x, y, z)] = part(x, y, z, f);
                    }
                }
            }
        }

        int index(int x, int y, int z) {
            // x varies fastest, then z, then y, each shifted so the lowest coordinate maps to 0;
            // callers must check inside first.
            return ((y - minY) * side + (z + HALF)) * side + (x + HALF);
        }

        boolean inside(int x, int y, int z) {
            return Math.abs(x) <= HALF && Math.abs(z) <= HALF && y >= minY && y < minY + height;
        }

        /**
         * Reads outside the grid count as AIR, so the walk sees open headroom past the box and
         * above the grid.
         */
        Part at(int x, int y, int z) {
            if (!inside(x, y, z)) {
                return Part.AIR;
            }
            return cells[index(x, y, z)];
        }

        boolean solid(Part p) {
            // Counts as something to stand on if not passable, except lanterns and chains; glass,
            // counter tops, stairs and KEEP all count.
            return !p.passable() && p != Part.LANTERN && p != Part.HANGING_LANTERN && p != Part.CHAIN;
        }

        /**
         * Standing needs a solid block under the feet and passable blocks at feet and head.
         */
        boolean standable(int x, int y, int z) {
            return inside(x, y, z)
                    && solid(at(x, y - 1, z))
                    && at(x, y, z).passable()
                    && at(x, y + 1, z).passable();
        }

        /** Every place reachable from start; a step up only onto a stair, drops of up to three blocks. */
        boolean[] walk(int[] start) {
            boolean[] seen = new boolean[cells.length];
            if (!standable(start[0], start[1], start[2])) {
                return seen;
            }
            ArrayDeque<int[]> open = new ArrayDeque<>();
            open.add(start);
            seen[index(start[0], start[1], start[2])] = true;
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            while (!open.isEmpty()) {
                int[] c = open.poll();
                for (int[] d : dirs) {
                    int nx = c[0] + d[0];
                    int nz = c[2] + d[1];
                    // Tries one up, level, then up to three down, and takes the first that works,
                    // so each direction gives at most one place.
                    for (int dy = 1; dy >= -3; dy--) {
                        int ny = c[1] + dy;
                        if (!standable(nx, ny, nz)) {
                            continue;
                        }
                        // A step up must land on a stair and needs a passable block above the
                        // current head, at c[1]+2.
                        if (dy == 1 && (!at(nx, ny - 1, nz).stair() || !at(c[0], c[1] + 2, c[2]).passable())) {
                            continue;
                        }
                        boolean clearDrop = true;
                        // For a drop, the target column from the new head up to the current head
                        // must be passable; a level move skips the loop because dy < 0 fails.
                        for (int y = ny + 2; y <= c[1] + 1 && dy < 0; y++) {
                            clearDrop &= at(nx, y, nz).passable();
                        }
                        if (!clearDrop) {
                            continue;
                        }
                        int i = index(nx, ny, nz);
                        if (!seen[i]) {
                            seen[i] = true;
                            open.add(new int[]{nx, ny, nz});
                        }
                        // The loop stops even when the place was already seen, so lower options in
                        // that direction are never tried.
                        break;
                    }
                }
            }
            return seen;
        }

        /** Block light spread from every lit part through the clear parts, one level less per step. */
        int[] light() {
            int[] level = new int[cells.length];
            ArrayDeque<int[]> open = new ArrayDeque<>();
            for (int x = -HALF; x <= HALF; x++) {
                for (int z = -HALF; z <= HALF; z++) {
                    for (int y = minY; y < minY + height; y++) {
                        // Every emitting part seeds the queue with its own level, opaque ones
                        // included.
                        int l = cells[index(x, y, z)].light();
                        if (l > 0) {
                            level[index(x, y, z)] = l;
                            open.add(new int[]{x, y, z});
                        }
                    }
                }
            }
            int[][] dirs = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            while (!open.isEmpty()) {
                int[] c = open.poll();
                // Neighbours get one less than this cell; a cell at level 1 spreads nothing.
                int l = level[index(c[0], c[1], c[2])] - 1;
                if (l <= 0) {
                    continue;
                }
                for (int[] d : dirs) {
                    int nx = c[0] + d[0];
                    int ny = c[1] + d[1];
                    int nz = c[2] + d[2];
                    // Only clear cells receive light, so walls, roof and solid parts stay at 0
                    // unless they emit.
                    if (!inside(nx, ny, nz) || !cells[index(nx, ny, nz)].clear()) {
                        continue;
                    }
                    int i = index(nx, ny, nz);
                    // A cell is queued again only when its level rises, so overlapping sources
                    // keep the brightest value and the loop ends.
                    if (level[i] < l) {
                        level[i] = l;
                        open.add(new int[]{nx, ny, nz});
                    }
                }
            }
            return level;
        }
    }
}
