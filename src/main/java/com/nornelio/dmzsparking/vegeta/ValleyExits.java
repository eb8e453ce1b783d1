package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The points where the valley opens to the flats, and the rule by which a
 *  way from such an exit may cross the valley's edge. */
public final class ValleyExits {

    private ValleyExits() {
    }

    /**
     * dir is +1 or -1 and points from the seam towards the node. For seam 703 and dir 1, 704 is
     * the column beyond and 705 the node.
     */
    public record Exit(String name, int x, int z, int seamX, int dir) {
    }

    /** The valley exits: node position, seam column and the direction
     *  beyond the seam. */
    public static final List<Exit> EXITS = List.of(
            new Exit("talausgang_nord", 705, 40, 703, 1),
            new Exit("talausgang_sued", -1074, 648, -1072, -1));

    /** How far round an exit node a way may run through the pure valley. */
    static final int OPEN = 96;

    /** Whether a way may not pass a column: slice chunks are closed, the
     *  pure valley beyond OPEN from the exit too. */
    static boolean blocked(final boolean pure,
            final boolean sliceChunk, final double fromExit) {
        // A slice chunk blocks at any distance. The pure valley blocks only strictly beyond OPEN,
        // so exactly 96 is still open.
        return sliceChunk || pure && fromExit > ValleyExits.OPEN;
    }

    /** The exit standing at exactly this point, or null. */
    static Exit at(final int x, final int z) {
        for (final Exit e : ValleyExits.EXITS) {
            // Only an exact match counts; a point one block off gives null.
            if (e.x() == x && e.z() == z) return e;
        }
        return null;
    }

    private record Valley(int[] wall) implements FarRoadRules.Ground {

        /** Test ground: the pure valley lies west of x 0. */
        static boolean pure(final int x) {
            return x < 0;
        }

        /** Test ground: chunks from x -32 westward are slice chunks. */
        static boolean slice(final int x) {
            // floorDiv rounds down for negatives: x -17 lies in chunk -2 and counts as slice, x
            // -16 lies in chunk -1 and does not.
            return Math.floorDiv(x, 16) <= -2;
        }

        @Override
        public int floor(final int x, final int z) {
            /* Flat at 99, rising slowly east of x 10. */
            return x < 10 ? 99 : 99 + Math.min(6, (x - 10) / 30);
        }

        @Override
        public boolean wet(final int x, final int z) {
            return false;
        }

        @Override
        public boolean blocked(final int x, final int z) {
            // The distance is the straight line from the node held in wall.
            return ValleyExits.blocked(ValleyExits.Valley.pure(x),
                    ValleyExits.Valley.slice(x),
                    Math.hypot(x - this.wall[0], z - this.wall[1]));
        }
    }

    /** Checks the passability rule against a synthetic valley with a node
     *  at -15; returns what is wrong. */
    public static List<String> check() {
        final List<String> wrong = new ArrayList<>();
        // The boundary cases: 96 open, 96.5 closed, a slice chunk closed at distance 0, the belt
        // open at any distance.
        if (!ValleyExits.blocked(false, true, 0)
                || ValleyExits.blocked(true, false, 96)
                || !ValleyExits.blocked(true, false, 96.5)
                || ValleyExits.blocked(false, false, 1_000_000)) {
            wrong.add("the rule is not: a slice chunk closed, the pure" +
                    " valley open up to OPEN round the exit, the belt open");
        }
        // The node at x -15 is pure valley outside slice chunks. Its neighbour at -16 is the last
        // column before the slice chunks begin.
        final int[] node = { -15, 8 };
        final Valley ground = new Valley(node);
        final FarRoadRules.Node a =
                new FarRoadRules.Node(1, node[0], node[1], true);
        final FarRoadRules.Node b =
                new FarRoadRules.Node(2, 300, 40, true);
        final FarRoadRules.Route r = FarRoadRules.route(a, b, ground);
        if (r == null) {
            wrong.add("no way from the exit across the belt: "
                    + FarRoadRules.WHY.get());
            // Without a route the remaining checks have nothing to inspect.
            return wrong;
        }
        for (int i = 0; i < r.samples(); i++) {
            // Samples are rounded to the nearest column before they are tested.
            final int x = (int) Math.rint(r.sampleX(i));
            final int z = (int) Math.rint(r.sampleZ(i));
            if (Valley.slice(x)) {
                wrong.add("a sample in a slice chunk at " + x + " " + z);
                break;
            }
            if (Valley.pure(x)
                    && Math.hypot(x - node[0], z - node[1]) > OPEN) {
                wrong.add("a sample deep in the pure valley at "
                        + x + " " + z);
                break;
            }
        }
        final Map<Long, FarRoadRules.Column> cols =
                FarRoadRules.lay(List.of(r), ground, -64, -64, 320, 96, true);
        final Map<Long, FarRoadRules.Column> whole =
                FarRoadRules.lay(List.of(r), ground, -64, -64, 320, 96, false);
        if (!cols.equals(whole)) {
            wrong.add("laid chunk by chunk the exit's way differs from"
                    + " the whole");
        }
        /* The way's first column beyond the seam walks at the node's
         * ground. */
        final FarRoadRules.Column seam = cols.get(key(node[0] - 1, node[1]));
        // With floor 99 at the node, the feet must stand at 100.
        if (seam == null || !seam.walk()
                || FarRoadRules.feet(seam) != ground.floor(node[0], node[1]) + 1) {
            wrong.add("the way's first column beyond the seam does not walk at"
                    + " the node's ground (" + seam + ")");
        }
        /* And the way has no steps. */
        final List<String> steps = FarRoadRules.walkable(cols, "exit");
        if (!steps.isEmpty()) {
            wrong.add("the exit's way has steps: " + steps.get(0));
        }
        /* Control group: without the exit rule no way crosses the belt,
         * otherwise the rule shows nothing. */
        final FarRoadRules.Ground plain = new FarRoadRules.Ground() {
            @Override
            public int floor(final int x, final int z) {
                return ground.floor(x, z);
            }

            @Override
            public boolean wet(final int x, final int z) {
                return false;
            }

            @Override
            public boolean blocked(final int x, final int z) {
                // Closes everything west of x 68 whatever the exit, so no route may be found here.
                return x < 68;
            }
        };
        if (FarRoadRules.route(a, b, plain) != null) {
            wrong.add("the plain valley rule lays the exit's way too - the"
                    + " exit rule would prove nothing");
        }
        return wrong;
    }

    private static long key(final int x, final int z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x; z -1 fills only the
        // low half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Checks the exits against the valley data and the slice cells in the
     *  jar; returns what is wrong. */
    public static List<String> checkData() {
        final List<String> wrong = new ArrayList<>();
        final VegetaGround g = VegetaGround.get();
        final Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        // Missing data ends the check early with a single entry.
        if (g == null || slices.isEmpty()) {
            wrong.add("no valley data or no slice cells in this jar");
            return wrong;
        }
        for (final Exit e : ValleyExits.EXITS) {
            final int y = g.standing(e.x(), e.z());
            /* The node stands on pure valley ground outside slice chunks. */
            if (g.weight(e.x(), e.z()) != 1.0) {
                wrong.add(e.name() + ": the node is not in the pure valley");
            }
            if (slices.containsKey(SliceCells.pack(e.x() >> 4, e.z() >> 4))) {
                wrong.add(e.name() + ": the node stands in a slice chunk");
            }
            /* The seam column lies in a slice chunk, the column beyond it
             * does not. */
            if (!slices.containsKey(SliceCells.pack(e.seamX() >> 4, e.z() >> 4))) {
                wrong.add(e.name() + ": the seam column is in no slice chunk");
            }
            if (slices.containsKey(SliceCells.pack((e.seamX() + e.dir()) >> 4,
                    e.z() >> 4))) {
                wrong.add(e.name() + ": the column beyond the seam is in a"
                        + " slice chunk");
            }
            /* The seam's slice column holds cells just below and above the
             * node's standing height. */
            if (!SliceCells.has(slices, e.seamX(), y - 1, e.z())
                    || !SliceCells.has(slices, e.seamX(), y + 1, e.z())) {
                wrong.add(e.name() + ": the seam's slice column holds no road"
                        + " at the node's height " + y);
            }
            boolean belt = false;
            // Stops at the first column whose weight falls below 1.0. The diagonals spread half a
            // block sideways per step, with k / 2 rounding down.
            for (int k = 1; k <= OPEN && !belt; k++) {
                /* Within OPEN beyond the node the pure valley must end. */
                belt = g.weight(e.x() + e.dir() * k, e.z()) < 1.0
                        || g.weight(e.x() + e.dir() * k, e.z() + k / 2) < 1.0
                        || g.weight(e.x() + e.dir() * k, e.z() - k / 2) < 1.0;
            }
            if (!belt) {
                wrong.add(e.name() + ": no mixing belt within " + OPEN
                        + " beyond the node");
            }
        }
        /* Exit names must be unique. */
        final Map<String, Integer> names = new HashMap<>();
        // Counts each name; fewer keys than exits means a duplicate.
        for (final Exit e : ValleyExits.EXITS) names.merge(e.name(), 1, Integer::sum);
        if (names.size() != ValleyExits.EXITS.size()) {
            wrong.add("two exits share a name");
        }
        return wrong;
    }
}
