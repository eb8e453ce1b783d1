package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;

/**
 * The rules of the ways between the far places: which places are joined, where a way runs
 * over the ground, how its height is laid and which columns it covers.
 *
 * Every choice is made in a fixed order (nearness first, then keys), so that the same places
 * in any order, and any chunk on its own, come to the same ways as the whole world.
 */
public final class FarRoadRules {

    // ----- the numbers -----

    static final double HALF = 2.5;            // half the walking width of a way
    static final double EDGE = 1.6;            // walking columns beyond this are edge columns
    static final double REACH = 3.5;           // farthest a column still belongs to a way
    static final int FREE = 4;                 // head room above the way
    static final double SLOPE = 0.22;          // steepest rise from one sample to the next
    static final double LANDING = 12;          // level stretch at each end
    static final int SMOOTH = 15;              // samples averaged for the first profile
    static final int PASSES = 10;
    static final int PARAPET = 3;              // height over the ground from which a parapet stands

    static final int GRID = 16;                // spacing of the search lattice
    static final int TRUNK_MAX = 416;          // longest trunk way
    static final int SPUR_MAX = 384;           // longest spur way
    static final double CORRIDOR = 1.25;       // trunk ellipse: 1.25x the distance
    static final int CORRIDOR_PAD = 48;        // added to the ellipse
    static final int DAM_MAX = 4;              // bank: allowed raise above the ground
    static final int CUT_MAX = 5;              // cut: allowed dig below the ground

    static final int EXPANSIONS = 12000;       // per try of the search

    // climb and steepness weights of the search, tried in turn
    static final double[][] COSTS = {{2, 30}, {6, 160}};

    static final int NODE_REACH = 128;         // how far a place may stand from its candidate's middle
    static final double NEAR_SLACK = 2.0;      // slack of the query box
    /**
     * This is bit 60. duty() picks the same bit with Long.MIN_VALUE >>> 3, and checkNear sets it
     * with 1L << 60, so all three must stay on one bit.
     */
    static final long DUTY = 1152921504606846976L;   // key bit of a duty place
    static final int DUTY_MAX = 640;           // longest way to or from a duty place
    static final double DUTY_CORRIDOR = 1.4;   // ellipse of such a way

    private FarRoadRules() {}

    // ----- the places and their network -----

    public record Node(long key, int x, int z, boolean trunk) {}

    /**
     * Only the squares are compared; the squared limits are taken in long to match. Places on the
     * same spot give 0, which callers skip.
     */
    static long d2(Node a, Node b) {
        long dx = a.x() - b.x(), dz = a.z() - b.z();
        return dx * dx + dz * dz;
    }

    /**
     * The ways. Two trunk places no farther apart than their longest way are joined unless a
     * third trunk place lies nearer to both of them than they lie to each other. Each spur
     * place joins its nearest trunk place within SPUR_MAX. Only places passing {@code inside}
     * count. The result sorted by key.
     */
    public static List<Node[]> edges(List<Node> nodes, Predicate<Node> inside) {
        // Sorting by key fixes the loop order, so any order of the input gives the same ways, and
        // every trunk pair comes out with the lower key first.
        List<Node> all = new ArrayList<>(nodes);
        all.sort(Comparator.comparingLong(Node::key));
        List<Node> trunk = new ArrayList<>();
        for (Node n : all) if (n.trunk()) trunk.add(n);

        List<Node[]> out = new ArrayList<>();
        for (int i = 0; i < trunk.size(); i++) {
            Node a = trunk.get(i);
            if (!inside.test(a)) continue;
            for (int j = i + 1; j < trunk.size(); j++) {
                Node b = trunk.get(j);
                long ab = d2(a, b);
                long max = (long) maxOf(a, b) * maxOf(a, b);
                if (ab > max || ab == 0 || !inside.test(b)) continue;
                boolean witness = false;
                // Witnesses are taken from all trunk places, inside or not, so a tile whose list
                // reaches far enough sees the same witnesses as the whole world.
                for (Node c : trunk) {
                    if (c == a || c == b) continue;
                    // A witness must be strictly nearer to both ends than ab; a third place
                    // exactly as far does not stop the way.
                    if (Math.max(d2(a, c), d2(b, c)) < ab) { witness = true; break; }
                }
                if (!witness) out.add(new Node[]{a, b});
            }
        }

        // Spur places join the nearest trunk place, so they do not fall out of the network.
        // No witness clause applies to them.
        final long spur = (long) SPUR_MAX * SPUR_MAX;
        for (Node s : all) {
            if (s.trunk() || !inside.test(s)) continue;
            Node best = null;
            long bd = Long.MAX_VALUE;
            for (Node t : trunk) {
                long d = d2(s, t);
                // d > 0 keeps a spur place off a trunk place on the same spot. The strict < keeps
                // the first of equally near trunk places in key order.
                if (d <= spur && d > 0 && d < bd) { best = t; bd = d; }
            }
            // The nearest trunk place is chosen among all trunk places, and the way is then
            // dropped if that place lies outside. It does not fall back to a farther one inside,
            // and edgesNear does the same.
            if (best != null && inside.test(best)) {
                out.add(s.key() < best.key() ? new Node[]{s, best} : new Node[]{best, s});
            }
        }

        // same() compares lists position by position, so edges and edgesNear must sort in this
        // same order.
        out.sort(Comparator.comparingLong((Node[] e) -> e[0].key()).thenComparingLong(e -> e[1].key()));
        return out;
    }

    // ----- the places as candidates -----

    /**
     * A place as the ways see it: its key, its kind and the middle of the area it lies in,
     * with the place itself fetched only when asked for.
     */
    public interface Candidate {
        long key();

        boolean trunk();

        /** The middle of the area the place lies in, known without fetching the place. */
        int middleX();

        int middleZ();

        /** The place itself, or null if there is none. */
        Node node();

        /** Whether the place is already at hand, so that asking for it costs nothing. */
        default boolean known() { return false; }
    }

    /** How far candidates of the test fields reach beyond the tile. */
    static final int ENDS = (int) Math.ceil(Math.max(520.0, 896.0) + CORRIDOR_PAD + REACH) + GRID;
    /**
     * ENDS works out to ceil(896 + 48 + 3.5) + 16 = 964, and WITNESS to 964 + 640 = 1604. In
     * checkNear, trunk candidates spread WITNESS beyond the tile and spur candidates only ENDS.
     */
    static final int WITNESS = ENDS + Math.max(TRUNK_MAX, DUTY_MAX);

    /** Whether the place carries the duty bit. */
    static boolean duty(Node n) { return (n.key() & Long.MIN_VALUE >>> 3) != 0; }

    /** A way between two trunk places of which at least one is a duty place. */
    static boolean dutyWay(Node a, Node b) { return a.trunk() && b.trunk() && (duty(a) || duty(b)); }

    /** The longest way allowed between the two places. */
    static int maxOf(Node a, Node b) {
        // Duty ways may be 640 long, all others 416. A way is a duty way only when both ends are
        // trunk places and at least one carries the bit.
        return dutyWay(a, b) ? DUTY_MAX : TRUNK_MAX;
    }

    /** The ellipse factor of the way. */
    static double corridor(Node a, Node b) {
        return dutyWay(a, b) ? DUTY_CORRIDOR : CORRIDOR;
    }

    /** The sum of the distances to both ends that the way may not exceed. */
    static double limit(Node a, Node b) {
        // For two places 400 apart on a plain trunk way: 1.25 × 400 + 48 = 548, the largest sum of
        // distances to both ends a lattice point may have.
        return corridor(a, b) * Math.hypot(b.x() - a.x(), b.z() - a.z()) + CORRIDOR_PAD;
    }

    static double semi(double len, double corridor) {
        // half the span of the ellipse plus the reach of the columns and one block
        return (corridor * len + CORRIDOR_PAD) / 2 + REACH + 1;
    }

    /**
     * Whether the square around the way's ellipse, grown by the reach of the columns, one
     * block and the slack, meets the given box.
     */
    static boolean ellipseMeets(Node a, Node b, int x0, int z0, int x1, int z1, double slack) {
        // Half the limit is the ellipse's half span, which bounds it in every direction from the
        // midpoint, so this square holds every column the way can reach.
        double semi = limit(a, b) / 2 + REACH + 1 + slack;
        double cx = (a.x() + b.x()) / 2.0;
        double cz = (a.z() + b.z()) / 2.0;
        return cx + semi >= x0 && cx - semi <= x1 && cz + semi >= z0 && cz - semi <= z1;
    }

    private static int chebyshev(Candidate c, int x0, int z0, int x1, int z1) {
        // 0 when the middle lies inside the box, else its largest distance outside along one axis.
        return Math.max(Math.max(x0 - c.middleX(), c.middleX() - x1),
                Math.max(Math.max(z0 - c.middleZ(), c.middleZ() - z1), 0));
    }

    /**
     * The ways of {@link #edges} that meet the box b and come near the query box q, asking the
     * candidates for their places only where needed. Places count only inside the box i.
     * Candidates arrive sorted by key.
     */
    public static List<Node[]> edgesNear(List<? extends Candidate> trunk,
                                         List<? extends Candidate> spur,
                                         int ix0, int iz0, int ix1, int iz1,
                                         int bx0, int bz0, int bx1, int bz1,
                                         int qx0, int qz0, int qx1, int qz1) {
        Predicate<Node> inside = v -> v.x() >= ix0 && v.x() <= ix1 && v.z() >= iz0 && v.z() <= iz1;
        // With semi(416, 1.25) = (520 + 48) / 2 + 4.5 = 288.5, trunkReach = 208 + 288.5 + 2 + 128
        // = 626.5. Likewise dutyReach = 320 + 476.5 + 2 + 128 = 926.5 and spurReach = 192 + 268.5
        // + 2 + 128 = 590.5.
        double trunkReach = TRUNK_MAX / 2.0 + semi(TRUNK_MAX, CORRIDOR) + NEAR_SLACK + NODE_REACH;
        double dutyReach = DUTY_MAX / 2.0 + semi(DUTY_MAX, DUTY_CORRIDOR) + NEAR_SLACK + NODE_REACH;
        double spurReach = SPUR_MAX / 2.0 + semi(SPUR_MAX, CORRIDOR) + NEAR_SLACK + NODE_REACH;

        // the duty places near the query first: trunk places beyond the trunk reach count
        // only if they are duty places themselves or lie near one of these.
        List<Node> duties = new ArrayList<>();
        for (Candidate c : trunk) {
            // A place lies within NODE_REACH of its middle, so a candidate whose middle stands
            // farther from the inside box cannot hold a place that passes inside. Such candidates
            // are skipped before their place is fetched.
            if ((c.key() & DUTY) == 0L || chebyshev(c, ix0, iz0, ix1, iz1) > NODE_REACH || chebyshev(c, qx0, qz0, qx1, qz1) > dutyReach) continue;
            Node n = c.node();
            if (n != null && inside.test(n)) duties.add(n);
        }

        List<Node> ends = new ArrayList<>();
        for (Candidate c : trunk) {
            if (chebyshev(c, ix0, iz0, ix1, iz1) > NODE_REACH) continue;
            int dq = chebyshev(c, qx0, qz0, qx1, qz1);
            boolean near = dq <= trunkReach;
            if (!near && dq <= dutyReach) {
                near = (c.key() & DUTY) != 0L;
                // 768 is DUTY_MAX plus NODE_REACH: only a candidate whose middle lies this near a
                // duty place can hold a place within DUTY_MAX of it.
                for (Node d : duties) near |= Math.hypot(c.middleX() - d.x(), c.middleZ() - d.z()) <= 768.0;
            }
            if (!near) continue;
            Node n = c.node();
            if (n != null && inside.test(n)) ends.add(n);
        }
        // Sorting the ends by key restores the order edges uses, so each pair comes with the lower
        // key first.
        ends.sort(Comparator.comparingLong(Node::key));

        List<Node[]> out = new ArrayList<>();
        // trunk pairs near both boxes, unless a third trunk place witnesses against them
        for (int i = 0; i < ends.size(); i++) {
            Node a = ends.get(i);
            for (int j = i + 1; j < ends.size(); j++) {
                Node b = ends.get(j);
                long ab = d2(a, b);
                long max = (long) maxOf(a, b) * maxOf(a, b);
                if (ab > max || ab == 0) continue;
                // These are the same two ellipse tests, with the same boxes and slack, that
                // checkNear applies to the ways of edges.
                if (!ellipseMeets(a, b, bx0, bz0, bx1, bz1, 0)
                        || !ellipseMeets(a, b, qx0, qz0, qx1, qz1, NEAR_SLACK)) continue;
                // Witnesses are sought among all trunk candidates, not only among the ends, just
                // as edges looks at every trunk place.
                if (witnessed(a, b, ab, trunk)) continue;
                out.add(new Node[]{a, b});
            }
        }

        final long spurMax = (long) SPUR_MAX * SPUR_MAX;
        for (Candidate c : spur) {
            if (chebyshev(c, ix0, iz0, ix1, iz1) > NODE_REACH || chebyshev(c, qx0, qz0, qx1, qz1) > spurReach) continue;
            Node s = c.node();
            if (s == null || !inside.test(s)) continue;
            Node best = null;
            long bd = Long.MAX_VALUE;
            // only trunk candidates whose middle lies within 512 can hold a place within SPUR_MAX
            for (Candidate t : trunk) {
                // 512 is SPUR_MAX plus NODE_REACH.
                if (Math.hypot(t.middleX() - s.x(), t.middleZ() - s.z()) > 512.0) continue;
                Node n = t.node();
                if (n == null) continue;
                long d = d2(s, n);
                if (d <= spurMax && d > 0 && d < bd) { best = n; bd = d; }
            }
            if (best != null && inside.test(best)) {
                Node[] e = s.key() < best.key() ? new Node[]{s, best} : new Node[]{best, s};
                if (!ellipseMeets(e[0], e[1], bx0, bz0, bx1, bz1, 0)
                        || !ellipseMeets(e[0], e[1], qx0, qz0, qx1, qz1, NEAR_SLACK)) continue;
                out.add(e);
            }
        }
        out.sort(Comparator.comparingLong((Node[] e) -> e[0].key()).thenComparingLong(e -> e[1].key()));
        return out;
    }

    /**
     * Whether a third trunk place lies nearer to both ends than they lie to each other. Places
     * already at hand are tried first; the others are fetched nearest to the middle first.
     */
    private static boolean witnessed(Node a, Node b, long ab, List<? extends Candidate> trunk) {
        // A witness lies within sqrt(ab) of both ends, so its middle lies within that plus
        // NODE_REACH of each. Candidates beyond that are never fetched.
        double r = Math.sqrt(ab) + NODE_REACH;
        List<Candidate> open = new ArrayList<>();
        for (Candidate c : trunk) {
            if (c.key() == a.key() || c.key() == b.key()) continue;
            if (Math.hypot(c.middleX() - a.x(), c.middleZ() - a.z()) > r) continue;
            if (Math.hypot(c.middleX() - b.x(), c.middleZ() - b.z()) > r) continue;
            // Any one witness settles the answer, so the order only changes how many places are
            // fetched, not the result.
            if (!c.known()) { open.add(c); continue; }
            Node n = c.node();
            if (n != null && Math.max(d2(a, n), d2(b, n)) < ab) return true;
        }
        double mx = (a.x() + b.x()) / 2.0;
        double mz = (a.z() + b.z()) / 2.0;
        // Sorting by distance, then key, fixes the order in which places are fetched.
        open.sort(Comparator.comparingDouble((Candidate c) -> Math.hypot(c.middleX() - mx, c.middleZ() - mz))
                .thenComparingLong(Candidate::key));
        for (Candidate c : open) {
            Node n = c.node();
            if (n != null && Math.max(d2(a, n), d2(b, n)) < ab) return true;
        }
        return false;
    }

    // ----- the check of edgesNear -----

    /**
     * Random fields of candidates around a tile, each asked for the ways near nine query boxes
     * and compared with {@link #edges} over the whole field. counts[0] gets the places fetched
     * up to the first query, counts[1] the candidates.
     */
    public static List<String> checkNear(long seed, int[] counts) {
        List<String> wrong = new ArrayList<>();
        Random r = new Random(seed);
        int tile = 512;
        int ends = ENDS;
        int witness = WITNESS;

        for (int field = 0; field < 6; field++) {
            List<Candidate> trunk = new ArrayList<>();
            List<Candidate> spur = new ArrayList<>();
            List<Node> standing = new ArrayList<>();
            int[] laid = {0};
            // Between 320 and 638 candidates, always even.
            int n = 2 * (160 + r.nextInt(80));
            for (int i = 0; i < n; i++) {
                boolean isTrunk = r.nextInt(5) != 0;
                int reach = isTrunk ? witness : ends;
                int mx = r.nextInt(tile + 2 * reach) - reach;
                int mz = r.nextInt(tile + 2 * reach) - reach;
                // The kind sits from bit 44 up: 0–5 for trunk and 6–7 for spur. The low bits hold
                // i, so keys differ, and one trunk in twelve carries the duty bit.
                long key = ((long) (isTrunk ? r.nextInt(6) : 6 + r.nextInt(2)) << 44) | i
                        | (isTrunk && r.nextInt(12) == 0 ? 1L << 60 : 0);
                // the place lies within NODE_REACH of its middle; every third candidate has none
                double ang = r.nextDouble() * Math.PI * 2;
                // With each axis rounded by at most half a block, the place stays within
                // NODE_REACH of its middle.
                double dist = r.nextDouble() * (NODE_REACH - 2);
                Node node = r.nextInt(3) == 0 ? null
                        : new Node(key, mx + (int) Math.round(Math.cos(ang) * dist),
                                mz + (int) Math.round(Math.sin(ang) * dist), isTrunk);
                if (node != null) standing.add(node);
                final long k = key; final boolean t = isTrunk; final int ox = mx, oz = mz;
                final boolean[] asked = {false};
                Candidate c = new Candidate() {
                    public long key() { return k; }
                    public boolean trunk() { return t; }
                    public int middleX() { return ox; }
                    public int middleZ() { return oz; }
                    // laid counts each candidate once, on its first ask, whether or not it has a
                    // place.
                    public Node node() { if (!asked[0]) { asked[0] = true; laid[0]++; } return node; }
                };
                (isTrunk ? trunk : spur).add(c);
            }
            trunk.sort(Comparator.comparingLong(Candidate::key));
            spur.sort(Comparator.comparingLong(Candidate::key));
            int i0 = -ends, i1 = tile - 1 + ends;
            List<Node[]> whole = edges(standing, x -> x.x() >= i0 && x.x() <= i1 && x.z() >= i0 && x.z() <= i1);
            int firstChunk = 0;
            // eight random chunk boxes and the whole tile
            for (int q = 0; q < 9; q++) {
                boolean whole8 = q == 8;
                int qx0 = whole8 ? 0 : r.nextInt(tile / 16) * 16;
                int qz0 = whole8 ? 0 : r.nextInt(tile / 16) * 16;
                // The chunk grown by 15 each way; at q = 8 the whole tile grown by 15.
                int x0 = qx0 - 15, z0 = qz0 - 15, x1 = (whole8 ? tile - 1 : qx0 + 15) + 15, z1 = (whole8 ? tile - 1 : qz0 + 15) + 15;
                List<String> want = new ArrayList<>();
                List<String> got = new ArrayList<>();
                for (Node[] e : whole) {
                    if (ellipseMeets(e[0], e[1], 0, 0, tile - 1, tile - 1, 0)
                            && ellipseMeets(e[0], e[1], x0, z0, x1, z1, NEAR_SLACK)) {
                        want.add(e[0].key() + "-" + e[1].key());
                    }
                }
                for (Node[] e : edgesNear(trunk, spur, i0, i0, i1, i1, 0, 0, tile - 1, tile - 1,
                        x0, z0, x1, z1)) {
                    got.add(e[0].key() + "-" + e[1].key());
                }
                if (!want.equals(got)) wrong.add("ways near the box " + x0 + " " + z0 + " of field " + field + ": " + got + " instead of " + want);
                // Later queries reuse candidates asked before, so only the fetches through the
                // first query are kept.
                if (q == 0) firstChunk = laid[0];
            }
            counts[0] += firstChunk;
            counts[1] += n;
        }
        return wrong;
    }

    // ----- the way -----

    /** The ground under the way: its height, water and blocked columns. */
    public interface Ground {
        int floor(int x, int z);
        boolean wet(int x, int z);
        boolean blocked(int x, int z);
        default int surface(int x, int z) { return floor(x, z); }
    }

    public static final class Route {
        public final long a, b;
        // the samples of the smoothed line, one block apart, and their heights
        final double[] x, z;
        final double[] q;
        final int[] ground;   // ground height plus one under each sample
        /** The box of the columns the way can reach. */
        public final int minX, minZ, maxX, maxZ;

        private final Map<Long, int[]> buckets;

        Route(long a, long b, double[] x, double[] z, double[] q, int[] ground) {
            this.a = a; this.b = b; this.x = x; this.z = z; this.q = q; this.ground = ground;
            double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            Map<Long, List<Integer>> b0 = new HashMap<>();
            for (int i = 0; i < x.length; i++) {
                x0 = Math.min(x0, x[i]); z0 = Math.min(z0, z[i]);
                x1 = Math.max(x1, x[i]); z1 = Math.max(z1, z[i]);
                // floorDiv of the floor puts negative positions in the right bucket: -0.5 gives
                // -1.
                b0.computeIfAbsent(bucket(Math.floorDiv((int) Math.floor(x[i]), 8), Math.floorDiv((int) Math.floor(z[i]), 8)),
                        k -> new ArrayList<>()).add(i);
            }
            // the box of the samples, grown by the reach and one block
            minX = (int) Math.floor(x0 - REACH) - 1;
            minZ = (int) Math.floor(z0 - REACH) - 1;
            maxX = (int) Math.ceil(x1 + REACH) + 1;
            maxZ = (int) Math.ceil(z1 + REACH) + 1;
            Map<Long, int[]> b1 = new HashMap<>();
            for (var e : b0.entrySet()) b1.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
            buckets = b1;
        }

        public int samples() { return x.length; }
        public double height(int i) { return q[i]; }
        public double sampleX(int i) { return x[i]; }
        public double sampleZ(int i) { return z[i]; }

        public boolean touches(int x0, int z0, int x1, int z1) {
            return x1 >= minX && x0 <= maxX && z1 >= minZ && z0 <= maxZ;
        }

        private static long bucket(int bx, int bz) {
            // z is masked to 32 bits so a negative value does not fill the upper half. The same
            // key serves for buckets and for columns, read back with >> 32 and (int).
            return ((long) bx << 32) | (bz & 0xFFFFFFFFL);
        }

        /** The nearest sample to the column's middle, if within REACH; ties go to the lower sample. */
        Hit nearest(int cx, int cz) {
            // Outside the box no sample can be within REACH.
            if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) return null;
            int bx = Math.floorDiv(cx, 8), bz = Math.floorDiv(cz, 8);
            int best = -1; double bd = Double.MAX_VALUE;
            // REACH 3.5 is less than the bucket size 8, so a sample within REACH of the column's
            // middle lies in this bucket or one of its eight neighbours.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int[] list = buckets.get(bucket(bx + dx, bz + dz));
                if (list == null) continue;
                for (int i : list) {
                    double d = Math.hypot(cx + 0.5 - x[i], cz + 0.5 - z[i]);
                    // Buckets are not visited in sample order; the tie rule keeps the chosen
                    // sample independent of that order.
                    if (d < bd || d == bd && i < best) { bd = d; best = i; }
                }
            }
            return best < 0 || bd > REACH ? null : new Hit(this, best, bd);
        }
    }

    /** Whether any sample of the routes lies within r of the column's middle. */
    public static boolean near(List<Route> routes, int x, int z, double r) {
        for (Route route : routes) {
            if (x < route.minX - r || x > route.maxX + r || z < route.minZ - r || z > route.maxZ + r) continue;
            // r = 3.5 looks one bucket around, and r = 10 looks two.
            int reach = (int) Math.ceil(r / 8);
            int bx = Math.floorDiv(x, 8), bz = Math.floorDiv(z, 8);
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                int[] list = route.buckets.get(Route.bucket(bx + dx, bz + dz));
                if (list == null) continue;
                for (int i : list) {
                    if (Math.hypot(x + 0.5 - route.x[i], z + 0.5 - route.z[i]) <= r) return true;
                }
            }
        }
        return false;
    }

    public record Hit(Route route, int sample, double d) {}

    public static Hit nearest(List<Route> routes, int x, int z) {
        Hit best = null;
        for (Route r : routes) {
            Hit h = r.nearest(x, z);
            // On equal distance the strict comparison keeps the earlier route in the list, so the
            // result depends on the list order. The chunk lists of lay keep the order of the whole
            // list.
            if (h != null && (best == null || h.d() < best.d())) best = h;
        }
        return best;
    }

    // ----- the lamp posts at the place ends -----

    static final int[] LAMP_IN = {3, 4, 5};   // samples from the place end tried in turn
    static final double LAMP_SIDE = 2;        // blocks beside the middle of the way
    static final double LAMP_NEAR = 1.5;      // least distance from the nearest sample

    /**
     * The lamps at the place ends whose kind is not EXIT_KIND: one per end, on the end's first
     * route, beside the way a few samples in, on an outer walking column. Only lamps inside the
     * box are returned.
     */
    public static List<int[]> lamps(List<Route> routes, int x0, int z0, int x1, int z1) {
        Map<Long, Route> first = new HashMap<>();
        for (Route r : routes) {
            for (long key : new long[]{r.a, r.b}) {
                if (FarRoadNetwork.kindOf(key) == FarRoadNetwork.EXIT_KIND) continue;
                // merge keeps the route first by before(), so any list holding that route picks it
                // for the end.
                first.merge(key, r, (old, now) -> before(now, old) ? now : old);
            }
        }
        List<int[]> out = new ArrayList<>();
        for (Map.Entry<Long, Route> e : first.entrySet()) {
            Route r = e.getValue();
            boolean atA = r.a == e.getKey();
            int[] lamp = null;
            for (int in : LAMP_IN) {
                // The index counts from the end where the place lies: with 100 samples and the
                // place at b, in = 3 gives sample 96.
                int i = atA ? in : r.samples() - 1 - in;
                // The tangent needs a sample on each side.
                if (i < 1 || i > r.samples() - 2) continue;
                double tx = r.x[i + 1] - r.x[i - 1], tz = r.z[i + 1] - r.z[i - 1];
                double len = Math.hypot(tx, tz);
                if (len == 0) continue;
                for (int side : new int[]{1, -1}) {
                    int cx = (int) Math.floor(r.x[i] - side * LAMP_SIDE * tz / len);
                    int cz = (int) Math.floor(r.z[i] + side * LAMP_SIDE * tx / len);
                    Hit h = nearest(routes, cx, cz);
                    // The lamp is checked against every route given. A spot that falls nearer than
                    // LAMP_NEAR to any way's line, or off the walking width, is refused.
                    if (h != null && h.d() >= LAMP_NEAR && h.d() <= HALF) { lamp = new int[]{cx, cz}; break; }
                }
                if (lamp != null) break;
            }
            // The box is tested only after the lamp is chosen, so each chunk returns just its own
            // lamps, placed as in the whole.
            if (lamp != null && lamp[0] >= x0 && lamp[0] <= x1 && lamp[1] >= z0 && lamp[1] <= z1) out.add(lamp);
        }
        return out;
    }

    /** The order of the routes: by first end, then by second end. */
    static boolean before(Route a, Route b) { return a.a != b.a ? a.a < b.a : a.b < b.b; }

    /**
     * The seams between two routes: neighbouring walking columns, each laid by its nearest
     * route, that belong to different routes and stand more than half a block apart.
     */
    static int seams(Route a, Route b) {
        int x0 = Math.max(a.minX, b.minX), z0 = Math.max(a.minZ, b.minZ);
        int x1 = Math.min(a.maxX, b.maxX), z1 = Math.min(a.maxZ, b.maxZ);
        if (x0 > x1 || z0 > z1) return 0;
        // Passed in before() order, so ties between the two routes go to the earlier one.
        List<Route> both = before(a, b) ? List.of(a, b) : List.of(b, a);
        int n = 0;
        // The loop starts one column before the overlap, so pairs whose second column lies on its
        // lower edge are counted too.
        for (int x = x0 - 1; x <= x1; x++) for (int z = z0 - 1; z <= z1; z++) {
            Hit h = nearest(both, x, z);
            if (h == null || h.d() > HALF) continue;
            for (int[] d : new int[][]{{1, 0}, {0, 1}}) {
                Hit o = nearest(both, x + d[0], z + d[1]);
                if (o == null || o.d() > HALF || o.route() == h.route()) continue;
                // feet depends only on top and half, so ground 0 serves here.
                if (Math.abs(feet(column(h.route().q[h.sample()], h.d(), 0))
                        - feet(column(o.route().q[o.sample()], o.d(), 0))) > 0.5) n++;
            }
        }
        return n;
    }

    /** Whether no route before this one that touches it makes a seam with it. */
    public static boolean keep(Route r, List<Route> others) {
        for (Route o : others) {
            // Only earlier routes can drop r, and each counts whether or not it is kept itself.
            if (o == r || !before(o, r) || !o.touches(r.minX, r.minZ, r.maxX, r.maxZ)) continue;
            if (seams(r, o) > 0) return false;
        }
        return true;
    }

    /** Why the last route of this thread failed, or nothing if it was laid. */
    static final ThreadLocal<String> WHY = new ThreadLocal<>();

    public static Route route(Node a, Node b, Ground g) {
        String why = null;
        // The light climb weights are tried first; the heavy ones are tried only if the first try
        // fails.
        for (double[] cost : COSTS) {
            List<double[]> pts = search(a, b, g, cost[0], cost[1]);
            // why keeps the reason of the last failed try only.
            if (pts == null) { why = "no passage"; continue; }
            double[][] m = relax(line(pull(pts, g)));
            double[] mx = m[0], mz = m[1];
            int n = mx.length;

            // the ground under the smoothed line, which must not cross water or blocked ground
            int[] ground = new int[n];
            boolean bad = false;
            for (int i = 0; i < n && !bad; i++) {
                int cx = (int) Math.rint(mx[i]), cz = (int) Math.rint(mz[i]);
                if (g.wet(cx, cz) || g.blocked(cx, cz)) { bad = true;
                    why = "smoothed line meets water or blocked ground at " + cx + " " + cz; }
                ground[i] = g.floor(cx, cz) + 1;
            }
            if (bad) continue;

            double[] s = new double[n];
            for (int i = 1; i < n; i++) s[i] = s[i - 1] + Math.hypot(mx[i] - mx[i - 1], mz[i] - mz[i - 1]);
            // samples far apart along the line that serve neighbouring columns
            int[][] pairs = pairs(mx, mz);
            // The landings are pinned to the ground heights under the first and last samples.
            double[] q = profile(ground, s, ground[0], ground[n - 1], pairs);

            if (steep(q) >= 0) { why = "profile steeper than " + SLOPE + " at sample " + steep(q); continue; }
            int apart = apart(q, pairs);
            if (apart >= 0) { why = "samples " + pairs[apart][0] + " and " + pairs[apart][1] + " serve neighbouring columns more than " + PAIR + " apart"; continue; }

            // how far the way stands above and below its ground
            int worstDam = 0, worstCut = 0;
            for (int i = 0; i < n; i++) {
                // For example, q = 70.0 gives top 69; over ground 70, that is a bank of -1 and a
                // cut of 0.
                int top = top(q[i]);
                worstDam = Math.max(worstDam, top - ground[i]);
                worstCut = Math.max(worstCut, ground[i] - 1 - top);
            }
            if (worstDam > DAM_MAX || worstCut > CUT_MAX) {
                why = "bank " + worstDam + " / cut " + worstCut + " beyond " + DAM_MAX + " / " + CUT_MAX;
                continue;
            }
            // Cleared on success, so WHY never shows a reason left from an earlier route.
            WHY.remove();
            return new Route(a.key(), b.key(), mx, mz, q, ground);
        }
        WHY.set(why);
        return null;
    }

    // ----- the ground along the search -----

    /**
     * A point is free if neither it nor the four points 8 blocks off in each direction is wet
     * or blocked.
     */
    private static boolean free(Ground g, int x, int z) {
        // h = ceil(3.5 + 4) = 8.
        int h = (int) Math.ceil(REACH + FREE);
        return !g.blocked(x, z) && !g.wet(x, z)
                && !g.wet(x + h, z) && !g.wet(x - h, z) && !g.wet(x, z + h) && !g.wet(x, z - h)
                && !g.blocked(x + h, z) && !g.blocked(x - h, z) && !g.blocked(x, z + h) && !g.blocked(x, z - h);
    }

    /** Whether the straight line, sampled every 8 blocks between its ends, is neither wet nor blocked. */
    private static boolean segment(Ground g, int x0, int z0, int x1, int z1) {
        double len = Math.hypot(x1 - x0, z1 - z0);
        // k runs from 1 to n - 1, so the ends themselves are not tested. A 20-block line has n = 3
        // and is tested near 7 and 13 blocks in.
        int n = Math.max(1, (int) Math.ceil(len / 8));
        for (int k = 1; k < n; k++) {
            int x = (int) Math.rint(x0 + (double) (x1 - x0) * k / n);
            int z = (int) Math.rint(z0 + (double) (z1 - z0) * k / n);
            if (g.blocked(x, z) || g.wet(x, z)) return false;
        }
        return true;
    }

    // ----- the search -----

    // steps to the eight neighbours and the knight's moves on the lattice
    private static final int[][] MOVES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}, {2, 1}, {2, -1}, {-2, 1}, {-2, -1},
            {1, 2}, {1, -2}, {-1, 2}, {-1, -2}};
    /**
     * PAIR stays under half a block, and two heights less than 0.5 apart snap to half blocks at
     * most 0.5 apart. So paired samples never give neighbouring walking columns more than half a
     * block apart.
     */
    static final double PAIR = 0.44;      // most two samples serving neighbouring columns may differ
    static final int PULL = 4;            // points looked ahead when pulling the line straight
    static final int RELAX_ROUNDS = 6;
    static final int RELAX_WINDOW = 7;

    private record Open(double f, long key) {}

    /** Lattice point packed into a long. */
    private static long lattice(int i, int j) { return ((long) i << 32) | (j & 0xFFFFFFFFL); }

    /**
     * A* over the lattice from a to b inside the way's ellipse, with costs for length, climb
     * and steepness and the straight distance as heuristic. The ends join the lattice points
     * around them. Null if no way is found within EXPANSIONS settled points.
     */
    static List<double[]> search(Node a, Node b, Ground g, double climb, double steep) {
        // Start and goal take the extreme long keys; every other key is a lattice point.
        long start = Long.MIN_VALUE, goal = Long.MAX_VALUE;
        double len = Math.hypot(b.x() - a.x(), b.z() - a.z());
        double limit = limit(a, b);
        Map<Long, int[]> pos = new HashMap<>();
        Map<Long, Integer> height = new HashMap<>();
        Map<Long, Boolean> ok = new HashMap<>();
        pos.put(start, new int[]{a.x(), a.z()});
        pos.put(goal, new int[]{b.x(), b.z()});
        // The floor is cached per point; the inner samples of a step are read afresh every time.
        Function<Long, Integer> h = key -> height.computeIfAbsent(key, kk -> {
            int[] at = pos.get(kk);
            return g.floor(at[0], at[1]);
        });
        // the cost of a step, with the ground sampled every 8 blocks along it
        ToDoubleBiFunction<Long, Long> cost = (u0, v0) -> {
            int[] u = pos.get(u0), v = pos.get(v0);
            double l = Math.hypot(v[0] - u[0], v[1] - u[1]);
            int steps = Math.max(1, (int) Math.ceil(l / 8));
            double step = l / steps;
            double sum = 0;
            int prev = h.apply(u0);
            for (int t = 1; t <= steps; t++) {
                int here = t == steps ? h.apply(v0)
                        : g.floor((int) Math.rint(u[0] + (double) ((v[0] - u[0]) * t) / steps),
                                (int) Math.rint(u[1] + (double) ((v[1] - u[1]) * t) / steps));
                double dh = Math.abs(here - prev);
                // Each step costs at least its length, so the straight distance never
                // overestimates the rest of the way. At step 8 with weights {2, 30}, a rise of 3
                // exceeds 0.22 × 8 = 1.76 by 1.24 and costs 8 + 6 + 37.2 = 51.2.
                sum += step + climb * dh + steep * Math.max(0, dh - SLOPE * step);
                prev = here;
            }
            return sum;
        };
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> from = new HashMap<>();
        // Ties are broken by key, so the same ground always gives the same way.
        PriorityQueue<Open> open = new PriorityQueue<>(Comparator.comparingDouble(Open::f).thenComparingLong(Open::key));
        best.put(start, 0.0);
        open.add(new Open(len, start));
        int settled = 0;
        Set<Long> closed = new HashSet<>();
        while (!open.isEmpty()) {
            long k = open.poll().key();
            // Outdated queue entries are skipped; each point settles once.
            if (!closed.add(k)) continue;
            if (k == goal) {
                List<double[]> out = new ArrayList<>();
                for (Long c = goal; c != null; c = from.get(c)) {
                    int[] at = pos.get(c);
                    out.add(new double[]{at[0], at[1]});
                }
                Collections.reverse(out);
                return out;
            }
            // The goal is checked before counting, so reaching it on the last allowed point still
            // succeeds.
            if (++settled > EXPANSIONS) return null;
            int[] p = pos.get(k);
            List<Long> next = new ArrayList<>();
            int i0 = Math.floorDiv(p[0], GRID), j0 = Math.floorDiv(p[1], GRID);
            if (k == start) {
                // The start joins the 4 × 4 lattice points around it, but only those within 24
                // blocks.
                for (int i = i0 - 1; i <= i0 + 2; i++) for (int j = j0 - 1; j <= j0 + 2; j++) next.add(lattice(i, j));
            } else {
                for (int[] m : MOVES) next.add(lattice(i0 + m[0], j0 + m[1]));
            }
            int[] gp = pos.get(goal);
            // The goal joins any settled point within 24 blocks. It skips the ellipse and free
            // tests and only needs a clear segment.
            if (k != start && Math.hypot(gp[0] - p[0], gp[1] - p[1]) <= 24) next.add(goal);
            if (k == start && len <= 24) next.add(goal);
            for (long n : next) {
                if (closed.contains(n)) continue;
                // Lattice indices times GRID give blocks, e.g. i = -2 gives -32.
                int[] np = pos.computeIfAbsent(n, kk -> new int[]{(int) (kk >> 32) * GRID, (int) kk.longValue() * GRID});
                if (n != goal) {
                    double inEllipse = Math.hypot(np[0] - a.x(), np[1] - a.z()) + Math.hypot(np[0] - b.x(), np[1] - b.z());
                    if (inEllipse > limit || k == start && Math.hypot(np[0] - p[0], np[1] - p[1]) > 24
                            || !ok.computeIfAbsent(n, kk -> free(g, np[0], np[1]))) continue;
                }
                if (!segment(g, p[0], p[1], np[0], np[1])) continue;
                double c = best.get(k) + cost.applyAsDouble(k, n);
                Double old = best.get(n);
                // On equal cost the path found first is kept.
                if (old != null && !(c < old)) continue;
                best.put(n, c);
                from.put(n, k);
                open.add(new Open(c + Math.hypot(gp[0] - np[0], gp[1] - np[1]), n));
            }
        }
        return null;
    }

    /** Three rounds of corner cutting, then samples one block apart. */
    static double[][] line(List<double[]> points) {
        List<double[]> p = new ArrayList<>(points);
        // Corner cutting keeps the first and last points, so the way starts and ends exactly at
        // the places.
        for (int pass = 0; pass < 3; pass++) {
            List<double[]> n = new ArrayList<>();
            n.add(p.get(0));
            for (int i = 0; i + 1 < p.size(); i++) {
                double[] a = p.get(i), b = p.get(i + 1);
                // Each segment is replaced by its points at one quarter and three quarters.
                n.add(new double[]{0.75 * a[0] + 0.25 * b[0], 0.75 * a[1] + 0.25 * b[1]});
                n.add(new double[]{0.25 * a[0] + 0.75 * b[0], 0.25 * a[1] + 0.75 * b[1]});
            }
            n.add(p.get(p.size() - 1));
            p = n;
        }
        return resample(p);
    }

    // ----- the profile -----

    static double[] profile(int[] ground, double[] s, double start, double end) {
        return profile(ground, s, start, end, new int[0][]);
    }

    static double[] profile(int[] ground, double[] s, double start, double end, int[][] pairs) {
        return profile(ground, s, start, end, pairs, null);
    }

    /**
     * The heights of the way: the ground averaged over SMOOTH samples, pinned level to the end
     * heights over LANDING blocks, held to SLOPE per sample and to PAIR between paired samples,
     * and kept at or above {@code least} where given.
     */
    static double[] profile(int[] ground, double[] s, double start, double end, int[][] pairs, double[] least) {
        int n = ground.length;
        double[] p = new double[n];
        int half = SMOOTH / 2;
        for (int i = 0; i < n; i++) {
            double sum = 0;
            // Indices are clamped, so near the ends the end ground values count several times.
            for (int k = -half; k <= half; k++) sum += ground[Math.max(0, Math.min(n - 1, i + k))];
            p[i] = sum / SMOOTH;
        }

        double last = s[n - 1];
        for (int pass = 0; pass < PASSES; pass++) {
            // Every clamp moves the landings again, so they are pinned after each step.
            pin(p, s, last, start, end);
            // The forward clamp holds each sample within SLOPE of the one before it; the backward
            // pass below does the same from the other side.
            for (int i = 1; i < n; i++) p[i] = Math.min(Math.max(p[i], p[i - 1] - SLOPE), p[i - 1] + SLOPE);
            pin(p, s, last, start, end);
            for (int i = n - 2; i >= 0; i--) p[i] = Math.min(Math.max(p[i], p[i + 1] - SLOPE), p[i + 1] + SLOPE);
            pin(p, s, last, start, end);
            raise(p, least);
            pin(p, s, last, start, end);
            // paired samples may differ by at most PAIR; the excess is shared between them
            for (int[] pr : pairs) {
                // Example: heights 70.0 and 70.6 are 0.16 over PAIR; each moves 0.08 toward the
                // other.
                double over = Math.abs(p[pr[0]] - p[pr[1]]) - PAIR;
                if (over > 0) {
                    int hi = p[pr[0]] > p[pr[1]] ? pr[0] : pr[1];
                    int lo = hi == pr[0] ? pr[1] : pr[0];
                    p[hi] -= over / 2; p[lo] += over / 2;
                }
            }
            pin(p, s, last, start, end);
        }
        // repair the pairs still apart, for at most 80 passes
        for (int pass = 0; pass < 80 && apart(p, pairs) >= 0; pass++) {
            for (int[] pr : pairs) {
                double over = Math.abs(p[pr[0]] - p[pr[1]]) - PAIR;
                if (over > 0) {
                    int hi = p[pr[0]] > p[pr[1]] ? pr[0] : pr[1];
                    int lo = hi == pr[0] ? pr[1] : pr[0];
                    // The extra 1e-9 moves the pair strictly inside PAIR, so rounding cannot leave
                    // it just over.
                    p[hi] -= over / 2 + 1e-9; p[lo] += over / 2 + 1e-9;
                }
            }
            pin(p, s, last, start, end);
            for (int i = 1; i < n; i++) p[i] = Math.min(Math.max(p[i], p[i - 1] - SLOPE), p[i - 1] + SLOPE);
            pin(p, s, last, start, end);
            for (int i = n - 2; i >= 0; i--) p[i] = Math.min(Math.max(p[i], p[i + 1] - SLOPE), p[i + 1] + SLOPE);
            pin(p, s, last, start, end);
            raise(p, least);
            pin(p, s, last, start, end);
        }
        // the raise runs last, so that nothing lowers the profile under the least heights again
        if (least != null) { raise(p, least); pin(p, s, last, start, end); }
        return p;
    }

    private static void raise(double[] p, double[] least) {
        if (least == null) return;
        for (int i = 0; i < p.length; i++) p[i] = Math.max(p[i], least[i]);
        // the neighbours of a raised sample come up so that the slope stays within SLOPE
        for (int i = 1; i < p.length; i++) p[i] = Math.max(p[i], p[i - 1] - SLOPE);
        for (int i = p.length - 2; i >= 0; i--) p[i] = Math.max(p[i], p[i + 1] - SLOPE);
    }

    /**
     * The pairs of samples more than two apart along the line whose walking columns are
     * neighbours, each column laid by its nearest sample. Sorted.
     */
    static int[][] pairs(double[] mx, double[] mz) {
        // The heights of this route are zero; it serves only for nearest lookups.
        var shape = new Route(0, 0, mx, mz, new double[mx.length], new int[mx.length]);
        Map<Long, Integer> walk = new HashMap<>();
        for (int i = 0; i < mx.length; i++) {
            int x0 = (int) Math.floor(mx[i]), z0 = (int) Math.floor(mz[i]);
            // Three columns each way cover every column whose middle can lie within HALF of the
            // sample.
            for (int x = x0 - 3; x <= x0 + 3; x++) for (int z = z0 - 3; z <= z0 + 3; z++) {
                long k = Route.bucket(x, z);
                if (walk.containsKey(k)) continue;
                Hit h = shape.nearest(x, z);
                // -1 marks columns that are not walked, so every column is looked at only once.
                walk.put(k, h != null && h.d() <= HALF ? h.sample() : -1);
            }
        }
        Set<Long> seen = new HashSet<>();
        List<int[]> out = new ArrayList<>();
        for (var e : walk.entrySet()) {
            int i = e.getValue();
            if (i < 0) continue;
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            for (int[] d : new int[][]{{1, 0}, {0, 1}}) {
                Integer j = walk.get(Route.bucket(x + d[0], z + d[1]));
                // Samples two or fewer apart already differ by at most 2 × SLOPE = 0.44, which is
                // PAIR, so only pairs farther apart along the line are recorded.
                if (j == null || j < 0 || Math.abs(i - j) <= 2) continue;
                // HashMap order is not fixed; seen drops repeated pairs, and the sort below fixes
                // the output.
                if (seen.add(((long) Math.min(i, j)) << 32 | Math.max(i, j))) out.add(new int[]{Math.min(i, j), Math.max(i, j)});
            }
        }
        out.sort(Comparator.comparingInt((int[] p) -> p[0]).thenComparingInt(p -> p[1]));
        return out.toArray(new int[0][]);
    }

    /** The first pair whose heights differ by more than PAIR, -1 if none. */
    static int apart(double[] q, int[][] pairs) {
        for (int k = 0; k < pairs.length; k++) {
            if (Math.abs(q[pairs[k][0]] - q[pairs[k][1]]) > PAIR + 1e-6) return k;
        }
        return -1;
    }

    /** Drops the points a straight line can skip, looking at most PULL points ahead. */
    static List<double[]> pull(List<double[]> pts, Ground g) {
        List<double[]> out = new ArrayList<>();
        out.add(pts.get(0));
        int last = pts.size() - 1;
        for (int i = 0; i < last;) {
            int best = i + 1;
            // Farther points are tried first, so the longest straight skip within PULL wins;
            // otherwise the next point is taken.
            for (int j = Math.min(last, i + PULL); j > i + 1; j--) {
                if (straight(g, pts.get(i), pts.get(j))) { best = j; break; }
            }
            out.add(pts.get(best));
            i = best;
        }
        return out;
    }

    /**
     * While samples far apart along the line serve neighbouring columns, averages each inner
     * sample over its window and resamples, for at most RELAX_ROUNDS rounds.
     */
    static double[][] relax(double[][] m) {
        for (int round = 0; round < RELAX_ROUNDS && pairs(m[0], m[1]).length > 0; round++) m = resample(neighbourhood(m));
        return m;
    }

    private static List<double[]> neighbourhood(double[][] m) {
        List<double[]> pts = new ArrayList<>();
        int n = m[0].length, h = RELAX_WINDOW / 2;
        for (int i = 0; i < n; i++) {
            if (i == 0 || i == n - 1) { pts.add(new double[]{m[0][i], m[1][i]}); continue; }
            double sx = 0, sz = 0; int c = 0;
            for (int k = Math.max(0, i - h); k <= Math.min(n - 1, i + h); k++) {
                sx += m[0][k]; sz += m[1][k]; c++;
            }
            pts.add(new double[]{sx / c, sz / c});
        }
        return pts;
    }

    /** Samples one block apart along the points. */
    static double[][] resample(List<double[]> p) {
        List<double[]> out = new ArrayList<>();
        out.add(p.get(0));
        for (int i = 0; i + 1 < p.size(); i++) {
            double[] a = p.get(i), b = p.get(i + 1);
            int n = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1])));
            for (int t = 1; t <= n; t++) out.add(new double[]{a[0] + (b[0] - a[0]) * t / n, a[1] + (b[1] - a[1]) * t / n});
        }
        double[] x = new double[out.size()], z = new double[out.size()];
        for (int i = 0; i < x.length; i++) { x[i] = out.get(i)[0]; z[i] = out.get(i)[1]; }
        return new double[][]{x, z};
    }

    private static boolean straight(Ground g, double[] a, double[] b) {
        int x0 = (int) a[0], z0 = (int) a[1], x1 = (int) b[0], z1 = (int) b[1];
        if (!segment(g, x0, z0, x1, z1)) return false;
        double span = Math.hypot(x1 - x0, z1 - z0);
        int steps = Math.max(1, (int) Math.ceil(span / 8));
        // every 8 blocks along the line the ground must be free
        for (int k = 1; k < steps; k++) {
            if (!free(g, (int) Math.rint(x0 + (double) (x1 - x0) * k / steps),
                    (int) Math.rint(z0 + (double) (z1 - z0) * k / steps))) return false;
        }
        // and between those samples the ground may rise at most SLOPE per block plus one
        double len = Math.hypot(x1 - x0, z1 - z0);
        int n = Math.max(1, (int) Math.ceil(len / 8));
        double l = len / n;
        int prev = g.floor(x0, z0);
        for (int k = 1; k <= n; k++) {
            int x = (int) Math.rint(x0 + (double) (x1 - x0) * k / n);
            int z = (int) Math.rint(z0 + (double) (z1 - z0) * k / n);
            int h = g.floor(x, z);
            // For l = 8, a rise of up to 2.76 passes, so whole-block rises of 2 are allowed.
            if (Math.abs(h - prev) > SLOPE * l + 1) return false;
            prev = h;
        }
        return true;
    }

    private static void pin(double[] p, double[] s, double last, double start, double end) {
        for (int i = 0; i < p.length; i++) {
            // The end pin runs second, so on a way shorter than 2 × LANDING, samples in both
            // landings take the end height.
            if (s[i] <= LANDING) p[i] = start;
            if (s[i] >= last - LANDING) p[i] = end;
        }
    }

    /** First sample index whose rise exceeds SLOPE, -1 if none. */
    static int steep(double[] q) {
        for (int i = 1; i < q.length; i++) if (Math.abs(q[i] - q[i - 1]) > SLOPE + 1e-6) return i;
        return -1;
    }

    // ----- height encoding -----

    /** Snap to the half block. */
    static double snap(double v) { return Math.floor(v * 2 + 0.5) / 2; }

    /**
     * The top block under the snapped height: the block itself at a half height, the block
     * below at a whole one.
     */
    static int top(double q) {
        // Examples: 70.24 snaps to 70 and gives top 69; 70.25 snaps to 70.5 and gives top 70.
        double f = snap(q);
        int k = (int) Math.floor(f);
        return (f - k > 0.25) ? k : k - 1;
    }

    static boolean half(double q) {
        double f = snap(q);
        return f - Math.floor(f) > 0.25;
    }

    // ----- the columns -----

    public record Column(boolean walk, int top, boolean half, boolean edge, int bankFrom, int clearTo, boolean parapet) {}

    /**
     * The column at distance d from the way with height q over ground gy: walking within HALF,
     * an edge beyond EDGE; head room of FREE blocks above the top; a parapet outside the walking
     * width where the top stands PARAPET or more over the ground.
     */
    public static Column column(double q, double d, int gy) {
        // feet of the result equals snap(q): 70.5 walks at 70.5 on top 70, and 70.0 walks at 70 on
        // top 69.
        int top = top(q);
        // This equals max(top + FREE, gy); for top 69 and ground 70 it is 73.
        int clearTo = Math.max(top + 1 + FREE, gy + 1) - 1;
        if (d <= HALF) {
            return new Column(true, top, half(q), d > EDGE, gy - 1, clearTo, false);
        }
        // Example: top 73 over ground 70 gets a parapet.
        boolean parapet = top - gy >= PARAPET;
        return new Column(false, top, false, false, gy - 1, clearTo, parapet);
    }

    /** The height one walks at on the column. */
    static double feet(Column c) { return c.half() ? c.top() + 0.5 : c.top() + 1; }

    // ----- laying chunk by chunk -----

    static final String[] FIELD = {"dirt_path", "dirt_path", "coarse_dirt", "packed_mud"};
    static final String[] BANDS = {"terracotta", "red_terracotta", "terracotta", "brown_terracotta", "terracotta", "pink_terracotta"};

    /** The path block of a column, mixed by its position. */
    static int field(int x, int z) {
        // floorMod keeps negative coordinates in range.
        long v = x * 7L + z * 13L + Math.floorMod((long) x * z, 5L);
        return Math.floorMod(v, FIELD.length);
    }

    /** The terracotta band of a height, two blocks per band. */
    static int band(int y) { return Math.floorMod(Math.floorDiv(y, 2), BANDS.length); }

    /**
     * The columns of the box, chunk by chunk, each laid by its nearest route. With byChunk,
     * only the routes touching the chunk are asked.
     */
    static Map<Long, Column> lay(List<Route> routes, Ground g, int x0, int z0, int x1, int z1, boolean byChunk) {
        Map<Long, Column> out = new HashMap<>();
        // floorDiv handles negative edges. Whole chunks are laid, so columns just outside the box
        // but inside its chunks are included.
        for (int cx = Math.floorDiv(x0, 16); cx <= Math.floorDiv(x1, 16); cx++)
            for (int cz = Math.floorDiv(z0, 16); cz <= Math.floorDiv(z1, 16); cz++) {
                int bx = cx * 16, bz = cz * 16;
                List<Route> here = new ArrayList<>();
                for (Route r : routes) {
                    // touches uses the box grown by REACH and one block, so a route left out
                    // cannot reach any column of the chunk. The chunk then lays the same columns
                    // as the whole.
                    if (byChunk && !r.touches(bx, bz, bx + 15, bz + 15)) continue;
                    here.add(r);
                }
                for (int x = bx; x < bx + 16; x++)
                    for (int z = bz; z < bz + 16; z++) {
                        Hit h = nearest(here, x, z);
                        // The ground passed is the floor plus one, as route() uses it.
                        if (h != null) out.put(Route.bucket(x, z), column(h.route().q[h.sample()], h.d(), g.floor(x, z) + 1));
                    }
            }
        return out;
    }

    /**
     * The faults of the walking columns: neighbours more than half a block apart, and columns
     * without FREE blocks of head room.
     */
    static List<String> walkable(Map<Long, Column> cols, String name) {
        List<String> wrong = new ArrayList<>();
        int steps = 0, head = 0;
        String first = null;
        for (var e : cols.entrySet()) {
            Column c = e.getValue();
            if (!c.walk()) continue;
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            if (c.clearTo() < c.top() + FREE) head++;
            for (int[] n : new int[][]{{1, 0}, {0, 1}}) {
                Column o = cols.get(Route.bucket(x + n[0], z + n[1]));
                if (o == null || !o.walk()) continue;
                if (Math.abs(feet(o) - feet(c)) > 0.5) {
                    steps++;
                    if (first == null) first = x + " " + z + " (" + feet(c) + " against " + feet(o) + ")";
                }
            }
        }
        if (steps > 0) wrong.add(name + ": " + steps + " neighbouring walking columns more than half a block apart, first at " + first);
        if (head > 0) wrong.add(name + ": " + head + " walking columns without " + FREE + " blocks of head room");
        return wrong;
    }

    // ----- the check -----

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // profile over stepped ground with spikes
        int[] steps = new int[200];
        // Ground rises 2 every 20 samples, with 3-block spikes on every seventh sample.
        for (int i = 0; i < steps.length; i++) steps[i] = 70 + i / 20 * 2 + (i % 7 == 0 ? 3 : 0);
        double[] s = new double[steps.length];
        for (int i = 1; i < s.length; i++) s[i] = i;
        // s equals the index here, so samples 0 to 12 and the last 12 lie in the landings.
        double[] q = profile(steps, s, steps[0], steps[steps.length - 1]);
        if (steep(q) >= 0) wrong.add("profile: steeper than " + SLOPE + " at sample " + steep(q));
        // the landings lie at the end heights
        if (q[0] != steps[0] || q[3] != steps[0] || q[q.length - 1] != steps[steps.length - 1] || q[q.length - 4] != steps[steps.length - 1]) {
            wrong.add("profile: the landings are not pinned at both ends");
        }
        if (snap(70.24) != 70 || snap(70.25) != 70.5 || snap(-3.75) != -3.5
                || top(70.0) != 69 || top(70.5) != 70) wrong.add("snap/top: halves not as vegeta_wege.snap");

        // synthetic grounds
        Synthetic hills = new Synthetic((x, z) -> 70 + (int) Math.round(9 * Math.sin(x / 37.0) * Math.cos(z / 53.0) + 4 * Math.sin((x + z) / 23.0)), (x, z) -> false, (x, z) -> false);
        // A sheer rise of 15 over 2 blocks, except a ramp over 90 blocks for z 140 to 240.
        Synthetic cliff = new Synthetic((x, z) -> { double t = Math.max(0, Math.min(1, (x - 200) / (z >= 140 && z <= 240 ? 90.0 : 2))); return 70 + (int) Math.round(15 * t); }, (x, z) -> false, (x, z) -> false);
        // Water for x 236 to 262, with a dry ford for z 200 to 272.
        Synthetic river = new Synthetic((x, z) -> 64, (x, z) -> x >= 236 && x <= 262 && (z < 200 || z > 272), (x, z) -> false);
        // round a place: a blocked disc of radius 60 on gently rolling ground
        Synthetic place = new Synthetic((x, z) -> 66 + (int) Math.round(3 * Math.sin(z / 29.0)), (x, z) -> false,
                (x, z) -> (long) (x - 250) * (x - 250) + (long) (z - 100) * (z - 100) <= 3600);
        Object[][] cases = {
            {"hills", hills, new Node(1, 20, 37, true), new Node(2, 517, 211, true)},
            {"cliff with one ramp", cliff, new Node(1, 40, 40, true), new Node(2, 470, 60, true)},
            {"river with one ford", river, new Node(1, 60, 90, true), new Node(2, 450, 120, true)},
            {"round a place", place, new Node(1, 30, 100, true), new Node(2, 470, 100, true)},
        };
        for (Object[] c : cases) {
            String name = (String) c[0];
            Ground g = (Ground) c[1];
            Node a = (Node) c[2], b = (Node) c[3];
            Route r = route(a, b, g);
            if (r == null) { wrong.add(name + ": no way laid (" + WHY.get() + ")"); continue; }

            // the same ground gives the same way
            Route again = route(a, b, g);
            // The arrays must match bitwise.
            if (again == null || !Arrays.equals(again.x, r.x) || !Arrays.equals(again.z, r.z) || !Arrays.equals(again.q, r.q))
                wrong.add(name + ": the same ground gave another way");

            for (int i = 0; i < r.samples(); i++) {
                int x = (int) Math.rint(r.x[i]), z = (int) Math.rint(r.z[i]);
                if (g.wet(x, z) || g.blocked(x, z)) { wrong.add(name + ": sample " + i + " in water or on blocked ground"); break; }
            }
            // the way starts and ends at its places
            if (Math.hypot(r.x[0] - a.x(), r.z[0] - a.z()) > 1e-9 || Math.hypot(r.x[r.samples() - 1] - b.x(), r.z[r.samples() - 1] - b.z()) > 1e-9)
                wrong.add(name + ": the way does not start and end at the places' ends");
            // laid chunk by chunk, the columns equal the whole
            Map<Long, Column> whole = lay(List.of(r), g, r.minX, r.minZ, r.maxX, r.maxZ, false);
            if (!whole.equals(lay(List.of(r), g, r.minX, r.minZ, r.maxX, r.maxZ, true)))
                wrong.add(name + ": laid chunk by chunk the way differs from the whole");
            wrong.addAll(walkable(whole, name));
        }

        // star: ways from a hub at 256/256 in several directions, and a spur place
        Node hub1 = new Node(10, 256, 256, true);
        List<Node> star = List.of(hub1, new Node(11, 256, 600, true), new Node(12, 640, 256, true), new Node(13, 16, 16, true), new Node(14, 560, 520, false));
        List<Route> routes = new ArrayList<>();
        for (Node[] e : edges(star, n -> true)) {
            Route r = route(e[0], e[1], hills);
            if (r == null) { wrong.add("star: no way " + e[0].key() + "-" + e[1].key() + " (" + WHY.get() + ")"); continue; }
            routes.add(r);
        }
        var whole = lay(routes, hills, -40, -40, 700, 700, false);
        var chunks = lay(routes, hills, -40, -40, 700, 700, true);
        if (!whole.equals(chunks)) wrong.add("star: laid chunk by chunk the ways differ from the whole");
        int edgeCells = 0, cornerCells = 0;
        for (var e : whole.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            if (e.getValue().walk() && (Math.floorMod(x, 16) == 0 || Math.floorMod(x, 16) == 15)) edgeCells++;
            if (e.getValue().walk() && x >= 254 && x <= 257 && z >= 254 && z <= 257) cornerCells++;
        }
        if (edgeCells == 0 || cornerCells == 0) wrong.add("star: the case has no walking column on a chunk edge (" + edgeCells + ") or at the corner 256/256 (" + cornerCells + ")");
        wrong.addAll(walkable(whole, "star (three ways and a spur at one place)"));

        // --- lamp posts at the place ends ---
        Set<Long> ends = new HashSet<>();
        for (Route r : routes) { ends.add(r.a); ends.add(r.b); }
        Set<Long> lit = new HashSet<>();
        for (int[] p : lamps(routes, -40, -40, 700, 700)) {
            lit.add(Route.bucket(p[0], p[1]));
            Hit h = nearest(routes, p[0], p[1]);
            if (h == null || h.d() < LAMP_NEAR || h.d() > HALF) wrong.add("star: a lamp at " + p[0] + " " + p[1] + " is not on an outer walking column");
            // it stands near some place of the star
            if (star.stream().noneMatch(n -> Math.hypot(p[0] + 0.5 - n.x(), p[1] + 0.5 - n.z()) <= 7.0))
                wrong.add("star: a lamp at " + p[0] + " " + p[1] + " stands off every exit's forecourt");
        }
        if (lit.size() != ends.size()) wrong.add("star: " + lit.size() + " lamps for " + ends.size() + " place exits");
        // lamps found chunk by chunk equal the whole
        Set<Long> litByChunk = new HashSet<>();
        for (int cx = Math.floorDiv(-40, 16); cx <= Math.floorDiv(700, 16); cx++)
            for (int cz = Math.floorDiv(-40, 16); cz <= Math.floorDiv(700, 16); cz++) {
                int bx = cx * 16, bz = cz * 16;
                List<Route> here = new ArrayList<>();
                // Routes are taken if they touch the chunk grown by 15 each way.
                for (Route r : routes) if (r.touches(bx - 15, bz - 15, bx + 30, bz + 30)) here.add(r);
                for (int[] p : lamps(here, bx, bz, bx + 15, bz + 15)) litByChunk.add(Route.bucket(p[0], p[1]));
            }
        if (!lit.equals(litByChunk)) wrong.add("star: lamps found chunk by chunk differ from the whole");

        // field of 16 places at random
        Random fr = new Random(3);
        List<Node> places = new ArrayList<>();
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++)
            places.add(new Node(i * 10 + j, i * 350 + fr.nextInt(200) - 100, j * 350 + fr.nextInt(200) - 100, fr.nextInt(5) < 3));
        List<Route> raw = new ArrayList<>();
        // Routes that fail are left out without a report.
        for (Node[] e : edges(places, n -> true)) { Route r = route(e[0], e[1], hills); if (r != null) raw.add(r); }
        List<Route> kept = new ArrayList<>();
        for (Route r : raw) if (keep(r, raw)) kept.add(r);
        if (kept.isEmpty()) wrong.add("field: no way kept");
        wrong.addAll(walkable(lay(kept, hills, -200, -200, 1300, 1300, true), "field of 16 places (" + kept.size() + " of " + raw.size() + " ways kept)"));

        // --- the network ---

        // a 9 x 9 field of places
        Random rnd = new Random(20102026);
        List<Node> field = new ArrayList<>();
        for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++)
            field.add(new Node(i * 100 + j, i * 214 + rng(rnd, 78), j * 214 + rng(rnd, 78), rnd.nextInt(4) != 0));
        List<Node[]> all = edges(field, n -> true);
        // the same ways for any order of the places
        List<Node> shuffled = new ArrayList<>(field);
        Collections.shuffle(shuffled, new Random(7));
        if (!same(all, edges(shuffled, n -> true))) wrong.add("network: another order of the places gave other ways");
        for (Node[] e : all) {
            long d = d2(e[0], e[1]);
            boolean trunk = e[0].trunk() && e[1].trunk();
            // These keys are far below bit 60, so no duty way appears, and TRUNK_MAX applies.
            if (trunk ? d > (long) TRUNK_MAX * TRUNK_MAX : d > (long) SPUR_MAX * SPUR_MAX) wrong.add("network: way " + e[0].key() + "-" + e[1].key() + " longer than its limit");
            if (!e[0].trunk() && !e[1].trunk()) wrong.add("network: a spur joins two spur places");
        }
        // every spur place within reach is joined to its nearest trunk place
        for (Node sp : field) {
            if (sp.trunk()) continue;
            Node near = null;
            for (Node t : field) if (t.trunk() && (near == null || d2(sp, t) < d2(sp, near))) near = t;
            boolean has = false;
            for (Node[] e : all) has |= (e[0] == sp && e[1] == near) || (e[1] == sp && e[0] == near);
            if (near != null && d2(sp, near) <= (long) SPUR_MAX * SPUR_MAX && !has)
                wrong.add("network: spur place " + sp.key() + " not joined to its nearest trunk place");
        }
        // the trunk places form one group, by union-find
        Map<Long, Long> root = new HashMap<>();
        for (Node n : field) root.put(n.key(), n.key());
        for (Node[] e : all) {
            long ra = find(root, e[0].key()), rb = find(root, e[1].key());
            if (ra != rb) root.put(ra, rb);
        }
        long groups = field.stream().filter(Node::trunk).map(n -> find(root, n.key())).distinct().count();
        if (groups != 1) wrong.add("network: the trunk places fall into " + groups + " groups");

        // a tile with a margin of the longest trunk way gets the same ways as the whole
        int lo = 600, hi = 1600, m = TRUNK_MAX;
        List<Node> window = new ArrayList<>();
        for (Node n : field) if (n.x() >= lo - m && n.x() <= hi + m && n.z() >= lo - m && n.z() <= hi + m) window.add(n);
        Predicate<Node> inner = n -> n.x() >= lo && n.x() <= hi && n.z() >= lo && n.z() <= hi;
        if (!same(edges(window, inner), edges(field, inner)))
            wrong.add("network: a tile with its margin gets other ways than the whole");

        wrong.addAll(FarRoadPlan.checkLink());

        return wrong;
    }

    /**
     * For spread 78, values run from -39 to 38.
     */
    private static int rng(Random r, int spread) { return r.nextInt(spread) - spread / 2; }

    private static long find(Map<Long, Long> root, long k) {
        while (root.get(k) != k) k = root.get(k);
        return k;
    }

    private static boolean same(List<Node[]> a, List<Node[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (a.get(i)[0].key() != b.get(i)[0].key() || a.get(i)[1].key() != b.get(i)[1].key()) return false;
        return true;
    }

    private record Synthetic(IntBinaryOperator h, BiPredicate<Integer, Integer> water, BiPredicate<Integer, Integer> block) implements Ground {
        @Override public int floor(int x, int z) { return h.applyAsInt(x, z); }
        @Override public boolean wet(int x, int z) { return water.test(x, z); }
        @Override public boolean blocked(int x, int z) { return block.test(x, z); }
    }
}
