package com.nornelio.dmzsparking.farworld;

import java.util.ArrayList;
import java.util.List;

/**
 * Yardrat's layout, pure: which block code stands where. {@link YardratLand} writes it chunk by
 * chunk, {@link YardratMend} mends its seams, the training reads its pillars and figures.
 *
 * <p>The plateau lies at {@link YardratLand#UPPER}; south of the landing platform a canyon is cut
 * down to {@link YardratLand#FLOOR}, with a creek at its far side and fourteen pillars standing
 * in it. A ramp runs from the platform's south edge down to the canyon floor, a rail follows the
 * rim up to the start terrace, and north of the platform stands Pybara's hall with a tower at
 * each corner. Gravel ways join platform, hall and terrace.
 *
 * <p>Codes are those of {@link YardratLand#states()}: 0 leaves what is there, 1 is air, 2 stone,
 * 4 tuff, 5 calcite, 8 grass, 9 dirt, 10 clay, 11 gravel, 12 water, 14 to 16 and 18 the built
 * stone, 17 a slab's lower half, 25 the rail, 26 leaves, 28 and 29 grass and fern, 30 a lantern,
 * 42 the roof's slab.
 */
final class YardratPlan {

    private YardratPlan() {
    }

    // ---- the parts, in world coordinates ------------------------------------------------------

    /** The canyon: floor top at FLOOR, between its north and south rim. */
    static final int CANYON_N = -20, CANYON_S = 40, CANYON_W = -80, CANYON_E = 120;
    /** The creek along the canyon's south side. */
    static final int CREEK_N = 30, CREEK_S = 32;
    /** The ramp: from the platform's south edge (row -21) down to the floor. */
    static final int RAMP_HALF = 5, RAMP_HEAD = -21, RAMP_FOOT = 17;
    /** The rim's rail runs along this row, up to its last column by the terrace. */
    static final int RAIL_Z = -21, RAIL_W = -70, RAIL_LAST = 59;
    /** The start terrace, jutting out over the canyon. */
    static final int TERRACE_W = 60, TERRACE_E = 72, TERRACE_N = -30, TERRACE_S = -14;
    /** Pybara's hall. */
    static final int HALL_W = 30, HALL_E = 55, HALL_N = -90, HALL_S = -64, HALL_ROOF = 88;
    /** The hall's door in its south wall. */
    static final int DOOR_W = 41, DOOR_E = 44, DOOR_TOP = 82;
    /** The towers' height and radius. */
    static final int TOWER_TOP = 100;
    static final double TOWER_R = 2.5;
    /** Everything above this is left alone. */
    static final int SKY = 160;

    /**
     * The training pillars: x, z and the cap's height. Two rows of seven in the canyon, east of
     * the ramp; every cap above 88, so one standing on it is told from one on the floor.
     */
    static final int[][] PILLARS = pillars();

    /**
     * The yardrati at the ramp's foot: x, z, feet height, kind (0 plain, 1 green), variant and
     * yaw - all turned north to greet who comes down.
     */
    static final double[][] YARDRATS = {
            {-3.5, 21.5, 61.0, 0, 0, 180.0},
            {3.5, 21.5, 61.0, 1, 1, 180.0},
            {-7.5, 24.5, 61.0, 1, 2, 150.0},
            {7.5, 24.5, 61.0, 0, 3, 210.0}};

    private static int[][] pillars() {
        int[][] out = new int[14][];
        for (int i = 0; i < 14; i++) {
            int row = i / 7, col = i % 7;
            out[i] = new int[] {12 + col * 7, 2 + row * 10, 90 + (i * 5) % 9};
        }
        return out;
    }

    /** The chunk a column is built for; one per chunk, so a column knows its neighbours' rule. */
    record Area(int chunkX, int chunkZ) {
    }

    // ---- where things are -----------------------------------------------------------------------

    /** On the start terrace. */
    static boolean onStart(int x, int z) {
        return x >= TERRACE_W && x <= TERRACE_E && z >= TERRACE_N && z <= TERRACE_S;
    }

    /** On the landing platform's deck. */
    static boolean onPad(int x, int z) {
        return padDistanceSq(x, z) <= sq(YardratLand.PAD_R + 0.5);
    }

    private static double padDistanceSq(int x, int z) {
        return sq(x - YardratLand.PAD_X) + sq(z - YardratLand.PAD_Z);
    }

    /** On the deck's rail: its outer ring, open where the ramp leaves. */
    static boolean deckRail(int x, int z) {
        double d = padDistanceSq(x, z);
        return d > sq(YardratLand.PAD_R - 0.5) && d <= sq(YardratLand.PAD_R + 0.5) && !rampOpening(x, z);
    }

    private static boolean rampOpening(int x, int z) {
        return Math.abs(x - YardratLand.PAD_X) <= RAMP_HALF && z >= RAMP_HEAD - 3;
    }

    static boolean inCanyon(int x, int z) {
        return x >= CANYON_W && x <= CANYON_E && z >= CANYON_N && z <= CANYON_S;
    }

    static boolean onRamp(int x, int z) {
        return Math.abs(x - YardratLand.PAD_X) <= RAMP_HALF && z >= RAMP_HEAD && z <= RAMP_FOOT;
    }

    /** Half-block height of the ramp's walking face at row z: 80 at its head, 61 at its foot. */
    static double rampFeet(int z) {
        return (YardratLand.PAD_TOP + 1) - (z - RAMP_HEAD) / 2.0;
    }

    static boolean inHall(int x, int z) {
        return x >= HALL_W && x <= HALL_E && z >= HALL_N && z <= HALL_S;
    }

    private static boolean hallWall(int x, int z) {
        return inHall(x, z) && (x == HALL_W || x == HALL_E || z == HALL_N || z == HALL_S);
    }

    private static boolean inTower(int x, int z) {
        for (int[] c : new int[][] {{HALL_W, HALL_N}, {HALL_E, HALL_N}, {HALL_W, HALL_S}, {HALL_E, HALL_S}}) {
            if (sq(x - c[0]) + sq(z - c[1]) <= sq(TOWER_R)) return true;
        }
        return false;
    }

    private static boolean onRimRail(int x, int z) {
        // Left out over the platform (its own rail) and where the ramp leaves.
        return z == RAIL_Z && x >= RAIL_W && x <= RAIL_LAST && Math.abs(x - YardratLand.PAD_X) > YardratLand.PAD_R;
    }

    private static boolean onTerraceRail(int x, int z) {
        // The terrace's edges over the canyon.
        if (!onStart(x, z) || z < CANYON_N) return false;
        return z == TERRACE_S || x == TERRACE_W || x == TERRACE_E;
    }

    private static boolean onStartCircle(int x, int z) {
        return sq(x + 0.5 - YardratLand.START_X) + sq(z + 0.5 - YardratLand.START_Z) <= sq(YardratLand.START_R);
    }

    /** The gravel ways: platform to hall, platform to terrace. */
    private static boolean onWay(int x, int z) {
        boolean toHall = x >= DOOR_W && x <= DOOR_E && z > HALL_S && z <= -49;
        boolean alongPad = z >= -52 && z <= -49 && x >= 8 && x <= DOOR_E;
        boolean toTerrace = z >= -27 && z <= -25 && x > YardratLand.PAD_R && x < TERRACE_W;
        return toHall || alongPad || toTerrace;
    }

    private static int pillarAt(int x, int z) {
        for (int i = 0; i < PILLARS.length; i++) {
            if (Math.abs(x - PILLARS[i][0]) <= 1 && Math.abs(z - PILLARS[i][1]) <= 1) return i;
        }
        return -1;
    }

    /** Where a parked ship may not stand: the platform and its margin, ramp, canyon, terrace, hall. */
    static boolean shipKeepOff(int x, int z) {
        return padDistanceSq(x, z) <= sq(YardratLand.PAD_R + 3)
                || (x >= CANYON_W - 2 && x <= CANYON_E + 2 && z >= CANYON_N - 3 && z <= CANYON_S + 2)
                || (x >= TERRACE_W - 2 && x <= TERRACE_E + 2 && z >= TERRACE_N - 2 && z <= TERRACE_S + 2)
                || (x >= HALL_W - 4 && x <= HALL_E + 4 && z >= HALL_N - 4 && z <= HALL_S + 4);
    }

    // ---- the column -----------------------------------------------------------------------------

    /** Fills {@code column} (indexed by y) with the codes of the column at x, z. */
    static void column(Area area, int x, int z, int[] column) {
        java.util.Arrays.fill(column, 0);
        int top = Math.min(column.length - 1, SKY);
        // The plateau's body: stone, then calcite banded with tuff, dirt and grass on top.
        int upper = YardratLand.UPPER;
        for (int y = 1; y <= top; y++) {
            column[y] = y > upper ? 1 : y == upper ? 8 : y > upper - 4 ? 9 : y >= 50 ? (y % 6 < 2 ? 4 : 5) : 2;
        }
        if (inCanyon(x, z) && !onStart(x, z)) {
            canyon(x, z, column, top);
        } else if (onStart(x, z)) {
            terrace(x, z, column);
        } else if (onRamp(x, z)) {
            // The ramp's head row lies on the plateau: the deck carried out to where it drops.
            column[YardratLand.PAD_TOP] = 18;
        } else if (onPad(x, z)) {
            column[YardratLand.PAD_TOP] = 18;
            if (deckRail(x, z)) column[YardratLand.PAD_TOP + 1] = 25;
        } else if (inTower(x, z)) {
            // Inside the hall the tower starts at the roof, so the room keeps its corner lanterns.
            boolean inside = inHall(x, z) && !hallWall(x, z);
            if (inside) hall(x, z, column);
            for (int y = inside ? HALL_ROOF : upper + 1; y <= TOWER_TOP; y++) column[y] = 16;
            column[TOWER_TOP + 1] = 30;
        } else if (inHall(x, z)) {
            hall(x, z, column);
        } else if (onWay(x, z)) {
            column[upper] = 11;
        } else if (onRimRail(x, z)) {
            column[upper + 1] = 25;
        } else {
            // Grass, fern and the odd bush on the open plateau, the same on every build.
            int h = hash(x, z) & 1023;
            if (h < 120) column[upper + 1] = 28;
            else if (h < 150) column[upper + 1] = 29;
            else if (h < 160) column[upper + 1] = 26;
        }
    }

    private static void canyon(int x, int z, int[] column, int top) {
        int floor = YardratLand.FLOOR;
        for (int y = floor + 1; y <= top; y++) column[y] = 1;
        boolean creek = z >= CREEK_N && z <= CREEK_S;
        column[floor] = creek ? 12 : (hash(x, z) & 7) == 0 ? 11 : 8;
        column[floor - 1] = creek ? 10 : 9;
        column[floor - 2] = creek ? 10 : 9;
        if (onRamp(x, z)) {
            double feet = rampFeet(z);
            int full = (int) Math.floor(feet) - 1;
            for (int y = floor; y <= full; y++) column[y] = 5;
            // A walking face on a half block is a slab's lower half above the last full block.
            if (feet - Math.floor(feet) > 0.25) column[full + 1] = 17;
            return;
        }
        int p = pillarAt(x, z);
        if (p >= 0) {
            int cap = PILLARS[p][2];
            boolean middle = x == PILLARS[p][0] && z == PILLARS[p][1];
            // A broad foot of tuff, a calcite neck, and the cap one stands on.
            for (int y = floor + 1; y <= cap - 5; y++) column[y] = 4;
            if (middle) {
                for (int y = cap - 4; y < cap; y++) column[y] = 5;
                column[cap] = 18;
            }
            return;
        }
        if (!creek && (hash(x, z) & 15) == 3) column[floor + 1] = 28;
    }

    private static void terrace(int x, int z, int[] column) {
        int deck = YardratLand.HALL_FLOOR;
        // Over the canyon the terrace stands on a calcite bastion from the floor up.
        int from = z >= CANYON_N ? YardratLand.FLOOR - 2 : YardratLand.UPPER - 3;
        for (int y = from; y < deck; y++) column[y] = 5;
        for (int y = deck + 1; y <= deck + 12; y++) column[y] = 1;
        column[deck] = onStartCircle(x, z) ? 18 : 16;
        if (onTerraceRail(x, z)) column[deck + 1] = 25;
    }

    private static void hall(int x, int z, int[] column) {
        int floor = YardratLand.HALL_FLOOR;
        column[floor] = 14;
        for (int y = floor + 1; y < HALL_ROOF; y++) column[y] = 1;
        if (hallWall(x, z)) {
            boolean door = z == HALL_S && x >= DOOR_W && x <= DOOR_E;
            for (int y = floor + 1; y < HALL_ROOF; y++) column[y] = door && y <= DOOR_TOP ? 1 : 15;
        } else if ((x == HALL_W + 1 || x == HALL_E - 1) && (z == HALL_N + 1 || z == HALL_S - 1)) {
            column[floor + 1] = 30;
        }
        column[HALL_ROOF] = 42;
    }

    // ---- seams ----------------------------------------------------------------------------------

    /**
     * The cells whose blocks join their neighbours and may have been built without the
     * neighbour across a chunk seam: rails on a seam and the ramp's head row. Each is
     * {x, y, z, code as generated, code mended}; mending places the same block again, with its
     * neighbours in place.
     */
    static List<int[]> seamCells() {
        List<int[]> out = new ArrayList<>();
        int[] column = new int[320];
        for (int x = CANYON_W - 10; x <= CANYON_E; x++) {
            for (int z = YardratLand.PAD_Z - YardratLand.PAD_R - 1; z <= TERRACE_S; z++) {
                boolean head = z == RAMP_HEAD && Math.abs(x - YardratLand.PAD_X) <= RAMP_HALF;
                boolean rail = onRimRail(x, z) || onTerraceRail(x, z) || (onPad(x, z) && deckRail(x, z));
                boolean seam = (x & 15) == 0 || (x & 15) == 15 || (z & 15) == 0 || (z & 15) == 15;
                // The rail's ends are mended too: the last column meets the terrace's rail.
                boolean end = onRimRail(x, z) && (x == RAIL_W || x == RAIL_LAST);
                if (!head && !(rail && (seam || end))) continue;
                column(new Area(x >> 4, z >> 4), x, z, column);
                for (int y = YardratLand.FLOOR; y <= YardratLand.PAD_TOP + 2; y++) {
                    if (column[y] == 25 || (head && y == YardratLand.PAD_TOP)) {
                        out.add(new int[] {x, y, z, column[y], column[y]});
                    }
                }
            }
        }
        return out;
    }

    // ---- the self-check -------------------------------------------------------------------------

    /** Walks the ways, doors and pillars; one line per fault. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        int[] c = new int[320];
        // The platform: a deck at its top with room above, in its middle.
        column(new Area(0, -3), YardratLand.PAD_X, YardratLand.PAD_Z, c);
        if (c[YardratLand.PAD_TOP] != 18 || c[YardratLand.PAD_TOP + 1] != 1 || c[YardratLand.PAD_TOP + 2] != 1) {
            wrong.add("the platform has no deck at " + YardratLand.PAD_TOP + " or no room above it");
        }
        // The ramp: from the platform down to the floor, never more than half a block a row.
        double before = YardratLand.PAD_TOP + 1;
        for (int z = RAMP_HEAD; z <= RAMP_FOOT + 1; z++) {
            column(new Area(YardratLand.PAD_X >> 4, z >> 4), YardratLand.PAD_X, z, c);
            double feet = feetAt(YardratLand.PAD_X, z, c);
            if (Math.abs(feet - before) > 0.5 + 1e-9) {
                wrong.add("the ramp steps " + (feet - before) + " at row " + z);
                break;
            }
            before = feet;
        }
        if (before != YardratLand.FLOOR + 1) wrong.add("the ramp does not reach the canyon floor (ends at " + before + ")");
        // The pillars: fourteen, each cap above 88 with room on it, apart, in the canyon.
        if (PILLARS.length != 14) wrong.add("there are " + PILLARS.length + " pillars, not fourteen");
        for (int i = 0; i < PILLARS.length; i++) {
            int[] p = PILLARS[i];
            column(new Area(p[0] >> 4, p[1] >> 4), p[0], p[1], c);
            if (p[2] <= 88 || c[p[2]] != 18 || c[p[2] + 1] != 1 || c[p[2] + 2] != 1 || !inCanyon(p[0], p[1])
                    || onRamp(p[0], p[1])) {
                wrong.add("pillar " + i + " has no free cap above 88 in the canyon");
            }
            for (int j = i + 1; j < PILLARS.length; j++) {
                if (Math.hypot(p[0] - PILLARS[j][0], p[1] - PILLARS[j][1]) < 5) {
                    wrong.add("pillars " + i + " and " + j + " stand too close");
                }
            }
        }
        // The start: the circle on the terrace, the way back beside it, both at the deck.
        int sx = (int) Math.floor(YardratLand.START_X), sz = (int) Math.floor(YardratLand.START_Z);
        column(new Area(sx >> 4, sz >> 4), sx, sz, c);
        if (!onStart(sx, sz) || c[YardratLand.HALL_FLOOR] != 18 || c[YardratLand.HALL_FLOOR + 1] != 1
                || feetAt(sx, sz, c) != YardratLand.START_Y) {
            wrong.add("the start circle is not on the terrace at " + YardratLand.START_Y);
        }
        // The hall: Pybara's floor, room to stand, the door open.
        int px = (int) Math.floor(YardratLand.PYBARA_X), pz = (int) Math.floor(YardratLand.PYBARA_Z);
        column(new Area(px >> 4, pz >> 4), px, pz, c);
        if (!inHall(px, pz) || feetAt(px, pz, c) != YardratLand.PYBARA_Y || c[81] != 1 || c[82] != 1) {
            wrong.add("Pybara has no floor or no room in his hall");
        }
        column(new Area(DOOR_W >> 4, HALL_S >> 4), DOOR_W + 1, HALL_S, c);
        if (c[YardratLand.HALL_FLOOR + 1] != 1 || c[YardratLand.HALL_FLOOR + 2] != 1) {
            wrong.add("the hall's door is shut");
        }
        // The ways: gravel from the platform to the hall's door and to the terrace.
        for (int z = HALL_S + 1; z <= -49; z++) {
            column(new Area(DOOR_W >> 4, z >> 4), DOOR_W + 1, z, c);
            if (c[YardratLand.UPPER] != 11 || c[YardratLand.UPPER + 1] != 1) {
                wrong.add("the way to the hall breaks at row " + z);
                break;
            }
        }
        // The yardrati stand on ground with room for their feet.
        for (double[] y : YARDRATS) {
            int x = (int) Math.floor(y[0]), z = (int) Math.floor(y[1]);
            column(new Area(x >> 4, z >> 4), x, z, c);
            if (feetAt(x, z, c) != y[2] || y.length < 6) wrong.add("a yardrat does not stand at " + y[2]);
        }
        // The seams: every mended cell holds what the build writes there.
        for (int[] cell : seamCells()) {
            column(new Area(cell[0] >> 4, cell[2] >> 4), cell[0], cell[2], c);
            if (c[cell[1]] != cell[3]) {
                wrong.add("seam cell " + cell[0] + " " + cell[1] + " " + cell[2] + " is not as built");
                break;
            }
        }
        if (!shipKeepOff(YardratLand.PAD_X, YardratLand.PAD_Z) || shipKeepOff(-200, -200)) {
            wrong.add("ships are kept off the open plateau or let onto the platform");
        }
        return wrong;
    }

    /**
     * Where one stands on the column: on the lowest solid code from the canyon floor up with two
     * free codes above it, half a block higher on a slab.
     */
    private static double feetAt(int x, int z, int[] column) {
        int top = Math.min(column.length - 3, SKY);
        for (int y = YardratLand.FLOOR - 1; y <= top; y++) {
            if (solid(column[y]) && !solid(column[y + 1]) && !solid(column[y + 2])) {
                int code = column[y];
                return code == 17 || code == 19 || code == 21 || code == 42 ? y + 0.5 : y + 1;
            }
        }
        return 0;
    }

    private static boolean solid(int code) {
        return code != 0 && code != 1 && code != 28 && code != 29 && code != 30 && code != 12 && code != 41;
    }

    private static double sq(double v) {
        return v * v;
    }

    /** A stable hash of a column, for the scattered plants. */
    private static int hash(int x, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ 0x59A4D2A7L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return (int) (h ^ (h >>> 31));
    }
}
