package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Site rules for the rock forms of {@link FelslandForms}: a form's footprint must stay clear of
 * the valley, the slice cells, the north road and the far ways. Also holds the self-checks of
 * these rules.
 */
public final class FelslandSites {

    /**
     * Way and far-way settings of this class; none of them is read in the code here.
     */
    static final int WAY_GAP = 1;
    static final int WAY_QUERY = 3;
    static final long FAR_WAY_SEED = 1L;

    private FelslandSites() {}

    /**
     * x goes in the high 32 bits and z in the low 32. z is masked so that a negative z does not
     * fill the high half with its sign. For example, pack(0, -1) is 0x0000_0000_ffff_ffff; without
     * the mask it would be -1, which unpacks as x = -1.
     */
    static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }

    /**
     * Whether a box stays clear of the valley (with a margin that grows with the box), of every
     * slice cell, and of the road's columns within nine blocks.
     */
    static boolean clearOfValley(VegetaGround g, Map<Long, SliceCells.Chunk> slices, Set<Long> road,
            int minX, int minZ, int maxX, int maxZ) {
        if (g != null) {
            // Distance from the box's centre to the valley, against 64 plus one and a half
            // times the box's half size.
            double fx = (minX + maxX) * 0.5;
            double fz = (minZ + maxZ) * 0.5;
            double foot = Math.max(maxX - minX, maxZ - minZ) * 0.5;
            // The margin grows with the box. A box from 0 to 20 has foot 10 and must lie at least
            // 79 from the valley; a 17-wide box (foot 8) needs 76.
            if (g.regions().distance(fx, fz) < 64 + 1.5 * foot) return false;
        }
        // No slice cell anywhere in the box's columns, over the whole height of the level:
        if (SliceCells.any(slices, minX, maxX, -64, 319, minZ, maxZ)) {
            return false;
        }
        // No road column within nine blocks - only read when the box is near the road at all.
        if (!road.isEmpty() && nearRoad(road, minX - 9, minZ - 9, maxX + 9, maxZ + 9)) {
            // This scans every column of the box grown by nine on each side. A 10 by 10 box costs
            // 28 × 28 = 784 lookups, which is why the bounds test comes first.
            for (int x = minX - 9; x <= maxX + 9; x++) {
                for (int z = minZ - 9; z <= maxZ + 9; z++) {
                    if (road.contains(pack(x, z))) return false;
                }
            }
        }
        return true;
    }

    // Whether the box overlaps the bounding box of the road columns; the bounds are computed once
    // per road set and cached.
    private static synchronized boolean nearRoad(Set<Long> road, int minX, int minZ, int maxX, int maxZ) {
        if (boundsOf != road) {
            // For an empty set the bounds stay inverted ({MAX, MAX, MIN, MIN}), and the overlap
            // test below is then always false.
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (long k : road) {
                int x = (int) (k >> 32);
                int z = (int) k;
                b[0] = Math.min(b[0], x);
                b[1] = Math.min(b[1], z);
                b[2] = Math.max(b[2], x);
                b[3] = Math.max(b[3], z);
            }
            // {min x, min z, max x, max z}
            bounds = b;
            boundsOf = road;
        }
        return maxX >= bounds[0] && minX <= bounds[2] && maxZ >= bounds[1] && minZ <= bounds[3];
    }

    private static Set<Long> boundsOf;

    private static int[] bounds;

    /**
     * Whether a box stays clear of the far ways: no sample point of a way may lie within the
     * reach of the box's column nearest to it.
     */
    static boolean clearOfFarWays(List<FarRoadRules.Route> routes, int minX, int minZ, int maxX, int maxZ) {
        double reach = 4.5;
        for (FarRoadRules.Route r : routes) {
            if (!r.touches(minX - 3, minZ - 3, maxX + 3, maxZ + 3)) continue;
            // Each sample is measured against the box's column closest to it.
            for (int i = 0, n = r.samples(); i < n; i++) {
                double sx = r.sampleX(i);
                double sz = r.sampleZ(i);
                // Clamping the sample's column into the box gives the box column nearest to the
                // sample. For example, sample (10.2, 3.7) against box 0..5 by 0..5 gives column
                // (5, 3), at distance √(4.7² + 0.2²) ≈ 4.70 from that column's centre, which is
                // outside the reach.
                int cx = Math.max(minX, Math.min(maxX, (int) Math.floor(sx)));
                int cz = Math.max(minZ, Math.min(maxZ, (int) Math.floor(sz)));
                if (Math.hypot(cx + 0.5 - sx, cz + 0.5 - sz) <= reach) return false;
            }
        }
        return true;
    }

    /**
     * The same rule as {@link #clearOfFarWays}, judged column by column; the self-check compares
     * the two.
     */
    static boolean clearOfFarWaysByColumn(List<FarRoadRules.Route> routes, int minX, int minZ, int maxX, int maxZ) {
        double reach = 4.5;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (FarRoadRules.near(routes, x, z, reach)) return false;
            }
        }
        return true;
    }

    /**
     * Checks the placement of rock forms against the world data: forms only in the south-west
     * and west, none reaching the valley or standing by the north road, and {@link #clearOfValley}
     * refusing boxes on the valley's rim, on Bardock's village and beside the road. Returns what
     * is wrong; an empty list when it holds.
     */
    public static List<String> checkWorldData() {
        return checkWorldData(RoadClearance.columns());
    }

    /**
     * Runs over a fixed seed, so the counts and failures are repeatable from run to run.
     */
    static List<String> checkWorldData(Set<Long> road) {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        VegetaGround g = VegetaGround.get();
        if (g == null) {
            wrong.add("no valley data in this jar");
            return wrong;
        }
        Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        // Without slice cells or road columns every count below would be meaningless.
        if (slices.isEmpty() || road.isEmpty()) {
            wrong.add("slice cells or road columns did not read");
            return wrong;
        }
        // Count the accepted forms per sector and per kind over a fixed seed:
        long seed = 1234567L;
        int lim = 112;
        // Indexed by col.sector(); only sectors 0 to 4 are counted.
        int[] bySector = new int[5];
        Map<FelslandForms.Kind, Integer> byKind = new EnumMap<>(FelslandForms.Kind.class);
        int nearVillage = 0;
        // 225 × 225 candidates, from -112 to 112 on each axis.
        for (int cx = -lim; cx <= lim; cx++) {
            for (int cz = -lim; cz <= lim; cz++) {
                FelslandForms.Candidate f = FelslandForms.candidate(seed, cx, cz);
                // A candidate that fails at density 2 is dropped before its region is looked up.
                if (!FelslandForms.wins(seed, f) || !FelslandForms.accepted(seed, f, 2)) continue;
                VegetaRegions.Column col = g.regions().column(f.x(), f.z());
                // Density 2 in level-9 squares, 1 in level-5 squares of sector 3, else 0:
                int density = col.code() == 9 ? 2 : (col.code() == 5 && col.sector() == 3) ? 1 : 0;
                if (!FelslandForms.accepted(seed, f, density)) continue;
                int fp = (int) Math.ceil(f.kind().footprint());
                if (!clearOfValley(g, slices, road, f.x() - fp, f.z() - fp, f.x() + fp, f.z() + fp)) continue;
                bySector[col.sector()]++;
                byKind.merge(f.kind(), 1, Integer::sum);
                // This is the same centre as nearVillageInValley, within 300 on both axes.
                if (Math.abs(f.x() + 560) < 300 && Math.abs(f.z() - 480) < 300) nearVillage++;
                // No column of an accepted footprint may touch the valley:
                for (int x = f.x() - fp; x <= f.x() + fp; x++) {
                    for (int z = f.z() - fp; z <= f.z() + fp; z++) {
                        // This is stricter than clearOfValley: every column of the footprint must
                        // have no valley weight and lie at least 64 from the valley, not just the
                        // centre.
                        if (g.weight(x, z) > 0.0 || g.regions().distance(x, z) < 64) {
                            wrong.add("a " + f.kind() + " at " + f.x() + " " + f.z()
                                    + " reaches the valley at " + x + " " + z);
                            return wrong;
                        }
                    }
                }
                // Nor may a road column lie within nine blocks of it:
                int rf = fp + 9;
                // The nearRoad test does not change across iterations; when the grown footprint
                // misses the road's bounds, the loop runs zero times.
                for (int x = f.x() - rf; nearRoad(road, f.x() - rf, f.z() - rf, f.x() + rf, f.z() + rf)
                        && x <= f.x() + rf; x++) {
                    for (int z = f.z() - fp - 9; z <= f.z() + fp + 9; z++) {
                        if (road.contains(pack(x, z))) {
                            wrong.add("a " + f.kind() + " at " + f.x() + " " + f.z() + " stands by the north road");
                            return wrong;
                        }
                    }
                }
            }
        }
        if (bySector[0] + bySector[1] + bySector[2] > 0) {
            wrong.add("rock forms in the north, east or south: " + bySector[0] + " / " + bySector[1]
                    + " / " + bySector[2]);
        }
        if (bySector[3] < 300 || bySector[4] < 10) {
            wrong.add("too few rock forms: south-west " + bySector[3] + ", west " + bySector[4]);
        }
        if (byKind.size() < FelslandForms.Kind.values().length) {
            wrong.add("not every kind of rock form stands in the rock land: " + byKind.keySet());
        }
        // Forms near the village are only wrong if the valley's hold reaches it:
        if (nearVillage > 0 && nearVillageInValley(g)) {
            wrong.add(nearVillage + " rock forms within 300 of Bardock's village, which lies in the valley's hold");
        }
        // Walk out of the valley in several directions to its rim; a box there must be refused:
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {-1, 1}}) {
            // The walk starts at (40, 30). It stops at the first column with no valley weight, or
            // at 4000 on either axis, so it always ends.
            int x = 40, z = 30;
            for (; g.weight(x, z) > 0.0 && Math.abs(x) < 4000 && Math.abs(z) < 4000; x += d[0], z += d[1]) {}
            // With no slices and no road, only the valley rule can refuse this box.
            if (clearOfValley(g, Map.of(), Set.of(), x - 8, z - 8, x + 8, z + 8)) {
                wrong.add("a box on the valley's rim at " + x + " " + z + " is not refused");
            }
        }
        // The village's slices alone must refuse a box on it:
        if (clearOfValley(null, slices, road, -580, 460, -540, 500)) {
            wrong.add("a box on Bardock's village (-580 460 .. -540 500) is not refused by its slices");
        }
        // And the road alone must refuse a box beside it:
        long any = road.iterator().next();
        int rx = (int) (any >> 32), rz = (int) any;
        // The box's corner lies 3 blocks off a known road column on both axes, well inside the
        // nine-block reach.
        if (clearOfValley(null, Collections.emptyMap(), road, rx + 3, rz + 3, rx + 20, rz + 20)) {
            wrong.add("a box beside the north road (" + rx + " " + rz + ") is not refused");
        }
        // Written only when the check runs to the end; an early return leaves the previous text in
        // place.
        counts = "south-west " + bySector[3] + ", west " + bySector[4] + " forms within 3 600 (" + byKind + ")";
        return wrong;
    }

    // Whether the valley's hold reaches Bardock's village.
    private static boolean nearVillageInValley(VegetaGround g) {
        return g.weight(-560, 480) > 0.0;
    }

    /**
     * The form counts of the last {@link #checkWorldData}; empty until it has run.
     */
    private static volatile String counts = "";

    public static String counts() {
        return counts;
    }

    /** One run of the test field: the rock left and the forms placed, keyed by position. */
    private record FieldRun(FelslandForms.TestLand land, Map<Long, FelslandForms.Shape> shapes) {}

    // Decorates the test chunks in the given order; each chunk's way columns are then cleared of
    // rock. With coupling, a form is only allowed where it is clear of the far ways.
    private static FieldRun field(long seed, int[][] order, FelslandForms.TestLand.Ground hills,
            List<FarRoadRules.Route> ways, Map<Long, FarRoadRules.Column> columns, boolean coupled) {
        // Each run starts from fresh land, so the two orders of a pair do not share rock.
        FelslandForms.TestLand land = new FelslandForms.TestLand(hills, (x, z) -> false);
        FelslandForms.Site site = new FelslandForms.Site() {
            @Override
            public int density(int x, int z) {
                return 2;
            }

            @Override
            public boolean free(int x0, int z0, int x1, int z1) {
                if (!coupled) return true;
                // Only the ways near the box are judged:
                List<FarRoadRules.Route> touching = new ArrayList<>();
                for (FarRoadRules.Route r : ways) {
                    if (r.touches(x0 - 3, z0 - 3, x1 + 3, z1 + 3)) touching.add(r);
                }
                return clearOfFarWays(touching, x0, z0, x1, z1);
            }
        };
        Map<Long, FelslandForms.Shape> shapes = new HashMap<>();
        for (int[] ch : order) {
            FelslandForms.Shape s = FelslandForms.decorate(seed, ch[0], ch[1], site, land);
            // A shape at a position already held replaces the one there.
            if (s != null) shapes.put(pack(s.x(), s.z()), s);
            for (int x = ch[0] * 16; x < ch[0] * 16 + 16; x++) {
                for (int z = ch[1] * 16; z < ch[1] * 16 + 16; z++) {
                    var c = columns.get(pack(x, z));
                    if (c == null) continue;
                    // A parapet column is cleared to one above its top; any other column is
                    // cleared to its clearTo.
                    int to = c.parapet() ? c.top() + 1 : c.clearTo();
                    for (int y = c.bankFrom(); y <= to; y++) land.rock.remove(FelslandForms.TestLand.key(x, y, z));
                }
            }
        }
        return new FieldRun(land, shapes);
    }

    // {x, y, z} of a TestLand key.
    private static int[] unkey(long k) {
        // Reads x from the top 26 bits and z from the 26 bits above bit 12, both sign-extended by
        // the shift left then right by 6. y is the low 12 bits less 2048, so it ranges from -2048
        // to 2047.
        return new int[]{(int) (k >>> 38) << 6 >> 6, (int) (k & 0xfff) - 2048, (int) (k >>> 12 & 0x3ff_ffff) << 6 >> 6};
    }

    // Rock blocks standing on a way column, or, with beside, right next to one.
    private static int onWays(FelslandForms.TestLand land, Map<Long, FarRoadRules.Column> columns, boolean beside) {
        int n = 0;
        for (long k : land.rock.keySet()) {
            int[] p = unkey(k);
            if (columns.containsKey(pack(p[0], p[2]))) n++;
            else if (beside && (columns.containsKey(pack(p[0] + 1, p[2])) || columns.containsKey(pack(p[0] - 1, p[2]))
                    || columns.containsKey(pack(p[0], p[2] + 1)) || columns.containsKey(pack(p[0], p[2] - 1)))) n++;
        }
        return n;
    }

    // Rock blocks not connected to the ground. The ground is the hillside, or a way column's top
    // (one higher where it has a parapet).
    private static int floatingRock(FelslandForms.TestLand land, FelslandForms.TestLand.Ground hills,
            Map<Long, FarRoadRules.Column> columns) {
        Set<Long> seen = new HashSet<>();
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
        for (long k : land.rock.keySet()) {
            int[] p = unkey(k);
            var c = columns.get(pack(p[0], p[2]));
            // A column with no way uses the hillside alone, since MIN_VALUE never wins the max.
            int support = Math.max(hills.at(p[0], p[2]), c == null ? Integer.MIN_VALUE
                    : c.parapet() ? c.top() + 1 : c.top());
            // The seeds are blocks resting on the support or below it. The flood then spreads over
            // the six face neighbours, and whatever it does not reach floats.
            if (p[1] - 1 <= support) {
                seen.add(k);
                queue.add(p);
            }
        }
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                long k = FelslandForms.TestLand.key(p[0] + d[0], p[1] + d[1], p[2] + d[2]);
                if (land.rock.containsKey(k) && seen.add(k)) queue.add(new int[]{p[0] + d[0], p[1] + d[1], p[2] + d[2]});
            }
        }
        return land.rock.size() - seen.size();
    }

    static List<String> checkFarWays() {
        return checkFarWays(FAR_WAY_SEED);
    }

    /**
     * Checks the coupling of rock forms to the far ways on a test field: with it, any chunk order
     * gives the same rock, no rock stands on or beside a way and none floats; the fast rule agrees
     * with the column-by-column one; and without the coupling the field does show those faults.
     * Returns what is wrong; an empty list when it holds.
     */
    static List<String> checkFarWays(long seed) {
        List<String> wrong = new ArrayList<>();
        FelslandForms.TestLand.Ground hills = FelslandForms.grounds()[2];
        // Never wet and never blocked, so the ways depend on the hill heights alone.
        FarRoadRules.Ground floor = new FarRoadRules.Ground() {
            public int floor(int x, int z) {
                return hills.at(x, z);
            }

            public boolean wet(int x, int z) {
                return false;
            }

            public boolean blocked(int x, int z) {
                return false;
            }
        };
        // Two test ways crossing the field:
        FarRoadRules.Node[][] ends = {
                {new FarRoadRules.Node(1, -24, -18, true), new FarRoadRules.Node(2, 282, 272, true)},
                {new FarRoadRules.Node(3, -22, 176, true), new FarRoadRules.Node(4, 284, 178, true)}};
        List<FarRoadRules.Route> raw = new ArrayList<>();
        for (var e : ends) {
            FarRoadRules.Route r = FarRoadRules.route(e[0], e[1], floor);
            if (r == null) {
                wrong.add("far ways: the test way " + e[0].key() + "-" + e[1].key() + " was not laid ("
                        + FarRoadRules.WHY.get() + ")");
                return wrong;
            }
            raw.add(r);
        }
        List<FarRoadRules.Route> ways = new ArrayList<>();
        for (FarRoadRules.Route r : raw) if (FarRoadRules.keep(r, raw)) ways.add(r);

        // The lay area of -48 to 303 covers the 16 × 16 test chunks (blocks 0 to 255) with 48 to
        // spare on each side.
        Map<Long, FarRoadRules.Column> columns = FarRoadRules.lay(ways, floor, -48, -48, 303, 303, true);
        int[][] forward = new int[256][], backward = new int[256][];
        for (int i = 0; i < 256; i++) {
            forward[i] = new int[]{i / 16, i % 16};
            // Every chunk appears once in each order. Forward walks z fastest, starting (0,0),
            // (0,1); backward walks x fastest from the far corner, (15,15), (14,15).
            backward[i] = new int[]{15 - i % 16, 15 - i / 16};
        }
        FieldRun a = field(seed, forward, hills, ways, columns, true);
        FieldRun b = field(seed, backward, hills, ways, columns, true);
        if (!a.land().rock.equals(b.land().rock)) {
            wrong.add("far ways: with the coupling another order of chunks gives other rock");
        }
        int on = onWays(a.land(), columns, true) + onWays(b.land(), columns, true);
        if (on > 0) wrong.add("far ways: " + on + " rock blocks on a far way or right beside it");
        int fl = floatingRock(a.land(), hills, columns) + floatingRock(b.land(), hills, columns);
        if (fl > 0) wrong.add("far ways: " + fl + " rock blocks float");
        // Every way column, and every column beside one, must refuse a one-column form:
        for (var e : columns.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            for (int[] d : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                // A one-column box on each way column and on each of its four neighbours.
                if (clearOfFarWays(ways, x + d[0], z + d[1], x + d[0], z + d[1])) {
                    wrong.add("far ways: the column " + (x + d[0]) + " " + (z + d[1])
                            + (d[0] == 0 && d[1] == 0 ? " of a way" : " beside a way") + " does not refuse a form");
                    return wrong;
                }
            }
        }
        // The fast rule must give the same verdict as the column-by-column rule on boxes of
        // varying size across the field:
        int compared = 0;
        for (int x = -40; x <= 290; x += 11) {
            for (int z = -40; z <= 290; z += 13) {
                // For example, at x = z = -40: -1920 mod 13 = 4, so h = 8.
                int h = 4 + Math.floorMod(x * 31 + z * 17, 13); // half size 4..16
                compared++;
                if (clearOfFarWays(ways, x - h, z - h, x + h, z + h)
                        != clearOfFarWaysByColumn(ways, x - h, z - h, x + h, z + h)) {
                    wrong.add("far ways: the fast rule and the column-by-column rule differ on the box round "
                            + x + " " + z + " (half " + h + ")");
                    return wrong;
                }
            }
        }
        // The same field without the coupling, to show that the test can fail:
        FieldRun loose = field(seed, forward, hills, ways, columns, false);
        FieldRun looseBack = field(seed, backward, hills, ways, columns, false);
        int refused = 0, edge = 0, corner = 0;
        for (FelslandForms.Shape s : loose.shapes().values()) {
            // A refused form is one placed without the coupling but absent at the same position
            // with it.
            if (a.shapes().containsKey(pack(s.x(), s.z()))) continue;
            refused++;
            // Whether the way columns in the refused footprint lie in a chunk beside the form's
            // own (across an edge) or diagonal to it (across a corner):
            int f = (int) Math.ceil(s.kind().footprint());
            // The shift by 4 gives the chunk coordinate and rounds negatives down (-1 >> 4 is -1).
            int ox = s.x() >> 4, oz = s.z() >> 4;
            boolean acrossEdge = false, acrossCorner = false;
            for (int x = s.x() - f; x <= s.x() + f; x++) {
                for (int z = s.z() - f; z <= s.z() + f; z++) {
                    if (!columns.containsKey(pack(x, z))) continue;
                    boolean otherX = x >> 4 != ox;
                    boolean otherZ = z >> 4 != oz;
                    // Across an edge when exactly one axis leaves the form's chunk; across a
                    // corner when both do.
                    acrossEdge |= otherX != otherZ;
                    acrossCorner |= otherX && otherZ;
                }
            }
            if (acrossEdge) edge++;
            if (acrossCorner) corner++;
        }
        // Fewer than 6 kept forms, or no refusal of each kind, leaves the order test without
        // weight.
        if (a.shapes().size() < 6 || refused == 0 || edge == 0 || corner == 0) {
            wrong.add("far ways: the field holds " + a.shapes().size() + " forms, " + refused
                    + " refused for a way, " + edge + " for one across a chunk edge, " + corner
                    + " across a corner - too few to judge");
        }
        int looseOn = onWays(loose.land(), columns, false) + onWays(looseBack.land(), columns, false);
        int looseFloat = floatingRock(loose.land(), hills, columns)
                + floatingRock(looseBack.land(), hills, columns);
        // The uncoupled field must show rock on the ways, floating rock and a difference between
        // orders; otherwise the checks above prove nothing.
        if (looseOn == 0 || looseFloat == 0 || loose.land().rock.equals(looseBack.land().rock)) {
            wrong.add("far ways: without the coupling the field shows no rock on a way ("
                    + looseOn + "), no floating rest (" + looseFloat + ") or no difference between orders"
                    + " - the test does not bite");
        }
        farWayCounts = ways.size() + " far ways, " + a.shapes().size() + " forms kept, " + refused
                + " refused (" + edge + " across a chunk edge, " + corner + " across a corner); uncoupled "
                + looseOn + " rock blocks on the ways, " + looseFloat + " floating";
        return wrong;
    }

    private static volatile String farWayCounts = "";

    public static String farWayCounts() {
        return farWayCounts;
    }
}
