package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.vegeta.FarRoadRules.Column;
import com.nornelio.dmzsparking.vegeta.FarRoadRules.Ground;
import com.nornelio.dmzsparking.vegeta.FarRoadRules.Node;
import com.nornelio.dmzsparking.vegeta.FarRoadRules.Route;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/** Plans far roads: a search over a coarse lattice of columns, then the
 * found points smoothed into a profile that the road rules must accept.
 * The exact ground is read only at the two ends (and, for links with
 * dams, beside the way near water). */
public final class FarRoadPlan {

    /** Lattice spacing of the coarse search, in blocks. */
    static final int STEP = 16;

    /** Further searches per cost pair after the smoothed line met water
     * or closed ground. */
    static final int RETRIES = 6;

    /** Without dams, the shaping checks every this many samples for water. */
    static final int WET_EVERY = 4;

    /** Coarse terrain, read at lattice points. */
    public interface Coarse {
        int height(int x, int z);
        boolean wet(int x, int z);
        /**
         * Sea level is 63 unless overridden; the dam's feet sit one above it.
         */
        default int sea() { return 63; }
    }

    /** Why the last plan or link on this thread failed; cleared on success. */
    static final ThreadLocal<String> WHY = new ThreadLocal<>();

    /** Reason prefix when the smoothed line meets water or closed ground. */
    static final String NARROW = "the smoothed line meets water or closed ground at ";

    /** Highest bank a shape may raise over water. */
    static final int DAM_WATER_MAX = 12;

    /** Highest bank a shape may raise over dry ground. */
    static final int SHORE_ABOVE = 4;

    /** Searches a link may run before it gives up. */
    static final int LINK_SEARCHES = 24;

    /** Failed shapes towards one place before it is dropped. */
    static final int LINK_MENDS = 6;

    /** Rise a link search allows per step beyond the slope. */
    static final double LINK_RISE = 9.0;

    /**
     * Only static members; the class is never instantiated.
     */
    private FarRoadPlan() {}

    /** A route between two nodes, trying each cost pair in turn and
     * closing the cells where the smoothed line met water or closed
     * ground; null with WHY set when none stands. */
    public static Route plan(Node a, Node b, Ground g, Coarse c) {
        String why = "no passage";
        for (double[] cost : FarRoadRules.COSTS) {
            Set<Long> closed = new HashSet<>();
            // At most RETRIES + 1 searches run per cost pair, and the closed cells start empty for
            // each pair.
            for (int at = 0; at <= RETRIES; at++) {
                List<double[]> pts = search(a, b, g, c, closed, cost[0], cost[1]);
                if (pts == null) {
                    why = "no passage";
                    break;
                }
                Shape shape = shape(a, b, pts, g, c, false);
                if (shape.route() != null) {
                    WHY.remove();
                    return shape.route();
                }
                why = shape.why();
                // Only water or closed ground is worth a retry with cells closed; any other
                // failure moves on to the next cost pair.
                if (!shape.narrow()) break;
                close(closed, shape.at()[0], shape.at()[1]);
            }
        }
        WHY.set(why);
        return null;
    }

    /** A shaped route, or why it failed, whether it failed on water or
     * closed ground, and the block positions where. */
    private record Shape(Route route, String why, boolean narrow, int[] at) {}

    /** Smooths the searched points into a profile and checks it. With dams,
     * water and low columns are raised to the dam's feet and the way is
     * checked against the exact water beside it. */
    private static Shape shape(Node a, Node b, List<double[]> pts, Ground g, Coarse c, boolean dams) {
        double[][] m = FarRoadRules.relax(FarRoadRules.line(pts));
        double[] mx = m[0], mz = m[1];
        int n = mx.length;
        int[] ground = new int[n];
        /* Each column's least deck height, -inf where there is none. */
        double[] least = dams ? new double[n] : null;
        boolean[] water = new boolean[n];
        for (int i = 0; i < n; i++) {
            int cx = (int) Math.rint(mx[i]), cz = (int) Math.rint(mz[i]);
            // Without dams, coarse water is read only at every fourth sample, while closed ground
            // is read at every sample. Either hit counts as narrow, so plan can close cells there
            // and search again.
            if (g.blocked(cx, cz) || (!dams && i % WET_EVERY == 0 && c.wet(cx, cz))) {
                return new Shape(null, NARROW + cx + " " + cz, true, new int[]{ cx, cz });
            }
            // The ground is one above the bilinear coarse height.
            ground[i] = (int) Math.round(smooth(c, mx[i], mz[i])) + 1;
            if (dams) {
                least[i] = Double.NEGATIVE_INFINITY;
                water[i] = c.wet(cx, cz);
                // A wet or low column has its ground raised to the dam's feet, and the profile may
                // not pass below that.
                if (water[i] || ground[i] < damFeet(c)) {
                    ground[i] = Math.max(ground[i], damFeet(c));
                    least[i] = damFeet(c);
                }
            }
        }
        // The ends take the exact floor. Without dams, these two reads are the only exact ones,
        // and the self-check holds the plan to them.
        ground[0] = g.floor(a.x(), a.z()) + 1;
        ground[n - 1] = g.floor(b.x(), b.z()) + 1;
        // The ends carry no least bound; their heights are fixed by the exact floor.
        if (dams) least[0] = least[n - 1] = Double.NEGATIVE_INFINITY;
        double[] s = new double[n];
        // s is the distance along the line from the first sample.
        for (int i = 1; i < n; i++) s[i] = s[i - 1] + Math.hypot(mx[i] - mx[i - 1], mz[i] - mz[i - 1]);
        int[][] pairs = FarRoadRules.pairs(mx, mz);
        double[] q = FarRoadRules.profile(ground, s, ground[0], ground[n - 1], pairs, least);
        if (dams) for (int i = 0; i < n; i++) {
            // The small tolerance lets a deck lying on its bound pass despite rounding in the
            // profile.
            if (q[i] < least[i] - 1e-6) {
                return new Shape(null, "a dam below the water", false, at(mx, mz, i));
            }
        }
        int steep = FarRoadRules.steep(q);
        if (steep >= 0) return new Shape(null, "profile steeper than 0.22", false, at(mx, mz, steep));
        int apart = FarRoadRules.apart(q, pairs);
        if (apart >= 0) {
            return new Shape(null, "neighbouring columns of two legs apart", false,
                at(mx, mz, pairs[apart][0], pairs[apart][1]));
        }
        int dam = 0, cut = 0, worst = 0, most = 0;
        boolean over = false;
        for (int i = 0; i < n; i++) {
            int top = FarRoadRules.top(q[i]);
            // For example, over water with ground 64 and top 78 the bank is 14, above 12, so the
            // shape fails; the reason then reports 14 less 8, which is 6.
            int damMax = water[i] ? DAM_WATER_MAX : SHORE_ABOVE;
            if (top - ground[i] > damMax) over = true;
            dam = Math.max(dam, top - ground[i] - (water[i] ? 8 : 0));
            // A cut may reach at most five blocks below ground minus one.
            cut = Math.max(cut, ground[i] - 1 - top);
            // off is how far a sample goes past either limit. worst stays at sample 0 when no
            // sample goes past.
            int off = Math.max(top - ground[i] - damMax, ground[i] - 1 - top - 5);
            if (off > most) { most = off; worst = i; }
        }
        if (over || cut > 5) {
            return new Shape(null,
                "bank " + dam + " / cut " + cut, false, at(mx, mz, worst));
        }
        // Only dam shapes read the exact water beside the way.
        if (dams) {
            int[] wet = exactWater(mx, mz, q, g, c);
            if (wet != null) {
                return new Shape(null, NARROW + wet[0] + " " + wet[1] + " (exact water over the way)",
                    true, wet);
            }
        }
        return new Shape(new Route(a.key(), b.key(), mx, mz, q, ground), null, false, null);
    }

    /** The lowest feet of a dam deck: one above sea level. */
    static int damFeet(Coarse c) { return c.sea() + 1; }

    /** The first exact column beside the way, where the coarse ground is
     * wet or near sea level, whose water surface reaches within two of the
     * way's feet; null when there is none. */
    private static int[] exactWater(double[] mx, double[] mz, double[] q, Ground g, Coarse c) {
        for (int i = 1; i + 1 < mx.length; i++) {
            int cx = (int) Math.rint(mx[i]), cz = (int) Math.rint(mz[i]);
            // Only columns that are wet on the coarse read, or no more than four above sea level,
            // are read exactly.
            if (!c.wet(cx, cz) && c.height(cx, cz) > c.sea() + 4) continue;
            // The difference of the two neighbours gives the way's direction, and (-dz, dx) over
            // len is the unit vector across it.
            double dx = mx[i + 1] - mx[i - 1], dz = mz[i + 1] - mz[i - 1];
            double len = Math.hypot(dx, dz);
            double feet = FarRoadRules.snap(q[i]);
            /* The centre and two blocks to either side, across the way. */
            for (int w = -2; w <= 2; w += 2) {
                int x = (int) Math.floor(mx[i] - dz / len * w), z = (int) Math.floor(mz[i] + dx / len * w);
                // Water whose surface plus two exceeds the snapped feet is too close: feet at 66
                // meet a surface of 65.
                if (g.wet(x, z) && g.surface(x, z) + 2 > feet) return new int[]{ x, z };
            }
        }
        return null;
    }

    /** Rounded block positions of the given samples, x and z in turn. */
    private static int[] at(double[] mx, double[] mz, int... samples) {
        int[] out = new int[samples.length * 2];
        for (int k = 0; k < samples.length; k++) {
            out[2 * k] = (int) Math.rint(mx[samples[k]]);
            out[2 * k + 1] = (int) Math.rint(mz[samples[k]]);
        }
        return out;
    }

    /** A route from a node to the nearest goal that can be reached within
     * radius and that keep accepts: a first pass keeps clear of water and
     * closed ground, a second may dam water. Null with WHY set on failure. */
    static Route link(Node from, List<Node> goals, Ground search, Function<Node, Ground> ground,
                      Coarse c, int radius, Predicate<Route> keep) {
        if (goals.isEmpty()) {
            WHY.set("no trunk place stands within " + radius);
            return null;
        }
        Area disk = (x, z) -> Math.hypot(x - from.x(), z - from.z()) <= radius;
        // About the lattice cells in the disk plus a two-cell rim: a radius of 1600 gives π times
        // 102 squared, 32686 cells.
        int budget = (int) Math.ceil(Math.PI * Math.pow(radius / (double) STEP + 2, 2));
        int searches = 0;
        String why = null;
        Set<Node> refused = new HashSet<>();
        // The first pass keeps a margin round every cell and crosses no water. The second drops
        // the margin and lets the search dam water beside a shore.
        for (boolean margin : new boolean[]{ true, false }) {
            List<Node> open = new ArrayList<>(goals);
            open.removeAll(refused);
            Map<Node, Integer> mended = new HashMap<>();
            for (double[] cost : FarRoadRules.COSTS) {
                Set<Long> closed = new HashSet<>();
                while (!open.isEmpty()) {
                    // The count spans both passes and every cost pair. Once past the bound, every
                    // later loop breaks at once, which is why the reason reports at most
                    // LINK_SEARCHES.
                    if (++searches > LINK_SEARCHES) break;
                    List<double[]> pts = search(from, open, search, c, closed,
                        cost[0], cost[1], disk, budget, margin, LINK_RISE, !margin);
                    if (pts == null) {
                        // A search that fails after cells were closed keeps the last shape's
                        // reason, which names where that shape failed.
                        if (closed.isEmpty()) {
                            why = "no passage to any of " + open.size() + " trunk places within " + radius;
                        }
                        break;
                    }
                    double[] end = pts.get(pts.size() - 1);
                    Node to = null;
                    for (Node n : open) {
                        // The last point is a goal's own position, copied as whole numbers, so it
                        // matches a node of open exactly.
                        if (n.x() == (int) end[0] && n.z() == (int) end[1]) { to = n; break; }
                    }
                    /* The route runs from the lower key to the higher. */
                    Node ea = from, eb = to;
                    // The points are reversed together with the ends so that they still run from
                    // ea to eb.
                    if (to.key() < from.key()) {
                        ea = to; eb = from; Collections.reverse(pts);
                    }
                    // The exact ground comes from the place the search reached.
                    Shape shape = shape(ea, eb, pts, ground.apply(to), c, true);
                    if (shape.route() == null) {
                        why = shape.why() + " (towards " + to.x() + " " + to.z() + ")";
                        // A place that failed LINK_MENDS shapes is dropped for this pass only; the
                        // next pass starts again from the goals.
                        if (mended.merge(to, 1, Integer::sum) >= LINK_MENDS) {
                            open.remove(to);
                        }
                        // A failure between two legs names two positions, and cells round both are
                        // closed.
                        for (int k = 0; k + 1 < shape.at().length; k += 2) {
                            close(closed, shape.at()[k], shape.at()[k + 1]);
                        }
                        continue;
                    }
                    if (!keep.test(shape.route())) {
                        why = "the way to " + to.x() + " " + to.z() + " would meet a far way with a step";
                        // A refused place stays out of the second pass as well.
                        refused.add(to);
                        open.remove(to);
                        continue;
                    }
                    WHY.remove();
                    return shape.route();
                }
            }
        }
        WHY.set((why == null ? "no passage" : why) + " after " + Math.min(searches, LINK_SEARCHES) + " searches");
        return null;
    }

    /** Closes the lattice cells within one and a half steps of a point. */
    private static void close(Set<Long> closed, int x, int z) {
        for (int i = Math.floorDiv(x, STEP) - 1; i <= Math.floorDiv(x, STEP) + 2; i++) {
            for (int j = Math.floorDiv(z, STEP) - 1; j <= Math.floorDiv(z, STEP) + 2; j++) {
                // For example, from the point (20, 20) the corners (16, 16) and (32, 32) lie
                // within 24 blocks, but (0, 0), at 28.3, does not.
                if (Math.hypot(i * STEP - x, j * STEP - z) <= 3 * STEP / 2.0) closed.add(lattice(i, j));
            }
        }
    }

    /** The region a search may stand in. */
    interface Area {
        boolean contains(int x, int z);
    }

    /** Packs lattice indices into one key. */
    private static long lattice(int i, int j) {
        // The low half is masked so that a negative j does not spread its sign bits over i;
        // lattice(1, -1) is 0x1_FFFFFFFF.
        return ((long) i << 32) | (j & 0xffffffffL);
    }

    /** Lattice moves: the cardinal and diagonal neighbours, then the knight hops. */
    private static final int[][] MOVES = {
        { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
        { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 },
        { 2, 1 }, { 2, -1 }, { -2, 1 }, { -2, -1 },
        { 1, 2 }, { 1, -2 }, { -1, 2 }, { -1, -2 },
    };

    static final int DAM_REACH = 2 * STEP;

    static final double DAM_COST = 8.0;

    /** A search from a to g without dams, inside the ellipse the rules
     * allow between the two. */
    static List<double[]> search(Node a, Node g, Ground ground, Coarse c, Set<Long> closedCells,
                                 double climb, double steep) {
        double limit = FarRoadRules.limit(a, g);
        // This search allows an infinite rise, so height only adds cost and never forbids a step;
        // it settles at most 12,000 cells, keeps no margin and builds no dams.
        return search(a, List.of(g), ground, c, closedCells, climb, steep,
            (x, z) -> Math.hypot(x - a.x(), z - a.z()) + Math.hypot(x - g.x(), z - g.z()) <= limit,
            12_000, false, Double.POSITIVE_INFINITY, false);
    }

    /** The lattice cells reachable from a node through open cells, dams
     * allowed, by steps within the slope plus a rise of nine. */
    static Set<Long> reach(Node from, Ground g, Coarse c, Area area) {
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        int i0 = Math.floorDiv(from.x(), STEP), j0 = Math.floorDiv(from.z(), STEP);
        // These are the same seed cells around the node as the search's start uses.
        for (int i = i0 - 1; i <= i0 + 2; i++) {
            for (int j = j0 - 1; j <= j0 + 2; j++) {
                int x = i * STEP, z = j * STEP;
                if (Math.hypot(x - from.x(), z - from.z()) > 3 * STEP / 2.0
                    || !area.contains(x, z) || !open(g, c, x, z, false, true)
                    || !step(g, c, from.x(), from.z(), x, z, 9.0)) continue;
                // A cell is marked seen when it is queued, so it is queued only once.
                if (seen.add(lattice(i, j))) todo.add(new int[]{ i, j });
            }
        }
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            for (int[] m : MOVES) {
                int i = p[0] + m[0], j = p[1] + m[1];
                int x = i * STEP, z = j * STEP;
                if (seen.contains(lattice(i, j)) || !area.contains(x, z)
                    || !open(g, c, x, z, false, true)
                    || !step(g, c, p[0] * STEP, p[1] * STEP, x, z, 9.0)) continue;
                seen.add(lattice(i, j));
                todo.add(new int[]{ i, j });
            }
        }
        return seen;
    }

    /** Whether a step between two columns is open at its midpoint (dry or
     * shore) and rises within the slope plus rise on both halves. */
    private static boolean step(Ground g, Coarse c, int x0, int z0, int x1, int z1,
                                double rise) {
        int mx = (x0 + x1) >> 1, mz = (z0 + z1) >> 1;
        if (g.blocked(mx, mz) || (c.wet(mx, mz) && !shore(g, c, mx, mz))) return false;
        // len is half the step, so the bound matches the one in the search.
        double len = Math.hypot(x1 - x0, z1 - z0) / 2.0;
        int h0 = level(c, x0, z0, true), h1 = level(c, mx, mz, true);
        int h2 = level(c, x1, z1, true);
        return Math.max(Math.abs(h1 - h0), Math.abs(h2 - h1)) <= 0.22 * len + rise;
    }

    /** The coarse height; with dams, water is lifted to sea level. */
    private static int level(Coarse c, int x, int z, boolean dams) {
        int h = c.height(x, z);
        // With dams, a lake bed counts as lying at sea level, so a crossing is judged at deck
        // height rather than on the bed.
        return dams && c.wet(x, z) ? Math.max(h, c.sea()) : h;
    }

    /** Whether a dry, open lattice point lies within two steps. */
    private static boolean shore(Ground g, Coarse c, int x, int z) {
        int i0 = Math.floorDiv(x, STEP), j0 = Math.floorDiv(z, STEP);
        int r = 2;
        // The upper bound is one further because floorDiv rounds down; the radius is 32 blocks.
        for (int i = i0 - r; i <= i0 + r + 1; i++) {
            for (int j = j0 - r; j <= j0 + r + 1; j++) {
                int px = i * STEP, pz = j * STEP;
                if (Math.hypot(px - x, pz - z) <= r * STEP
                    && !c.wet(px, pz) && !g.blocked(px, pz)) return true;
            }
        }
        return false;
    }

    /**
     * This exposes the same key packing to other classes.
     */
    static long latticeKey(int i, int j) { return lattice(i, j); }

    /** A* over the lattice from a to the nearest goal, within area; null
     * when no goal is reached before limit cells are settled. cleared keeps
     * cells clear of closed ground and water on every side, allowedRise is
     * the rise allowed per step beyond the slope, and dams lets the search
     * cross water beside a shore at a surcharge. */
    static List<double[]> search(Node a, List<Node> goals, Ground ground, Coarse c,
                                 Set<Long> closedCells, double climb, double steep, Area area,
                                 int limit, boolean cleared, double allowedRise, boolean dams) {
        /* The start key sits below and the goal keys above the lattice keys. */
        long start = Long.MIN_VALUE, firstGoal = Long.MAX_VALUE - goals.size() + 1;
        // The start and goal positions are stored here; lattice positions are filled in on first
        // sight.
        Map<Long, int[]> pos = new HashMap<>();
        pos.put(start, new int[]{ a.x(), a.z() });
        int[][] gp = new int[goals.size()][];
        for (int i = 0; i < goals.size(); i++) {
            gp[i] = new int[]{ goals.get(i).x(), goals.get(i).z() };
            // Goal i takes the key Long.MAX_VALUE - i, so with three goals the keys run from
            // Long.MAX_VALUE - 2, which is firstGoal, up to Long.MAX_VALUE.
            pos.put(Long.MAX_VALUE - i, gp[i]);
        }
        Map<Long, Boolean> ok = new HashMap<>();
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> from = new HashMap<>();
        // Ties on f are broken by key, so the same ground always gives the same route; the
        // self-checks plan each case twice and compare the results.
        PriorityQueue<Open> open = new PriorityQueue<>(
            Comparator.comparingDouble(Open::f).thenComparingLong(Open::key));
        best.put(start, 0.0);
        open.add(new Open(estimate(gp, a.x(), a.z()), start));
        Set<Long> done = new HashSet<>();
        int settled = 0;
        while (!open.isEmpty()) {
            long k = open.poll().key();
            // A cell can be queued several times with falling costs. Only its first, cheapest poll
            // is expanded; later polls are skipped here.
            if (!done.add(k)) continue;
            // A goal counts as reached when it is polled, not when it is first seen, so the
            // cheapest of several goals wins.
            if (k >= firstGoal) {
                List<double[]> out = new ArrayList<>();
                // The start has no entry in from, so the walk stops there. The list is built goal
                // first and then reversed.
                for (Long p = k; p != null; p = from.get(p)) {
                    int[] q = pos.get(p);
                    out.add(new double[]{ q[0], q[1] });
                }
                Collections.reverse(out);
                return out;
            }
            // Only non-goal cells count towards limit, and the goal test comes first, so a goal
            // polled at the limit is still returned.
            if (++settled > limit) return null;
            int[] p = pos.get(k);
            int i0 = Math.floorDiv(p[0], STEP), j0 = Math.floorDiv(p[1], STEP);
            List<Long> next = new ArrayList<>();
            if (k == start) {
                /* The start, off the lattice, steps onto the cells around it. */
                for (int i = i0 - 1; i <= i0 + 2; i++) {
                    for (int j = j0 - 1; j <= j0 + 2; j++) next.add(lattice(i, j));
                }
            } else {
                for (int[] m : MOVES) next.add(lattice(i0 + m[0], j0 + m[1]));
            }
            /* Goals within one and a half steps can be stepped onto. */
            for (int i = 0; i < gp.length; i++) {
                if (Math.hypot(gp[i][0] - p[0], gp[i][1] - p[1]) <= 3 * STEP / 2.0) {
                    next.add(Long.MAX_VALUE - i);
                }
            }
            for (Long l : next) {
                long n = l;
                if (done.contains(n)) continue;
                // Goal and start keys are already in pos, so only lattice keys are unpacked: the
                // high half as i, the low half as j, each times STEP.
                int[] np = pos.computeIfAbsent(n, kk -> new int[]{ (int) (kk >> 32) * STEP, (int) (long) kk * STEP });
                /* Goal cells are exempt from the area and open checks. */
                if (n < firstGoal) {
                    // Cells around the start are taken only within one and a half steps of it,
                    // which trims the four by four block to a rough disk.
                    if (!area.contains(np[0], np[1])
                        || (k == start && Math.hypot(np[0] - p[0], np[1] - p[1]) > 3 * STEP / 2.0)
                        || closedCells.contains(n) || !ok.computeIfAbsent(n, kk ->
                        open(ground, c, np[0], np[1], cleared, dams))) continue;
                }
                // The shift floors negative sums too: -17 and 0 give -9, where division would give
                // -8.
                int mx = (p[0] + np[0]) >> 1, mz = (p[1] + np[1]) >> 1;
                // The midpoint must be open. With dams, a wet midpoint passes only near a shore;
                // without dams, never.
                if (ground.blocked(mx, mz) || (c.wet(mx, mz) && !(dams ? shore(ground, c, mx, mz) : false))) continue;
                double half = Math.hypot(np[0] - p[0], np[1] - p[1]) / 2.0;
                int h0 = level(c, p[0], p[1], dams), h1 = level(c, mx, mz, dams), h2 = level(c, np[0], np[1], dams);
                // Each half of a step may rise 0.22 per block of its length plus allowedRise. A
                // knight hop has halves of about 17.9 blocks, so it may rise 3.9 plus the rise.
                if (Math.max(Math.abs(h1 - h0), Math.abs(h2 - h1)) > 0.22 * half + allowedRise) continue;
                double cost = best.get(k);
                for (int dh : new int[]{ Math.abs(h1 - h0), Math.abs(h2 - h1) }) {
                    // Each half costs its length, plus climb per block of rise, plus steep per
                    // block of rise beyond the 0.22 slope. While climb and steep are not negative,
                    // a step never costs less than the distance walked, so the straight-line
                    // estimate never overestimates.
                    cost += half + climb * dh + steep * Math.max(0.0, dh - 0.22 * half);
                }
                /* Crossing water costs a surcharge. */
                if (dams && (c.wet(mx, mz) || c.wet(np[0], np[1]))) cost += STEP * half;
                // Water crossings were surcharged STEP times the half length, so a cardinal step
                // over water adds 128 to its 16 of length.
                Double old = best.get(n);
                if (old == null || cost < old) {
                    best.put(n, cost);
                    from.put(n, k);
                    open.add(new Open(cost + estimate(gp, np[0], np[1]), n));
                }
            }
        }
        return null;
    }

    /**
     * f is the cost so far plus the estimate to the nearest goal.
     */
    private record Open(double f, long key) {}

    /** Whether a lattice point may be stood on: open, and dry or (with dams
     * and not cleared) a shore; cleared also needs open dry ground half a
     * step away on every side. */
    private static boolean open(Ground g, Coarse c, int x, int z, boolean cleared, boolean dams) {
        // With cleared set, a wet point never passes, even when dams are allowed.
        if (g.blocked(x, z) || (c.wet(x, z) && !(dams && !cleared && shore(g, c, x, z)))) return false;
        if (!cleared) return true;
        // Half a lattice step is 8 blocks.
        int h = 8;
        for (int[] d : new int[][] { { h, 0 }, { -h, 0 }, { 0, h }, { 0, -h } }) {
            if (g.blocked(x + d[0], z + d[1]) || c.wet(x + d[0], z + d[1])) return false;
        }
        return true;
    }

    /** Straight distance to the nearest goal. */
    private static double estimate(int[][] goals, int x, int z) {
        double h = Double.MAX_VALUE;
        for (int[] q : goals) h = Math.min(h, Math.hypot(q[0] - x, q[1] - z));
        return h;
    }

    /** Bilinear read of the coarse grid at a column. */
    static double smooth(Coarse c, double x, double z) {
        // floor keeps negative positions right: x = -8 gives i = -1 and fx = 0.5.
        int i = (int) Math.floor(x / STEP), j = (int) Math.floor(z / STEP);
        double fx = x / STEP - i, fz = z / STEP - j;
        double h00 = c.height(i * STEP, j * STEP), h10 = c.height((i + 1) * STEP, j * STEP);
        double h01 = c.height(i * STEP, (j + 1) * STEP), h11 = c.height((i + 1) * STEP, (j + 1) * STEP);
        return (h00 * (1 - fx) + h10 * fx) * (1 - fz) + (h01 * (1 - fx) + h11 * fx) * fz;
    }

    /** Self-check of plan: a way across hills with a stream and a closed
     * circle, dry and open at every sample, the exact ground asked only at
     * the two ends, the same way planned twice, and the way laid walkable. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // An array, so that the anonymous Ground can count its reads.
        int[] exactAsks = { 0 };
        Coarse hills = new Coarse() {
            public int height(int x, int z) { return 70 + (int) Math.round(6 * Math.sin(x / 61.0) + 4 * Math.cos(z / 47.0)); }
            public boolean wet(int x, int z) { return x > 180 && x < 196 && z < 150; }
        };
        /* Counts its exact reads; closed inside a circle. */
        Ground g = new Ground() {
            public int floor(int x, int z) { exactAsks[0]++; return hills.height(x, z); }
            public boolean wet(int x, int z) { exactAsks[0]++; return hills.wet(x, z); }
            public boolean blocked(int x, int z) { return Math.hypot(x - 100, z - 40) < 30; }
        };
        Node a = new Node(1, 0, 0, true), b = new Node(2, 380, 60, true);
        Route r = plan(a, b, g, hills);
        if (r == null) {
            wrong.add("no way across the hills: " + WHY.get());
            return wrong;
        }
        // Only the floor at the two ends may be read; an exact wet read would mean a dam check
        // ran.
        if (exactAsks[0] > 2) {
            wrong.add("the plan asked the exact ground " + exactAsks[0] + " times (bound 2: the two ends)");
        }
        for (int i = 0; i < r.samples(); i++) {
            int x = (int) Math.rint(r.sampleX(i)), z = (int) Math.rint(r.sampleZ(i));
            if (hills.wet(x, z) || g.blocked(x, z)) {
                wrong.add("sample " + i + " in water or closed ground at " + x + " " + z);
                break;
            }
        }
        // Planned twice on the same ground, the route must come out the same.
        Route again = plan(a, b, g, hills);
        if (again == null || again.samples() != r.samples()
            || again.sampleX(again.samples() / 2) != r.sampleX(r.samples() / 2)
            || again.height(again.samples() / 2) != r.height(r.samples() / 2)) {
            wrong.add("the same ends and ground planned another way");
        }
        /* The same ground without counting. */
        Ground exact = new Ground() {
            public int floor(int x, int z) { return hills.height(x, z); }
            public boolean wet(int x, int z) { return hills.wet(x, z); }
            public boolean blocked(int x, int z) { return g.blocked(x, z); }
        };
        Map<Long, Column> cols = FarRoadRules.lay(List.of(r), exact, r.minX, r.minZ, r.maxX, r.maxZ, true);
        wrong.addAll(FarRoadRules.walkable(cols, "planned way"));
        return wrong;
    }

    /** Self-check of link: round a lake, past a refused place, across a
     * narrow ring of water by a dam, refused by a wide one, and with no
     * place at all. */
    static List<String> checkLink() {
        List<String> wrong = new ArrayList<>();
        /* Which columns are water changes between the cases. */
        var water = new AtomicReference<BiPredicate<Integer, Integer>>();
        // The water test is read through the reference, so each case can swap the water while the
        // same terrain instances serve every case.
        Coarse land = new Coarse() {
            public int height(int x, int z) { return wet(x, z) ? 55 : 70 + (int) Math.round(3 * Math.sin(x / 71.0) + 2 * Math.cos(z / 53.0)); }
            public boolean wet(int x, int z) { return water.get().test(x, z); }
        };
        /* Closed west of x = -64. */
        Ground g = new Ground() {
            public int floor(int x, int z) { return land.height(x, z); }
            public boolean wet(int x, int z) { return land.wet(x, z); }
            public int surface(int x, int z) { return land.wet(x, z) ? land.sea() - 1 : land.height(x, z); }
            public boolean blocked(int x, int z) { return x < -64; }
        };
        Node exit = new Node(100, 0, 0, true);
        Node across = new Node(1, 620, 8, true);
        Node north = new Node(2, 40, -1040, true);
        /* A lake between the exit and the place across it. */
        water.set((x, z) -> x >= 96 && x <= 480 && z >= -400 && z <= 400);
        // The lake must be too wide for the plain search; otherwise the link is never forced round
        // it.
        if (plan(across, exit, g, land) != null) {
            wrong.add("link: the way's own search crossed the lake's ellipse - the case proves nothing");
        }
        Route r = link(exit, List.of(across), g, n -> g, land, 1600, route -> true);
        if (r == null) { wrong.add("link: no way round the lake (" + WHY.get() + ")"); }
        else {
            // Key 1 is below 100, so the link must run from across to the exit.
            if (r.a != across.key() || r.b != exit.key()
                || r.sampleX(0) != across.x() || r.sampleZ(0) != across.z()
                || r.sampleX(r.samples() - 1) != exit.x() || r.sampleZ(r.samples() - 1) != exit.z()) {
                wrong.add("link: the way does not run from the place's end to the exit's");
            }
            for (int i = 0; i < r.samples(); i++) {
                int x = (int) Math.rint(r.sampleX(i)), z = (int) Math.rint(r.sampleZ(i));
                if (land.wet(x, z) || g.blocked(x, z)) {
                    wrong.add("link: sample " + i + " in water or closed ground at " + x + " " + z);
                    break;
                }
            }
            Map<Long, Column> cols = FarRoadRules.lay(List.of(r), g, r.minX, r.minZ, r.maxX, r.maxZ, true);
            Map<Long, Column> whole = FarRoadRules.lay(List.of(r), g, r.minX, r.minZ, r.maxX, r.maxZ, false);
            // Laid chunk by chunk and laid whole, the columns must be equal.
            if (!cols.equals(whole)) wrong.add("link: laid chunk by chunk the way differs from the whole");
            wrong.addAll(FarRoadRules.walkable(cols, "link"));
            Route again = link(exit, List.of(across), g, n -> g, land, 1600, route -> true);
            if (again == null || again.samples() != r.samples()
                || again.sampleX(r.samples() / 2) != r.sampleX(r.samples() / 2)) {
                wrong.add("link: the same ground gave another link");
            }
        }
        /* Only a way to the second place is kept. */
        Route turn = link(exit, List.of(across, north), g, n -> g, land, 1600, route -> route.a == north.key());
        // keep turns down every route that does not start at north.
        if (turn == null || turn.a != north.key()) {
            wrong.add("link: with the first place's way turned down the link does not lead "
                + "to the second (" + (turn == null ? WHY.get() : turn.a) + ")");
        }
        /* A ring of water 40 wide round the exit: a dam must cross it. */
        water.set((x, z) -> {
            // The ring's inner edge is 200 from the exit; it is water up to 240.
            double cd = Math.hypot(x, z);
            return cd >= 200 && cd <= 240;
        });
        Route dam = link(exit, List.of(across, north), g, n -> g, land, 1600, route -> true);
        if (dam != null) {
            Map<Long, Column> cols = FarRoadRules.lay(List.of(dam), g, dam.minX, dam.minZ, dam.maxX, dam.maxZ, true);
            wrong.addAll(FarRoadRules.walkable(cols, "dam"));
            int over = 0;
            for (var e : cols.entrySet()) {
                int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
                if (e.getValue().walk() && land.wet(x, z)) {
                    over++;
                    if (FarRoadRules.feet(e.getValue()) < damFeet(land)) {
                        wrong.add("dam: walking at " + FarRoadRules.feet(e.getValue()) + " over water at " + x + " " + z + " (least " + damFeet(land) + ")");
                        break;
                    }
                }
            }
            // When no walkable column lies over water, the dam was never exercised.
            if (over == 0) wrong.add("dam: the link left the ring without crossing the water - the case proves nothing");
        } else {
            wrong.add("link: shut in by a river 40 wide, no dam crosses it (" + WHY.get() + ")");
        }
        /* A ring 220 wide: no link, with a reason. */
        water.set((x, z) -> {
            // Water out to 420 is wider than any dam may cross.
            double cd = Math.hypot(x, z);
            return cd >= 200 && cd <= 420;
        });
        // The reason must start with "no passage".
        if (link(exit, List.of(across, north), g, n -> g, land, 1600, route -> true) != null
            || WHY.get() == null || !WHY.get().startsWith("no passage")) {
            wrong.add("link: shut in by water 220 wide, a link was laid or no reason given (" + WHY.get() + ")");
        }
        // With no goals, link fails at once with a reason.
        if (link(exit, List.of(), g, n -> g, land, 1600, route -> true) != null || WHY.get() == null) {
            wrong.add("link: with no place in reach, a link was laid or no reason given");
        }
        return wrong;
    }
}
