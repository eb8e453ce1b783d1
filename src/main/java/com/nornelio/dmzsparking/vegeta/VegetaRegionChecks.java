package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VegetaRegionChecks {

    /**
     * Largest allowed change of the sea or mountain weight between neighbouring samples on a ray.
     * A weight needs at least 50 steps to go from 0 to 1.
     */
    static final double MAX_STEP = 0.02;
    static final int SCAN = 4096;
    static final int SCAN_STEP = 8;

    private VegetaRegionChecks() {}

    /**
     * Runs the four checks into one list; an empty list means all passed. Without valley data
     * there is nothing to compare, so a single problem is reported.
     */
    public static List<String> check() {
        List<String> problems = new ArrayList<>();
        VegetaGround g = VegetaGround.get();
        if (g == null) {
            problems.add("no valley data in this jar - no regions");
            return problems;
        }
        VegetaRegions r = g.regions();

        // The valley keeps arriving untouched
        valleyUntouched(g, r, problems);
        // A few places are what the valley says they are
        places(g, r, problems);
        // No straight border anywhere
        straightBorders(g, r, problems);
        // The land rises and sinks continuously: no walls, ever
        continuity(r, problems);
        return problems;
    }

    /**
     * The violet forest: checks the number and placement of K11's table mountains and needles,
     * that K11 stays off the north road and the slice chunks, and that the zone keeps its
     * distance from the valley's hold. Appends a short summary to {@code info} if given.
     */
    public static List<String> checkVioletForest(StringBuilder info) {
        List<String> problems = new ArrayList<>();
        VegetaGround g = VegetaGround.get();
        if (g == null) {
            problems.add("no valley data in this jar - no violet forest");
            return problems;
        }
        VegetaRegions r = g.regions();
        VioletForest k = r.violetForest();
        if (k.tables().size() < 2 || k.tables().size() > 12
                || k.needles().size() < 3 || k.needles().size() > 20) {
            problems.add("unexpected number of forms: " + k.tables().size() + " table mountains, "
                    + k.needles().size() + " needles");
        }
        // Surface: every table mountain is K11 with solid rock just below its top and open
        // above it, and no two table mountains overlap
        for (VioletForest.Table t : k.tables()) {
            formInZone(r, "table mountain", t.x(), t.z(), t.reach(), problems);
            VegetaRegions.Column c = r.column(t.x(), t.z());
            // A positive value from outside() counts as solid rock. Four blocks under the top must
            // be solid, and thirty blocks above it must be open.
            if (c.code() != 11 || c.land() < t.top() - 1.0
                    || VegetaRegions.outside(c, (int) t.top() - 4, () -> -1.0) <= 0.0
                    || VegetaRegions.outside(c, (int) t.top() + 30, () -> -1.0) > 0.0) {
                problems.add("the table mountain at " + (int) t.x() + " " + (int) t.z()
                        + " has no solid top at " + (int) t.top() + " (land " + c.land() + ")");
            }
            for (VioletForest.Table o : k.tables()) {
                // The test compares references, so a mountain is never tested against itself. Each
                // overlapping pair is reported once from each side.
                if (o != t && Math.hypot(o.x() - t.x(), o.z() - t.z()) < o.reach() + t.reach()) {
                    problems.add("two table mountains overlap at " + (int) t.x() + " " + (int) t.z());
                }
            }
        }
        // Surface: every needle rises from its foot to near its top along its lean
        for (VioletForest.Needle n : k.needles()) {
            formInZone(r, "needle", n.x(), n.z(), n.reach(), problems);
            // The needle leans by its lean per block of height above 56. For example, top 120
            // gives rise 64, and leanX 0.1 puts the tip 6.4 blocks east, rounded to 6.
            double rise = n.top() - 56;
            VegetaRegions.Column foot = r.column(n.x(), n.z());
            VegetaRegions.Column tip = r.column(Math.round(n.x() + n.leanX() * rise),
                    Math.round(n.z() + n.leanZ() * rise));
            if (foot.needleLo() > 20 || tip.needleHi() < n.top() - 3) {
                problems.add("the needle at " + (int) n.x() + " " + (int) n.z()
                        + " does not rise from 20 to near " + (int) n.top()
                        + " (foot from " + foot.needleLo() + ", tip to " + tip.needleHi() + ")");
            }
        }
        // The road stays open and the slice cells stay clean
        Set<Long> road = RoadClearance.columns();
        Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        if (road.isEmpty() || slices.isEmpty()) {
            problems.add("road columns or slice cells did not read");
        }
        for (long p : road) {
            // Each road key packs x in the high 32 bits and z in the low 32 bits. Only the first
            // road column K11 touches is reported.
            if (touched(r.column((int) (p >> 32), (int) p))) {
                problems.add("K11 reaches the north road at " + (int) (p >> 32) + " " + (int) p);
                break;
            }
        }
        for (long p : slices.keySet()) {
            int cx = (int) (p >> 32), cz = (int) p;
            // Five columns per 16-block chunk are sampled: the four corners and the centre.
            for (int[] d : new int[][]{{0, 0}, {15, 0}, {0, 15}, {15, 15}, {8, 8}}) {
                if (touched(r.column(cx * 16 + d[0], cz * 16 + d[1]))) {
                    problems.add("K11 reaches a slice chunk at " + cx + " " + cz);
                    break;
                }
            }
        }
        // Walk a 16-block raster: the biome keeps its zone weight, and the zone stays away
        // from the valley and in the north or east sectors
        int samples = 0, inZone = 0, biome = 0, raised = 0;
        double nearest = Double.MAX_VALUE;
        // The raster has 513 samples per axis, centred on 40 30 like the other checks. The first
        // bad sample returns at once, so no summary is appended then.
        for (int x = -4056; x <= 4136; x += 16) {
            for (int z = -4066; z <= 4126; z += 16) {
                samples++;
                VegetaRegions.Column c = r.column(x, z);
                if (touched(c) || c.code() == 11) {
                    inZone++;
                    if (c.code() == 11) {
                        biome++;
                        if (c.violet() < 0.5) {
                            problems.add("violet forest biome below its zone weight at " + x + " " + z);
                            return problems;
                        }
                    }
                    if (c.violetRaised()) {
                        raised++;
                    }
                    nearest = Math.min(nearest, c.dv());
                    // The zone keeps at least 500 blocks from the valley's hold
                    if (c.dv() < 500 || g.weight(x, z) > 0) {
                        problems.add("K11 at " + x + " " + z + " is " + (int) c.dv()
                                + " from the valley's hold");
                        return problems;
                    }
                    // Only sectors 0 and 1 are accepted, which the message calls north and east.
                    if (c.sector() > 1) {
                        problems.add("K11 at " + x + " " + z + " lies in sector " + c.sector()
                                + ", not north or east");
                        return problems;
                    }
                }
            }
        }
        if (biome == 0 || raised == 0) {
            problems.add("no violet forest biome (" + biome + ") or no raised K11 land (" + raised
                    + ") on the raster");
        }
        if (info != null) {
            // Each raster sample stands for 16 by 16 = 256 m². For example, 100 samples give 25600
            // m², printed as 25 thousand.
            info.append(k.tables().size()).append(" table mountains, ").append(k.needles().size())
                    .append(" needles; zone ").append(inZone * 256L / 1000).append(" thousand m\u00b2 (biome ")
                    .append(biome * 256L / 1000).append("), nearest ").append((int) nearest).append(" from the valley's hold");
        }
        return problems;
    }

    /**
     * Whether K11 touches a column at all: zone weight, raised land or a needle span.
     */
    private static boolean touched(VegetaRegions.Column c) {
        // A land of -1e9 or less means no raised land. A needle span counts only when lo does not
        // exceed hi.
        return c.violet() > 0 || c.land() > -1e9 || c.needleLo() <= c.needleHi();
    }

    /**
     * Sixteen points around a form at its reach must all lie in the zone and away from the
     * valley.
     */
    private static void formInZone(VegetaRegions r, String what, double x, double z,
                                   double reach, List<String> problems) {
        for (int k = 0; k < 16; k++) {
            // There are sixteen directions 22.5 degrees apart, covering the full circle at the
            // form's reach.
            double a = k * Math.PI / 8;
            VegetaRegions.Column c = r.column(x + reach * Math.cos(a), z + reach * Math.sin(a));
            if (c.violet() < 0.2 || c.dv() < 600) {
                problems.add("the " + what + " at " + (int) x + " " + (int) z
                        + " reaches out of its zone or towards the valley");
                return;
            }
        }
    }

    /**
     * The valley always decides the biome on its grid nodes and the regions never shape its
     * land; next to cut-off neighbours every block of the cell is checked as well.
     */
    static void valleyUntouched(VegetaGround g, VegetaRegions r, List<String> problems) {
        int nodes = 0, edge = 0;
        for (int j = 0; j < g.gl; j++) {
            for (int i = 0; i < g.gw; i++) {
                int x = g.gx0 + i * g.step, z = g.gz0 + j * g.step;
                if (g.weight(x, z) <= 0) {
                    continue;
                }
                nodes++;
                if (!VegetaBiomeSource.valleyDecides(g, x, z)) {
                    problems.add("the valley's hint does not decide the biome at " + x + " " + z);
                    return;
                }
                if (r.column(x, z).shapesLand()) {
                    problems.add("the regions shape the valley's land at " + x + " " + z);
                    return;
                }
                // At the edge: a node with a cut-off neighbour
                if (i + 1 < g.gw && j + 1 < g.gl
                        && ((g.weight[j * g.gw + i + 1] & 0xff) == 0
                            || (g.weight[(j + 1) * g.gw + i] & 0xff) == 0
                            || (g.weight[(j + 1) * g.gw + i + 1] & 0xff) == 0)) {
                    for (int dz = 0; dz < g.step; dz++) {
                        for (int dx = 0; dx < g.step; dx++) {
                            if (g.weight(x + dx, z + dz) > 0) {
                                edge++;
                                if (!VegetaBiomeSource.valleyDecides(g, x + dx, z + dz)
                                        || r.column(x + dx, z + dz).shapesLand()) {
                                    problems.add("the regions shape the valley's land on its edge at "
                                            + (x + dx) + " " + (z + dz));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // These counts stop the check from passing when it looked at nothing.
        if (nodes == 0 || edge == 0) {
            problems.add("no valley nodes (" + nodes + ") or edge blocks (" + edge + ") were looked at");
        }
    }

    /**
     * The valley still says what it said, and the regions outside are where they belong: the
     * north mountains, the east forest, the south sea, the south-west rock land, the west
     * steppe and the old source far out.
     */
    static void places(VegetaGround g, VegetaRegions r, List<String> problems) {
        // Each entry is x, z and the hint the valley must pick there.
        int[][] valley = {{0, -372, 1}, {252, -140, 1}, {0, -200, 1}, {-560, 480, 5}, {-125, -180, 7}};
        for (int[] p : valley) {
            if (g.weight(p[0], p[1]) <= 0 || VegetaBiomeSource.pick(g, p[0], p[1]) != p[2]) {
                problems.add("the valley at " + p[0] + " " + p[1] + " is no longer its hint " + p[2]
                        + " (weight " + g.weight(p[0], p[1]) + ", pick "
                        + VegetaBiomeSource.pick(g, p[0], p[1]) + ")");
            }
        }
        Object[][] regions = {
                {40, -2200, "north mountains", 5},
                {2240, 30, "east forest", 10},
                {40, 2230, "south sea", 8},
                {-1500, 1600, "south-west rock land", 9},
                {-2160, 30, "west steppe", 4},
                {40, 9000, "the old source far out", 0}
        };
        for (Object[] p : regions) {
            int x = (Integer) p[0], z = (Integer) p[1];
            VegetaRegions.Column c = r.column(x, z);
            // A region point must lie outside the valley's weight and carry the expected code.
            if (g.weight(x, z) > 0 || c.code() != (Integer) p[3]) {
                problems.add(p[2] + " at " + x + " " + z + " is code " + c.code()
                        + ", not " + p[3]);
            }
        }
        if (r.column(40.0, -2200.0).mountain() < 0.9 || r.column(40.0, 2230.0).sea() < 0.9) {
            problems.add("the north does not rise or the south does not sink at 2.2 km");
        }
    }

    /**
     * This is 24 raster steps of 8 blocks.
     */
    static final int MAX_STRAIGHT = 192;

    /**
     * No biome border runs straight for more than MAX_STRAIGHT blocks, measured on an 8-block
     * raster around the valley; borders between two valley-held samples don't count.
     */
    static void straightBorders(VegetaGround g, VegetaRegions r, List<String> problems) {
        // 1024 samples 8 blocks apart cover 8192 blocks per axis around 40 30. Each sample sits in
        // the middle of its 8-block cell.
        int n = 1024, cx = 40, cz = 30, step = 8;
        int[] code = new int[n * n];
        boolean[] held = new boolean[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int x = cx - n * step / 2 + i * step + step / 2;
                int z = cz - n * step / 2 + j * step + step / 2;
                held[j * n + i] = VegetaBiomeSource.valleyDecides(g, x, z);
                code[j * n + i] = held[j * n + i] ? VegetaBiomeSource.pick(g, x, z)
                        : r.column(x, z).code();
            }
        }
        int longest = 0;
        String where = "";
        // Vertical borders come first: a run counts consecutive z rows where columns i and i+1
        // differ. For example, 25 rows in a row give 200 blocks, which is over the limit.
        for (int i = 0; i + 1 < n; i++) {
            int run = 0;
            for (int j = 0; j < n; j++) {
                int a = j * n + i, b = a + 1;
                // Borders between two samples the valley decides itself are skipped, and they
                // reset the run.
                run = (code[a] != code[b] && !(held[a] && held[b])) ? run + 1 : 0;
                if (run * step > longest) {
                    longest = run * step;
                    where = "x " + (cx - n * step / 2 + (i + 1) * step) + " up to z "
                            + (cz - n * step / 2 + j * step);
                }
            }
        }
        for (int j = 0; j + 1 < n; j++) {
            int run = 0;
            for (int i = 0; i < n; i++) {
                int a = j * n + i, b = a + n;
                run = (code[a] != code[b] && !(held[a] && held[b])) ? run + 1 : 0;
                if (run * step > longest) {
                    longest = run * step;
                    where = "z " + (cz - n * step / 2 + (j + 1) * step) + " up to x "
                            + (cx - n * step / 2 + i * step);
                }
            }
        }
        if (longest > MAX_STRAIGHT) {
            problems.add("a biome border runs straight for " + longest + " blocks (" + where
                    + "), more than " + MAX_STRAIGHT);
        }
    }

    /**
     * No wall: along five rays the sea and mountain weights never step by more than MAX_STEP
     * from one block to the next, and vanilla's land is left as it is where no region shapes
     * it.
     */
    static void continuity(VegetaRegions r, List<String> problems) {
        int[][] rays = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}, {-1, 1}};
        for (int[] d : rays) {
            VegetaRegions.Column last = null;
            // Each ray runs 5000 samples from 40 30. On the diagonal ray, south-west, each sample
            // is about 1.41 blocks apart.
            for (int s = 0; s <= SCAN + 904; s++) {
                VegetaRegions.Column c = r.column(40.0 + d[0] * s, 30.0 + d[1] * s);
                if (last != null && (Math.abs(c.sea() - last.sea()) > MAX_STEP
                        || Math.abs(c.mountain() - last.mountain()) > MAX_STEP)) {
                    problems.add("the land jumps along the ray " + d[0] + "/" + d[1] + " at " + s + " blocks");
                    break;
                }
                if (!c.shapesLand()) {
                    // Where no region shapes land, outside() must return the supplied value
                    // unchanged. 0.25 is simply a value it would not produce by itself.
                    if (VegetaRegions.outside(c, 64, () -> 0.25) != 0.25) {
                        problems.add("vanilla's land is changed where no region shapes it, ray "
                                + d[0] + "/" + d[1] + " at " + s);
                        break;
                    }
                }
                last = c;
            }
        }
        // The south sea is open above its floor and solid ground below it
        VegetaRegions.Column sea = r.column(40.0, 2230.0);
        // At y 62 the sea must not be solid, and at y 10 it must be.
        if (VegetaRegions.outside(sea, 62, () -> 1.0) > 0
                || VegetaRegions.outside(sea, 10, () -> -1.0) <= 0) {
            problems.add("the south sea is not open above its floor and ground below it");
        }
    }

}
