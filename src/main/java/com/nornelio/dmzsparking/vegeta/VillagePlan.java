package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * for one seed, lays out a village: a square in the middle, houses around it,
 * paths from every house to the square or a lane, and a way out.
 */
public final class VillagePlan {

    /** the world, for this planner: which places are dry enough to build on. */
    public interface Ground {
        boolean dry(String element, int sx, int sz, int rot);
    }

    /**
     * every place is dry.
     */
    public static final Ground DRY = (e, a, b, r) -> true;

    /** a laid village. {@code fallback} is set if the first shape tried did not fit and this one was used. */
    public record Result(SitePlan.Plan plan, int target, String arrangement,
                         boolean fallback, int rows, boolean post, boolean tower) {}

    // 32 directions around the circle, as x and z times 1000.

    static final int[][] D32 = {{1000, 0}, {981, 195}, {924, 383}, {831, 556}, {707, 707}, {556, 831}, {383, 924},
            {195, 981}, {0, 1000}, {-195, 981}, {-383, 924}, {-556, 831}, {-707, 707}, {-831, 556}, {-924, 383},
            {-981, 195}, {-1000, 0}, {-981, -195}, {-924, -383}, {-831, -556}, {-707, -707}, {-556, -831}, {-383, -924},
            {-195, -981}, {0, -1000}, {195, -981}, {383, -924}, {556, -831}, {707, -707}, {831, -556}, {924, -383},
            {981, -195}};

    static final int MIN = 6;
    static final int MAX = 14;
    static final int ARC_MAX = 8;
    /** three clear blocks between the walls of any two houses. */
    static final int GAP = 3;

    // cells in front of a door that are kept free

    static final int APPROACH = 3;
    /** outermost point any house may reach. */
    static final int REACH = 104;
    /** how far past the start of a row a house may be pushed out. */
    static final int PLAY = 12;
    static final int PLAY_ARC = 16;
    /** the heap: rows of houses, each outside a lane. */
    static final int ROWS = 4;
    /** how many of the nearest join points a house path tries. */
    static final int JOINS = 8;

    private static final String[] HOMES = {
            "haus_klein_wohnen", "haus_nische_wohnen", "haus_paar_wohnen",
            "haus_drei_wohnen", "haus_mini_wohnen", "haus_buckel_wohnen",
            "haus_klein_wache", "haus_lang_gemeinschaft", "haus_turm_wache"};
    private static final String[] SUPPLY = {"haus_gross_versorgung", "haus_kleeblatt_versorgung"};
    private static final String[] WORKSHOP = {"haus_gross_werkstatt", "haus_drei_werkstatt"};

    private VillagePlan() {}

    /**
     * by prefix only, so supply and workshop buildings count too.
     */
    public static boolean house(String name) { return name.startsWith("haus_"); }

    // one roll, everything drawn before anything is placed: when the shape
    // falls back, the fallback must see the same size, square and names.
    private record Dice(int n, int pr, int form, String middle, List<String> names,
                        int exit, int[] jitter, boolean post, int postSide,
                        boolean tower, int towerSide) {}

    private static Dice dice(Random r) {
        // 6 to 14 houses; the next line gives a square radius of 7 to 10.
        int n = MIN + r.nextInt(MAX - MIN + 1);
        int pr = PLAY - 5 + r.nextInt(4);
        int form = r.nextInt(3);
        String middle = r.nextInt(2) == 0 ? "feuerstelle" : "brunnen";
        List<String> names = new ArrayList<>();
        // supply and workshop always come first, then homes, repeats allowed.
        names.add(SUPPLY[r.nextInt(SUPPLY.length)]);
        names.add(WORKSHOP[r.nextInt(WORKSHOP.length)]);
        while (names.size() < n) names.add(HOMES[r.nextInt(HOMES.length)]);
        int exit = r.nextInt(32);
        int[] jitter = new int[n];
        for (int i = 0; i < n; i++) jitter[i] = r.nextInt(5);
        boolean post = r.nextInt(3) == 0;
        int postSide = r.nextInt(2);
        boolean tower = r.nextInt(3) == 0;
        int towerSide = r.nextInt(2);
        return new Dice(n, pr, form, middle, names, exit, jitter, post, postSide, tower, towerSide);
    }

    /**
     * lay one village. the drawn shape is tried first; when it does not fit,
     * "ring" is tried. {@code target} and {@code arrangement} say what
     * was drawn and what came; {@code fallback} tells when the first try failed.
     * null when no shape fits the land.
     */
    public static Result plan(long seed, Map<String, SitePlan.Element> table, Ground ground) {
        Dice w = dice(new Random(seed));
        List<String> tries = new ArrayList<>();
        // a form-2 draw with more than ARC_MAX houses goes straight to "ring", and since "ring" is
        // then the first try, fallback stays false.
        if (w.form() == 2 && w.n() <= ARC_MAX) tries.add("bogen");
        if (w.form() == 1) tries.add("haufen");
        tries.add("ring");
        for (String kind : tries) {
            Laid laid = lay(table, w, kind, ground);
            // the square is recorded as one disc of radius pr at the centre; rules reads the
            // radius from index 2.
            if (laid != null)
                return new Result(new SitePlan.Plan(List.copyOf(laid.parts), List.copyOf(laid.paths),
                        List.of(new int[]{0, 0, w.pr()})),
                        w.n(), kind, !kind.equals(tries.get(0)), laid.rows, w.post(), w.tower());
        }
        return null;
    }

    private record Laid(List<SitePlan.Part> parts, List<int[][]> paths, int rows) {}

    // footprints and doors as they turn with the house.

    /** a point quarter-turned {@code r} times. */
    static int[] turned(int x, int z, int r) {
        // each turn maps x, z to -z, x; 1, 0 turned once is 0, 1, and floorMod makes r -1 the same
        // as 3.
        for (int i = 0; i < Math.floorMod(r, 4); i++) { int t = x; x = -z; z = t; }
        return new int[]{x, z};
    }

    /** footprint as {x1,z1,x2,z2} when the house sits on {@code x,z} turned {@code rot} times. */
    static int[] box(Map<String, SitePlan.Element> table, String name, int x, int z, int rot) {
        var e = table.get(name);
        int[] m = turned(e.middleX(), e.middleZ(), rot);
        // opposite corners are turned and re-sorted into inclusive bounds; a 5 by 3 house with
        // middle 2, 1 at 0, 0 turned once covers x -1 to 1 and z -2 to 2.
        int[] a = turned(0, 0, rot), b = turned(e.sizeX() - 1, e.sizeZ() - 1, rot);
        return new int[]{x - m[0] + Math.min(a[0], b[0]), z - m[1] + Math.min(a[1], b[1]),
                x - m[0] + Math.max(a[0], b[0]), z - m[1] + Math.max(a[1], b[1])};
    }

    /** door steps {x,z, frontDx,frontDz} when the house sits on {@code x,z} turned {@code rot}. */
    static List<int[]> doors(Map<String, SitePlan.Element> table, String name, int x, int z, int rot) {
        var e = table.get(name);
        int[] m = turned(e.middleX(), e.middleZ(), rot);
        List<int[]> out = new ArrayList<>();
        for (int[] d : e.doors()) {
            int[] a = turned(d[0], d[1], rot), f = turned(d[2], d[3], rot);
            out.add(new int[]{x - m[0] + a[0], z - m[1] + a[1], f[0], f[1]});
        }
        return out;
    }

    // cells packed into one long: x in the high half, z in the low half.

    static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /**
     * key masks z so a negative z does not fill the high half with ones; the arithmetic shift here
     * brings back a negative x.
     */
    static int kx(long k) { return (int) (k >> 32); }

    static int kz(long k) { return (int) k; }

    /** a street as stepping cells (two of each step), for drawing and for checking. */
    static Set<Long> cells(int[]... points) {
        Set<Long> out = new HashSet<>();
        // doubling each step in x makes a diagonal step share an edge with the next cell, so the
        // four-neighbour flood fill in rules can follow any street.
        for (int[] c : lane(points)) { out.add(key(c[0], c[1])); out.add(key(c[0] + 1, c[1])); }
        return out;
    }

    /** corners of a street as the cells it runs through, in order. */
    static List<int[]> lane(int[]... points) {
        List<int[]> out = new ArrayList<>();
        for (int c = 0; c + 1 < points.length; c++) {
            int[] a = points[c], b = points[c + 1];
            // at least one step, so a zero-length segment still gives its point; each segment
            // holds both ends, so a shared corner appears twice.
            int n = Math.max(1, Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])));
            // floorDiv(2 * d * i + n, 2 * n) rounds d * i / n half up; from 0, 0 to 3, 1 the z
            // values are 0, 0, 1, 1.
            for (int i = 0; i <= n; i++)
                out.add(new int[]{a[0] + Math.floorDiv(2 * (b[0] - a[0]) * i + n, 2 * n),
                        a[1] + Math.floorDiv(2 * (b[1] - a[1]) * i + n, 2 * n)});
        }
        return out;
    }

    /** does a footprint come within {@code margin} of the cells? */
    static boolean hits(int[] k, Set<Long> cells, int margin) {
        // scans whichever is smaller, the widened footprint or the cell set; the margin counts on
        // every side.
        long area = (long) (k[2] - k[0] + 1 + 2 * margin) * (k[3] - k[1] + 1 + 2 * margin);
        if (area < cells.size()) {
            for (int x = k[0] - margin; x <= k[2] + margin; x++)
                for (int z = k[1] - margin; z <= k[3] + margin; z++)
                    if (cells.contains(key(x, z))) return true;
            return false;
        }
        for (long c : cells) {
            int x = kx(c), z = kz(c);
            if (x >= k[0] - margin && x <= k[2] + margin && z >= k[1] - margin && z <= k[3] + margin)
                return true;
        }
        return false;
    }

    // clear blocks between two footprints.

    static int gap(int[] a, int[] b) {
        // the larger of the x and z separations, less one: walls at x 10 and 14 give 3, touching
        // boxes give 0, overlapping ones less.
        return Math.max(Math.max(b[0] - a[2], a[0] - b[2]), Math.max(b[1] - a[3], a[1] - b[3])) - 1;
    }

    static int isqrt(int v) { int r = 0; while ((r + 1) * (r + 1) <= v) r++; return r; }

    /** how far a house stands from the centre, corner reach. */
    static int outside(List<int[]> boxes) {
        int w = 0;
        for (int[] k : boxes) for (int x : new int[]{k[0], k[2]}) for (int z : new int[]{k[1], k[3]})
            w = Math.max(w, isqrt(x * x + z * z) + 1);
        return w;
    }

    // does a footprint come within {@code pr+1} of the centre?

    static boolean atSquare(int[] k, int pr) {
        // distance from the box to the centre along each axis, 0 when the box spans it.
        int dx = Math.max(Math.max(k[0], 0), -k[2]);
        int dz = Math.max(Math.max(k[1], 0), -k[3]);
        return dx * dx + dz * dz <= (pr + 1) * (pr + 1);
    }

    /** a point {@code d} blocks along direction {@code j}. */
    static int[] point(int j, int d) {
        // the direction times d over 1000, rounded down; direction 4 at 10 blocks gives 7, 7.
        return new int[]{Math.floorDiv(D32[j][0] * d, 1000), Math.floorDiv(D32[j][1] * d, 1000)};
    }

    // how far the footprint reaches from the centre along either axis.

    private static int reach(int[] k) {
        // the largest absolute coordinate of either corner, so REACH bounds a square, not a
        // circle.
        return Math.max(Math.max(Math.abs(k[0]), Math.abs(k[1])), Math.max(Math.abs(k[2]), Math.abs(k[3])));
    }

    /** {@code from}'s distinct points by distance, index order on ties. */
    static List<int[]> nearest(List<int[]> points, int[] from, int count) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) order.add(i);
        order.sort((p, q) -> {
            long dp = sq(points.get(p), from), dq = sq(points.get(q), from);
            return dp != dq ? Long.compare(dp, dq) : Integer.compare(p, q);
        });
        List<int[]> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int i : order) {
            int[] p = points.get(i);
            // repeated coordinates, such as shared path corners, take no slot; fewer than count
            // come back when there are not enough distinct points.
            if (!seen.add(key(p[0], p[1]))) continue;
            out.add(p);
            if (out.size() == count) break;
        }
        return out;
    }

    private static long sq(int[] p, int[] q) {
        // long, so squared differences cannot overflow.
        long dx = p[0] - q[0], dz = p[1] - q[1];
        return dx * dx + dz * dz;
    }

    private static boolean anyHits(List<int[]> boxes, Set<Long> cells, int margin) {
        for (int[] b : boxes) if (hits(b, cells, margin)) return true;
        return false;
    }

    /** do these street cells stand on dry ground? */
    static boolean dryCells(Ground ground, Set<Long> cells) {
        for (long c : cells) if (!ground.dry("weg", kx(c), kz(c), 0)) return false;
        return true;
    }

    private static Set<Long> approachOf(List<int[]> doors) {
        Set<Long> out = new HashSet<>();
        // the door cell itself is left out, only the APPROACH cells in front of it count.
        for (int[] d : doors) for (int s = 1; s <= APPROACH; s++)
            out.add(key(d[0] + d[2] * s, d[1] + d[3] * s));
        return out;
    }

    private static Laid lay(Map<String, SitePlan.Element> table, Dice w, String kind, Ground ground) {
        int pr = w.pr(), a = w.exit(), n = w.names().size();
        // for "platz" the rot argument carries the square's radius, as STRIPE reads it.
        if (!ground.dry("platz", 0, 0, pr) || !ground.dry(w.middle(), 0, 0, 0)) return null;

        List<SitePlan.Part> parts = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();
        parts.add(new SitePlan.Part(w.middle(), 0, 0, 0));
        boxes.add(box(table, w.middle(), 0, 0, 0));

        Set<Long> approaches = new HashSet<>();           // for "no door on another approach"
        // the way out is kept clear at the longest length it may get, PLAY + 100, which is also
        // where its final length is capped.
        Set<Long> way = cells(point(a, pr), point(a, PLAY + 100));
        Set<Long> taken = new HashSet<>();                // the paths themselves
        List<int[][]> housePaths = new ArrayList<>(), lanes = new ArrayList<>();
        List<Integer> laneRadius = new ArrayList<>();
        // the places a house path may join: points on the rim of the square,
        // later also lanes and other house paths.
        List<int[]> joins = new ArrayList<>();
        // just inside the rim, so a path ending there lies on the square.
        for (int j = 0; j < 32; j++) joins.add(point(j, pr - 1));

        // directions a house may stand in: never on the way out or right beside it.
        List<Integer> allowed = new ArrayList<>();
        int rows, play;
        if (kind.equals("bogen")) {
            // the 17 directions a + 8 to a + 24, the half circle facing away from the exit.
            for (int k = 0; k < 17; k++) allowed.add(Math.floorMod(a + 8 + k, 32));
            rows = 1; play = PLAY_ARC;
        } else {
            for (int j = 0; j < 32; j++)
                if (j != Math.floorMod(a - 1, 32) && j != a && j != Math.floorMod(a + 1, 32))
                    allowed.add(j);
            rows = ROWS; play = PLAY;
        }

        int rowMax = 0;
        for (int i = 0; i < n; i++) {
            String name = w.names().get(i);
            // spread the houses evenly around the square (or the arc)
            int want = kind.equals("bogen") ? Math.floorMod(a + 8 + Math.floorDiv(16 * (2 * i + 1), 2 * n), 32)
                    : Math.floorMod(a + Math.floorDiv(32 * (2 * i + 1), 2 * n), 32);
            // want aims each house at the middle of its own slice: a ring of 8 with exit 0 gives
            // directions 2, 6, 10 and so on to 30; the arc spreads over the 16 steps from a + 8.
            List<Integer> order = new ArrayList<>();
            // want first, then one step further on each side in turn; k 0 and k 16 yield one
            // direction twice, which the contains check drops.
            for (int k = 0; k < 17; k++) for (int j : new int[]{Math.floorMod(want + k, 32), Math.floorMod(want - k, 32)})
                if (allowed.contains(j) && !order.contains(j)) order.add(j);

            var e = table.get(name);
            int half = Math.max(e.sizeX(), e.sizeZ()) / 2;
            // the heap pushes each house out by its drawn jitter
            int jit = kind.equals("haufen") ? w.jitter()[i] : 0;
            boolean placed = false;
            for (int row = 0; row < rows && !placed; row++) {
                // the lane for row r sits at lanes index r - 1 and is built only when a house
                // first needs row r; a lane on wet ground ends this house's rows and so the whole
                // shape.
                if (row > lanes.size()) {
                    // a ring lane just outside the houses placed so far; it runs
                    // entirely on dry ground or it is not built.
                    int g = outside(boxes.subList(1, boxes.size())) + 2;
                    int[][] lane = new int[33][];
                    // 33 corners, the last repeating the first, close the ring.
                    for (int k = 0; k < 33; k++) lane[k] = point(k % 32, g);
                    if (!dryCells(ground, cells(lane))) break;
                    lanes.add(lane); laneRadius.add(g);
                    taken.addAll(cells(lane));
                    joins.addAll(lane(lane));
                }
                // the first row starts two past the square's radius, later rows GAP past their
                // lane.
                int base = row == 0 ? pr + 2 : laneRadius.get(row - 1) + GAP;
                // the search runs at least play blocks past the starting distance, and far enough
                // to clear every house placed so far.
                int end = Math.max(base + jit + half + play,
                                   outside(boxes.subList(1, boxes.size())) + half + GAP + 2);
                for (int dist = base + jit; dist <= end && !placed; dist++) {
                    for (int j : order) {
                        int rot = SitePlan.turn(table, name, SitePlan.rotationTowards(-D32[j][0], -D32[j][1]));
                        int[] p = point(j, dist);
                        int x = p[0], z = p[1];
                        int[] k = box(table, name, x, z, rot);

                        if (reach(k) > REACH || atSquare(k, pr)) continue;    // within reach and off the square
                        boolean near = false;
                        // index 0 is the middle piece, so houses keep GAP from it too.
                        for (int[] b : boxes) near |= gap(k, b) < GAP;
                        if (near) continue;                              // three clear blocks between walls
                        // stay off the way out, the paths and the door approaches
                        if (hits(k, way, 1) || hits(k, taken, 1) || hits(k, approaches, 0)) continue;

                        List<int[]> ds = doors(table, name, x, z, rot);
                        Set<Long> own = approachOf(ds);
                        if (anyHits(boxes, own, 0)) continue;
                        int[] d = ds.get(0); int tx = d[0], tz = d[1], fx = d[2], fz = d[3];
                        // the path runs straight out of the door until it is
                        // past the wall, then bends once.
                        int out = fx > 0 ? k[2] - tx : fx < 0 ? tx - k[0] : fz > 0 ? k[3] - tz : tz - k[1];
                        int go = Math.max(APPROACH, out + 2);
                        int[] start = {tx + fx, tz + fz}, bend = {tx + fx * go, tz + fz * go};
                        Set<Long> straight = cells(start, bend);
                        // boxes does not hold this house yet, so the straight leg may start inside
                        // its own footprint.
                        if (anyHits(boxes, straight, 1) || !dryCells(ground, straight)) continue;
                        // from the bend to the nearest join point it can reach.
                        int[] target = null; Set<Long> on = null;
                        for (int[] q : nearest(joins, bend, JOINS)) {
                            Set<Long> c = cells(bend, q);
                            // only the leg after the bend must stay off the house's own footprint.
                            Set<Long> beyond = new HashSet<>(c); beyond.removeAll(straight);
                            if (anyHits(boxes, c, 1) || hits(k, beyond, 0) || !dryCells(ground, c)) continue;
                            target = q; on = c; break;
                        }
                        if (target == null) continue;
                        // the footprint itself is asked about only once a path for it is found.
                        if (!ground.dry(name, x, z, rot)) continue;

                        parts.add(new SitePlan.Part(name, x, z, rot));
                        boxes.add(k);
                        approaches.addAll(own);
                        int[][] path = {start, bend, target};
                        housePaths.add(path);
                        // later houses may join anywhere on this path.
                        joins.addAll(lane(path));
                        taken.addAll(straight); taken.addAll(on);
                        // the rows reported are the outermost row used plus one.
                        rowMax = Math.max(rowMax, row);
                        placed = true;
                        break;
                    }
                }
            }
            if (!placed) return null;
        }

        int outer = outside(boxes.subList(1, boxes.size()));
        // past the outermost house
        int length = Math.max(pr + 60, outer + 15);

        List<int[][]> stubs = new ArrayList<>();
        List<Integer> feet = new ArrayList<>();          // distances where the extras join the way
        Object[][] extras = {{w.post(), w.postSide(), "trainingspfosten"},
                             {w.tower(), w.towerSide(), "wachturm"}};
        for (Object[] ex : extras) {
            if (!(boolean) ex[0]) continue;
            int side = (int) ex[1]; String name = (String) ex[2];
            var e = table.get(name);
            int half = Math.max(e.sizeX(), e.sizeZ()) / 2;
            boolean done = false;
            for (int dist = outer + 4; dist < REACH && !done; dist++) {
                for (int s : new int[]{side, 1 - side}) {
                    // px, pz is the exit direction turned a quarter, one way for side 0 and the
                    // other for side 1; the drawn side is tried first.
                    int px = s == 0 ? -D32[a][1] : D32[a][1], pz = s == 0 ? D32[a][0] : -D32[a][0];
                    int[] on = point(a, dist);
                    int off = half + GAP;
                    int x = on[0] + Math.floorDiv(px * off, 1000), z = on[1] + Math.floorDiv(pz * off, 1000);
                    // only the tower turns, to face back toward the way; the post keeps rotation
                    // 0.
                    int rot = name.equals("wachturm") ? SitePlan.turn(table, name, SitePlan.rotationTowards(-px, -pz)) : 0;
                    int[] k = box(table, name, x, z, rot);
                    if (reach(k) > REACH) continue;

                    boolean near = false;
                    for (int[] b : boxes) near |= gap(k, b) < GAP;
                    if (near) continue;
                    // stay off the way out, the paths and the door approaches
                    if (hits(k, way, 1) || hits(k, taken, 1) || hits(k, approaches, 0)) continue;

                    List<int[]> ds = doors(table, name, x, z, rot);
                    Set<Long> own = approachOf(ds);
                    if (anyHits(boxes, own, 0)) continue;
                    // the stub leaves its door, or, without a door, the wall
                    // facing the way.
                    int[] start;
                    // without a door the stub starts one cell outside the middle of the wall that
                    // faces the way.
                    if (!ds.isEmpty()) start = new int[]{ds.get(0)[0] + ds.get(0)[2], ds.get(0)[1] + ds.get(0)[3]};
                    else if (Math.abs(px) >= Math.abs(pz))
                        start = new int[]{px > 0 ? k[0] - 1 : k[2] + 1, Math.floorDiv(k[1] + k[3], 2)};
                    else
                        start = new int[]{Math.floorDiv(k[0] + k[2], 2), pz > 0 ? k[1] - 1 : k[3] + 1};
                    Set<Long> stub = cells(start, on);            // from the wall to the way
                    // past its start the stub may not touch its own footprint
                    Set<Long> beyond = new HashSet<>(stub);
                    // both cells of the starting step are dropped, since the twin at x + 1 lies
                    // inside the footprint when the stub leaves the west wall.
                    beyond.remove(key(start[0], start[1])); beyond.remove(key(start[0] + 1, start[1]));
                    if (anyHits(boxes, stub, 1) || hits(k, beyond, 0) || !dryCells(ground, stub) || !ground.dry(name, x, z, rot)) continue;

                    parts.add(new SitePlan.Part(name, x, z, rot));
                    boxes.add(k);
                    approaches.addAll(own);
                    stubs.add(new int[][]{start, on});
                    feet.add(dist);
                    taken.addAll(stub);
                    length = Math.max(length, dist + 10);
                    done = true;
                    break;
                }
            }
        }
        // keeps the way within the stretch kept clear in way; every foot lies below REACH, so it
        // stays short of this length.
        length = Math.min(length, PLAY + 100);

        // the way out: from the square along the exit direction, through the
        // points where the extras join, never leaving dry ground.
        List<int[][]> paths = new ArrayList<>();
        paths.addAll(housePaths); paths.addAll(lanes); paths.addAll(stubs);
        List<int[]> out = new ArrayList<>();
        out.add(point(a, pr));
        // TreeSet sorts and drops repeated feet, so every stub ends on a corner of the way out,
        // which rules checks with way.contains.
        for (int d : new TreeSet<>(feet)) if (d > pr && d < length) out.add(point(a, d));
        out.add(point(a, length));
        int[][] wayOut = out.toArray(new int[0][]);
        if (!dryCells(ground, cells(wayOut))) return null;
        paths.add(wayOut);
        // the way out must stay the last path, since rules reads it from there.
        return new Laid(parts, paths, rowMax + 1);
    }

    /**
     * checks a laid village and returns the broken rules as messages
     * instead of a pass or fail.
     */
    static List<String> rules(Map<String, SitePlan.Element> table, long seed, Result v) {
        List<String> wrong = new ArrayList<>();
        List<SitePlan.Part> parts = v.plan().parts();
        long houses = parts.stream().filter(p -> house(p.name())).count();
        // supply and workshop names start with haus_ and count as houses; the middle piece, post
        // and tower do not.
        if (houses != v.target() || v.target() < MIN || v.target() > MAX)
            wrong.add("village " + seed + ": " + houses + " houses placed, " + v.target() + " drawn");

        List<int[]> boxes = new ArrayList<>();
        for (var p : parts) boxes.add(box(table, p.name(), p.x(), p.z(), p.rotation()));
        for (int i = 0; i < parts.size(); i++) {
            var p = parts.get(i);
            for (int j = 0; j < boxes.size(); j++) {
                if (j != i && hits(boxes.get(j), approachOf(doors(table, p.name(), p.x(), p.z(), p.rotation())), 0))
                    wrong.add("village " + seed + ": a doorway of " + p.name() + " runs into " + parts.get(j).name());
                if (j > i && gap(boxes.get(i), boxes.get(j)) < GAP)
                    wrong.add("village " + seed + ": " + p.name() + " and " + parts.get(j).name() + " closer than " + GAP);
            }
        }

        // no path cell inside a footprint except at that building's doors.
        Set<Long> all = new HashSet<>();
        for (int[][] path : v.plan().paths()) {
            for (long c : cells(path)) {
                for (int j = 0; j < boxes.size(); j++) {
                    int[] k = boxes.get(j);
                    if (kx(c) < k[0] || kx(c) > k[2] || kz(c) < k[1] || kz(c) > k[3]) continue;
                    boolean door = false; var p = parts.get(j);
                    for (int[] d : doors(table, p.name(), p.x(), p.z(), p.rotation())) {
                        door |= Math.max(Math.abs(kx(c) - d[0]), Math.abs(kz(c) - d[1])) <= 1;
                        // a path cell inside a footprint passes if it touches a door from any
                        // side, or lies on the first four approach cells or their x + 1 twins.
                        for (int s = 0; s <= 3; s++) {
                            int ax = d[0] + d[2] * s, az = d[1] + d[3] * s;
                            door |= kz(c) == az && (kx(c) == ax || kx(c) == ax + 1);
                        }
                    }
                    if (!door) wrong.add("village " + seed + ": a path crosses " + p.name());
                }
            }
            all.addAll(cells(path));
        }
        // every extra has a two-point stub from its footprint to the way out.
        List<int[][]> paths = v.plan().paths();
        Set<Long> way = cells(paths.get(paths.size() - 1));
        for (int j = 0; j < parts.size(); j++) {
            var p = parts.get(j);
            if (!p.name().equals("trainingspfosten") && !p.name().equals("wachturm")) continue;
            boolean reached = false;
            for (int[][] path : paths) {
                int[] s = path[0], e = path[path.length - 1];
                int[] k = boxes.get(j);
                // a stub counts if it starts within one cell of the footprint, has exactly two
                // points and ends on the way out.
                boolean fromIt = s[0] >= k[0] - 1 && s[0] <= k[2] + 1 && s[1] >= k[1] - 1 && s[1] <= k[3] + 1;
                reached |= path.length == 2 && fromIt && way.contains(key(e[0], e[1]));
            }
            if (!reached) wrong.add("village " + seed + ": " + p.name() + " has no path to the way out");
        }
        // every path start connected to the square: one network, street and square disc
        Set<Long> net = new HashSet<>(all);
        int pr = v.plan().discs().get(0)[2];
        for (int x = -pr; x <= pr; x++) for (int z = -pr; z <= pr; z++) if (x * x + z * z <= pr * pr) net.add(key(x, z));
        Set<Long> reached = new HashSet<>(); ArrayDeque<Long> todo = new ArrayDeque<>();
        // the fill starts on the square's rim and moves by four neighbours through street cells
        // and the square disc.
        reached.add(key(0, pr - 1)); todo.add(key(0, pr - 1));
        while (!todo.isEmpty()) {
            long c = todo.poll();
            for (int[] s : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                long n = key(kx(c) + s[0], kz(c) + s[1]);
                if (net.contains(n) && reached.add(n)) todo.add(n);
            }
        }
        for (int[][] path : paths)
            if (!reached.contains(key(path[0][0], path[0][1])))
                wrong.add("village " + seed + ": a path starting at " + path[0][0] + " " + path[0][1] + " does not reach the square");
        // at most six messages
        return wrong.size() > 6 ? wrong.subList(0, 6) : wrong;
    }

    /** land with a wet stripe from x 20 to 39, for checks. */
    static final Ground STRIPE = new Ground() {
        public boolean dry(String name, int x, int z, int rot) {
            // for "platz" rot is the radius, so the whole square must lie on one side of the
            // stripe.
            if (name.equals("platz")) return x - rot > 39 || x + rot < 20;
            if (name.equals("weg")) return x < 20 || x > 39;
            int[] k = box(SitePlan.elements(), name, x, z, rot);
            return k[2] < 20 || k[0] > 39;
        }
    };

}
