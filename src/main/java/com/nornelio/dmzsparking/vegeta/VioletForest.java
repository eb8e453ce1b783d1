package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The forest's large-scale forms: violet table-tops and leaning needles.
 *
 * Both are individual objects placed on jittered grids, kept apart from each other
 * and edge-checked with {@link #whole} before they may stand, then evaluated block by block.
 */
public final class VioletForest {

    static final double BEARING = 44.0;        // degrees
    static final double HALF = 18.0;           // half-width of the zone
    static final double D_IN = 1750.0;
    static final double D_OUT = 3300.0;
    static final double GUARD = 600.0;
    static final double BIOME_FROM = 0.5;

    /** Returned by land where there is no land. */
    public static final double NO_LAND = -1.0e9;

    static final int TABLE_CELL = 512;
    static final int NEEDLE_CELL = 384;
    /** Lowest y scanned for needle blocks. */
    static final int NEEDLE_FOOT = 20;
    /** Height above which needles lean and taper. */
    static final int NEEDLE_BASE = 56;

    final List<Table> tables;
    final List<Needle> needles;

    /** A violet plate on its stem. top = its surface; apron = the ground height at the rim. */
    public record Table(double x, double z, double radius, double top, double storey,
            double storeyShare, double apron, double p1, double p2, double p3, int seed) {
        /**
         * 1.27 exceeds the outline's largest sine factor of 1.25, 4.0 matches the noise term's
         * amplitude, and 0.45 * radius is the apron width. With radius 40 this gives 50.8 + 4 + 18
         * = 72.8.
         */
        double reach() { return radius * 1.27 + 4.0 + 0.45 * radius; }
    }

    /** A spike leaning and tapering toward its top. */
    public record Needle(double x, double z, double foot, double top, double leanX,
            double leanZ, double p1, double p2, int seed) {
        /**
         * foot * 1.3 covers the sine factor of up to 1.25 and 1.5 covers the 1.1 ledge. The last
         * term is the top's drift, e.g. lean 0.09 with top 175 gives 10.7.
         */
        double reach() { return foot * 1.3 + 1.5 + Math.hypot(leanX, leanZ) * (top - NEEDLE_BASE); }
    }

    VioletForest(List<Table> tables, List<Needle> needles) {
        // Copies taken here keep the forest unchanged by later edits to the lists plan() builds.
        this.tables = List.copyOf(tables);
        this.needles = List.copyOf(needles);
    }

    public List<Table> tables() {
        return tables;
    }

    public List<Needle> needles() {
        return needles;
    }

    /** The forest zone's weight 0-1 at (x,z); zero where dv is below 500. */
    static double zone(double th, double d, double x, double z, double dv) {
        if (dv < 500.0) {
            return 0.0;
        }
        // noise-wobbled half-width: the zone's edge must not be a ruler line
        double rel = Math.abs(VegetaRegions.mod360(th - BEARING + 180.0) - 180.0);
        double half = HALF + 5.0 * VegetaRegions.fbm(x, z, 420.0, 401, 2);
        double a = VegetaRegions.smooth((half - rel) / 8.0 + 0.5);
        if (a <= 0.0) {
            return 0.0;
        }
        double din = D_IN + 160.0 * VegetaRegions.fbm(x, z, 380.0, 409, 2);
        double dout = D_OUT + 220.0 * VegetaRegions.fbm(x, z, 450.0, 417, 2);
        double b = VegetaRegions.smooth((d - din) / 250.0) * VegetaRegions.smooth((dout - d) / 300.0);
        // The last factor ramps in from dv 500 to 600, so the weight stays continuous with the
        // zero returned above.
        return a * b * VegetaRegions.smooth((dv - 500.0) / 100.0);
    }

    /** Turns heights above 72 into noisy flat steps. */
    static double terrace(double hm, double x, double z) {
        double base = 72.0;
        if (hm <= base) {
            return hm;
        }
        double step = 24.0 + 8.0 * VegetaRegions.fbm(x, z, 380.0, 441, 2);
        double q = (hm - base + 6.0 * VegetaRegions.fbm(x, z, 90.0, 445, 2)) / step;
        double fq = q - Math.floor(q);
        // Within each step the level stays flat until the fraction passes 0.84, then climbs over
        // the last 16% into the next level.
        return base + (Math.floor(q) + VegetaRegions.smooth((fq - 0.84) / 0.16)) * step;
    }

    /**
     * Walkable top at (x0,z0), NO_LAND if none.
     */
    double land(double x0, double z0, double x, double z, double wv, double wm) {
        // NO_LAND loses to any real height in Math.max, so a table can still rise where no plateau
        // formed.
        double top = NO_LAND;
        // rounded plateau where wv is high and wm is low
        if (wv > 0.3) {
            double p = VegetaRegions.fbm(x, z, 150.0, 421, 3) + 0.25 * VegetaRegions.fbm(x, z, 45.0, 429, 2);
            double pm = VegetaRegions.smooth((p + 0.02) / 0.025);
            double f = VegetaRegions.smooth((wv - 0.3) / 0.5) * (1.0 - VegetaRegions.smooth((wm - 0.35) / 0.3));
            if (pm > 0.0 && f > 0.0) {
                double hp = 96.0 + 10.0 * VegetaRegions.fbm(x, z, 300.0, 433, 2)
                        + 3.0 * VegetaRegions.fbm(x, z, 60.0, 437, 2);
                top = 60.0 + (hp - 60.0) * pm * f;
            }
        }
        for (Table t : tables) {
            double dx = x0 - t.x(), dz = z0 - t.z(), r = t.reach();
            // This bound is required, not just a speedup. Outside its reach table() still returns
            // at least 58, so without the check every point would get land and NO_LAND would never
            // be returned.
            if (dx * dx + dz * dz < r * r) {
                top = Math.max(top, table(t, x0, z0));
            }
        }
        return top;
    }

    static double table(Table t, double x0, double z0) {
        double dx = x0 - t.x(), dz = z0 - t.z();
        double dd = Math.sqrt(dx * dx + dz * dz);
        double a = Math.atan2(dz, dx);
        double rr = t.radius() * (1.0 + 0.14 * Math.sin(3.0 * a + t.p1())
                + 0.07 * Math.sin(5.0 * a + t.p2()) + 0.04 * Math.sin(9.0 * a + t.p3()))
                + 4.0 * VegetaRegions.noise(x0, z0, 24.0, t.seed());

        double wall = VegetaRegions.smooth((rr - dd) / 2.5);
        // the apron slopes down from the rim to the surrounding ground
        double out = Math.max(0.0, dd - rr) / (0.45 * t.radius());
        double apron = 58.0 + (t.apron() - 58.0) * Math.pow(Math.max(0.0, 1.0 - out), 1.6);

        // a raised second storey inside the outer rim
        double second = VegetaRegions.smooth((rr * t.storeyShare() - dd) / 2.0) * t.storey();
        // The max keeps the soft wall edge from dipping below the apron. The second storey is
        // scaled by wall, so it only shows inside the rim.
        return Math.max(apron, t.top() * wall + apron * (1.0 - wall)) + second * wall;
    }

    /** The needle's interior column [lo,hi] at (x0,z0), or null. */
    int[] needle(double x0, double z0) {
        // One span covers all needles hit at this column, including any gap between them. Null
        // means no y matched.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (Needle n : needles) {
            double dx = x0 - n.x(), dz = z0 - n.z(), r = n.reach();
            if (dx * dx + dz * dz >= r * r) {
                continue;
            }
            for (int y = NEEDLE_FOOT; y <= (int) Math.ceil(n.top()); y++) {
                if (inNeedle(n, x0, y, z0)) {
                    lo = Math.min(lo, y);
                    hi = Math.max(hi, y);
                }
            }
        }
        return lo <= hi ? new int[] {lo, hi} : null;
    }

    static boolean inNeedle(Needle n, double x, int y, double z) {
        double h = n.top() - NEEDLE_BASE;
        double up = Math.max(0.0, y - NEEDLE_BASE);
        // Below NEEDLE_BASE up is 0, so the column is straight and full width from NEEDLE_FOOT. h
        // stays positive because tops are 145-175.
        double t = up / h;
        if (t > 1.0) {
            return false;
        }
        double cx = n.x() + n.leanX() * up, cz = n.z() + n.leanZ() * up;
        double dx = x - cx, dz = z - cz;
        double a = Math.atan2(dz, dx);
        double r = 1.6 + (n.foot() - 1.6) * Math.pow(1.0 - t, 0.75);
        r *= 1.0 + 0.16 * Math.sin(3.0 * a + n.p1()) + 0.09 * Math.sin(5.0 * a + n.p2() + 0.07 * y);

        // Ledges: rolled per 9-block band, offset by the needle's seed, widening part
        // of the circumference in the band's lowest two blocks.
        long band = Math.floorDiv(y + (n.seed() % 5), 9);
        double ledge = VegetaRegions.hash(band, n.seed(), 461L);
        if (ledge > 0.15 && Math.floorMod(y + (n.seed() % 5), 9) < 2
                && Math.sin(a * 2.0 + ledge * 6.0) > -0.3) {
            r += 1.1;
        }
        return dx * dx + dz * dz < r * r;
    }

    /** Both lists, edge-checked. Deterministic end to end. */
    static VioletForest plan(Function<double[], double[]> zoneAt) {
        List<Table> tables = new ArrayList<>();
        // grid cells searched out to 4200 blocks from the origin
        int lim = (int) Math.ceil(4200.0 / TABLE_CELL);
        for (int i = -lim; i <= lim; i++) {
            for (int j = -lim; j <= lim; j++) {
                // For u in 0-1, the centre lies 96-416 into its 512-block cell.
                double x = i * TABLE_CELL + 96 + 320 * u(i, j, 471L);
                double z = j * TABLE_CELL + 96 + 320 * u(i, j, 473L);
                double[] w = zoneAt.apply(new double[] {x, z});
                // Centres need strict values here. whole() applies looser limits (0.3 and 600) at
                // the footprint rim and does not check w[1].
                if (w[0] < 0.8 || w[1] > 0.5 || w[2] < 800.0) {
                    continue;
                }
                double radius = 40.0 + 50.0 * u(i, j, 475L);
                Table t = new Table(x, z, radius,
                        165.0 + 35.0 * u(i, j, 477L),
                        10.0 + 8.0 * u(i, j, 479L),
                        0.5 + 0.2 * u(i, j, 481L),
                        96.0 + 12.0 * u(i, j, 483L),
                        6.28 * u(i, j, 485L), 6.28 * u(i, j, 487L), 6.28 * u(i, j, 489L),
                        491 + ((i & 7) * 8) + (j & 7));
                // tables may not overlap
                boolean clear = true;
                // First come, first kept: scan order decides which of two overlapping candidates
                // survives, so reordering the loops changes the forest.
                for (Table o : tables) {
                    if (Math.hypot(o.x() - x, o.z() - z) < o.reach() + t.reach()) {
                        clear = false;
                    }
                }
                if (clear && whole(zoneAt, x, z, t.reach())) {
                    tables.add(t);
                }
            }
        }

        List<Needle> needles = new ArrayList<>();
        lim = (int) Math.ceil(4200.0 / NEEDLE_CELL);
        for (int i = -lim; i <= lim; i++) {
            for (int j = -lim; j <= lim; j++) {
                double x = i * NEEDLE_CELL + 64 + 256 * u(i, j, 501L);
                double z = j * NEEDLE_CELL + 64 + 256 * u(i, j, 503L);
                double[] w = zoneAt.apply(new double[] {x, z});
                if (w[0] < 0.75 || w[1] > 0.45 || w[2] < 800.0) {
                    continue;
                }
                double lean = 0.04 + 0.05 * u(i, j, 505L);
                double dir = 6.28 * u(i, j, 507L);
                Needle n = new Needle(x, z,
                        6.5 + 2.5 * u(i, j, 509L),
                        145.0 + 30.0 * u(i, j, 511L),
                        lean * Math.cos(dir), lean * Math.sin(dir),
                        6.28 * u(i, j, 513L), 6.28 * u(i, j, 515L),
                        517 + ((i & 15) * 16) + (j & 15));
                boolean clear = true;
                for (Table t : tables) {
                    // Needles keep 20 blocks beyond both reaches from tables. Between needles only
                    // a fixed 120-block centre distance is checked.
                    if (Math.hypot(t.x() - x, t.z() - z) < t.reach() + n.reach() + 20.0) {
                        clear = false;
                    }
                }
                for (Needle o : needles) {
                    if (Math.hypot(o.x() - x, o.z() - z) < 120.0) {
                        clear = false;
                    }
                }
                if (clear && whole(zoneAt, x, z, n.reach())) {
                    needles.add(n);
                }
            }
        }
        return new VioletForest(tables, needles);
    }

    /** True if eight points on the footprint's circle all stay inside the zone. */
    private static boolean whole(Function<double[], double[]> zoneAt, double x,
            double z, double r) {
        for (int k = 0; k < 8; k++) {
            double[] w = zoneAt.apply(new double[] {x + r * Math.cos(k * PI / 4),
                    z + r * Math.sin(k * PI / 4)});
            if (w[0] < 0.3 || w[2] < 600.0) {
                return false;
            }
        }
        return true;
    }

    static final double PI = Math.PI;

    private static double u(int i, int j, long seed) {
        return (VegetaRegions.hash(i, j, seed) + 1.0) * 0.5;
    }
}
