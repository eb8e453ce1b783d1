package com.nornelio.dmzsparking.vegeta;

import java.util.Arrays;
import java.util.function.DoubleSupplier;

/**
 * Region layout for Vegeta: sectors of fixed heading around a warped centre,
 * with noise-displaced outer radius, seas and mountains driven by the distance
 * to the weighted grid samples, and the violet forest shaped by its
 * {@link VioletForest} plan.
 *
 * <p>{@link #outside} overrides the noise density of a column: it keeps the
 * vanilla value where the column shapes nothing and otherwise blends it toward
 * the sea floor or raises it to mountain, violet land and needle heights.
 */
public final class VegetaRegions {

    /** Region codes returned in {@link Column#code()}. */
    public static final int FAR = 0, GREEN = 3, STEPPE = 4, CRAGS = 5,
            MEADOW = 7, SEA = 8, BADLANDS = 9, EAST_FOREST = 10, VIOLET_FOREST = 11;

    // ---- planned geography --------------------------------------------------
    // Headings are in degrees, 0 = north (-z), running clockwise toward east (+x).
    // The sector edges split the disc into four arcs; everything else is sector 0.
    static final double CX = 40, CZ = 30;
    /**
     * WARP and JITTER are amplitudes in blocks and in degrees; each matching _SCALE is the noise
     * feature size in blocks.
     */
    static final double WARP = 300, WARP_SCALE = 520, JITTER = 14, JITTER_SCALE = 260;
    /**
     * Edges must stay in this clockwise order; the WN to NE arc wraps through 0 and is the one
     * sector() reports as 0.
     */
    static final double EDGE_NE = 40, EDGE_ES = 122, EDGE_SSW = 195, EDGE_SWW = 250, EDGE_WN = 312;
    /**
     * Sea and mountain masks rise from 0 to 1 across SOFT degrees, centred on their arc edges: 12
     * degrees either side.
     */
    static final double SOFT = 24;
    /** Mean outer radius, its noise variation and the fade depth inside it. */
    static final double R_OUT = 3600, R_OUT_VAR = 500, R_OUT_FADE = 700;
    /** Distance margin before seas and mountains begin, and the foreland band width. */
    static final double QUIET = 64, FORELAND = 40, FORELAND_VAR = 140;
    /** Distance offset and ramp of the sea weight. */
    static final double SEA_OFFSET = 220, SEA_RAMP = 300;
    /** Distance offset and ramp of the mountain weight. */
    static final double MOUNT_OFFSET = 260, MOUNT_RAMP = 500;
    /** Distances saturate at this value. */
    static final double DV_CAP = 1000;
    /** Amplitude and scale of the coordinate jitter applied before the warp. */
    static final double ROUGH = 44, ROUGH_SCALE = 110;
    /** Distance-field padding around the generation box (in field samples). */
    static final int PAD = 256;

    /** Eight unit vectors, the lattice rotation picked by the noise seed. */
    private static final double[][] ROT = {
            {0.8915682881953290, 0.4528862853790683}, {0.3530194012193304, 0.9356160015533860},
            {-0.4432344156657089, 0.8964057411515600}, {-0.9083006663593701, 0.4183179406756590},
            {-0.8877292517787501, -0.4603659148289983}, {-0.3731379704378176, -0.9277758646448755},
            {0.35003739099389114, -0.9367357284240789}, {0.8901211856952652, -0.4557239019148055}};

    private final Field field;
    private final VioletForest forest;

    /**
     * @param gx0    x origin of the generation box in world space
     * @param gz0    z origin of the generation box in world space
     * @param weight per-sample weights of the {@code gw * gl} box; samples above
     *               zero are the sources of the distance field
     */
    public VegetaRegions(int gx0, int gz0, int gw, int gl, int step, byte[] weight) {
        // Built first, because the forest planning below samples columns, which read the field.
        this.field = new Field(gx0, gz0, gw, gl, step, weight);
        // The forest is planned from columns computed without a plan.
        this.forest = VioletForest.plan(p -> {
            // forest is still unassigned while this runs, so the plan is passed as null
            // explicitly.
            Column c = column(p[0], p[1], null);
            // The plan reads this triple by position: violet weight, mountain weight, distance.
            return new double[]{c.violet(), c.mountain(), c.dv()};
        });
    }

    public VioletForest violetForest() {
        return forest;
    }

    // ---- deterministic noise -------------------------------------------------

    /** 64-bit hash -> [-1,1). */
    static double hash(long ix, long iz, long seed) {
        long h = ix * 0x9E3779B97F4A7C15L ^ iz * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F9L;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        // The top 53 bits give a double in [0,1), which is scaled and shifted to [-1,1).
        return (h >>> 11) * (1.0 / (1L << 53)) * 2.0 - 1.0;
    }

    /**
     * 2-D value noise with quintic fade on a lattice rotated by
     * {@code ROT[seed & 7]}.
     */
    static double noise(double x, double z, double scale, int seed) {
        double[] r = ROT[seed & 7];
        // Rotating by r before scaling gives consecutive octaves (seed + o) differently oriented
        // lattices.
        double u = (r[0] * x - r[1] * z) / scale, v = (r[1] * x + r[0] * z) / scale;
        double iu = Math.floor(u), iv = Math.floor(v), fu = u - iu, fv = v - iv;
        long a0 = (long) iu, b0 = (long) iv;
        // Quintic fade 6t^5 - 15t^4 + 10t^3 has zero first and second derivative at lattice lines.
        double su = fu * fu * fu * (fu * (fu * 6 - 15) + 10), sv = fv * fv * fv * (fv * (fv * 6 - 15) + 10);
        double a = hash(a0, b0, seed), b = hash(a0 + 1, b0, seed);
        double c = hash(a0, b0 + 1, seed), d = hash(a0 + 1, b0 + 1, seed);
        double top = a + (b - a) * su, bot = c + (d - c) * su;
        return top + (bot - top) * sv;
    }

    public static double fbm(double x, double z, double scale, int seed, int octaves) {
        double total = 0, amp = 1, norm = 0, sc = scale;
        for (int o = 0; o < octaves; o++) {
            total += amp * noise(x, z, sc, seed + o);
            norm += amp;
            amp *= 0.5;
            sc *= 0.5;
        }
        // Dividing by the summed amplitudes keeps the result in [-1,1]; with 3 octaves norm is 1 +
        // 0.5 + 0.25 = 1.75. octaves must be at least 1, or norm stays 0.
        return total / norm;
    }

    static double fbm(double x, double z, double scale, int seed) { return fbm(x, z, scale, seed, 3); }

    /**
     * Clamped smoothstep: 0 for t <= 0, 1 for t >= 1, 0.5 at t = 0.5.
     */
    static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }

    // ---- per-column regions --------------------------------------------------

    /** The region's contribution to its own column. */
    public record Column(double dv, int sector, double sea, double mountain, double mountainTop,
                         double seaFloor, int code, double violet, double land,
                         int needleLo, int needleHi) {
        /** True when this column changes the vanilla density in {@link #outside}. */
        public boolean shapesLand() {
            // -1e9 is the unset-land marker and lo > hi the empty needle span, matching the
            // defaults set in column().
            return sea > 0 || mountain > 0 || land > -1e9 || needleLo <= needleHi;
        }

        /** True when this column's violet land rises above y 66 or it holds a needle. */
        public boolean violetRaised() {
            return land > 66.0 || needleLo <= needleHi;
        }
    }

    public Column column(double x0, double z0) {
        return column(x0, z0, forest);
    }

    /**
     * @param plan the violet forest plan, or null while it is still being
     *             planned; null skips the land and needle shaping.
     */
    private Column column(double x0, double z0, VioletForest plan) {
        // dv alone is read at the raw position; every later noise uses the roughened x and z.
        double dv = field.dv(x0, z0);
        double x = x0 + ROUGH * fbm(x0, z0, ROUGH_SCALE, 229, 2);
        double z = z0 + ROUGH * fbm(x0, z0, ROUGH_SCALE, 237, 2);
        double u = x - CX + WARP * fbm(x, z, WARP_SCALE, 101);
        double v = z - CZ + WARP * fbm(x, z, WARP_SCALE, 109);
        double d = Math.sqrt(u * u + v * v);
        // atan2(u, -v) puts 0 at north (-z) and 90 at east (+x); u = 1, v = 0 gives 90.
        double th = Math.atan2(u, -v) * (180 / Math.PI);
        // Wrapped again after the jitter, so sector() and inside() always see [0,360).
        th = mod360(th + JITTER * fbm(x, z, JITTER_SCALE, 117, 2));
        int sek = sector(th);

        // The outer radius varies about 3600 by up to 500 + 140 blocks.
        double rout = R_OUT + R_OUT_VAR * fbm(x, z, 700, 125, 2) + 140 * fbm(x, z, 170, 245, 2);
        // 1 from 700 blocks inside the rim inward, 0 at the rim and beyond.
        double fade = smooth((rout - d) / R_OUT_FADE);

        // The sea mask follows sector 2; the mountain mask follows the wrapping sector-0 arc.
        double mSea = smooth(inside(th, EDGE_ES, EDGE_SSW) / SOFT + 0.5);
        double mMount = smooth(inside(th, EDGE_WN, EDGE_NE) / SOFT + 0.5);

        // Zero until dv passes QUIET plus a noise offset of 0 to 220, full 300 blocks later; with
        // offset 110 it ramps from dv 174 to 474.
        double rSea = smooth((dv - QUIET - SEA_OFFSET * (0.5 + 0.5 * fbm(x, z, 300, 133))) / SEA_RAMP);
        double rMount = smooth((dv - QUIET - MOUNT_OFFSET * (0.5 + 0.5 * fbm(x, z, 340, 141))) / MOUNT_RAMP);

        // Sea and mountain weights fade out toward the outer rim.
        double ws = rSea * mSea * fade, wm = rMount * mMount * fade;

        // Ridged noise: 1 where the fbm crosses zero, falling off on either side.
        double ridge = 1 - Math.abs(fbm(x, z, 300, 149, 4));
        double t = Math.max(0, ridge * ridge * ridge + 0.35 * fbm(x, z, 140, 157, 2));
        // t is at most 1.35, so hm stays between 80 and about 229; t = 1 gives 205.
        double hm = 80 + 200 * t / (1 + 0.6 * t);
        // Inside the violet zone the mountain height blends toward the forest's terraces.
        double wv = VioletForest.zone(th, d, x, z, dv) * fade;
        if (wv > 0) hm += (VioletForest.terrace(hm, x, z) - hm) * smooth(wv / 0.6);
        // At zero mountain weight the top sits at -64; at full weight it is hm.
        double tm = -QUIET + (hm + QUIET) * wm;
        // The sea floor sits near y 44 with no sea weight and near 26 at full weight, with up to 6
        // blocks of noise.
        double ts = 44 - 18 * ws + 6 * fbm(x, z, 90, 165, 2);

        int code = STEPPE;
        // The foreland band reaches 40 to 180 blocks from the nearest source.
        boolean foreland = dv < FORELAND + FORELAND_VAR * (0.5 + 0.5 * fbm(x, z, 180, 173));
        if (sek == 1) {
            code = (dv < 600 + 200 * fbm(x, z, 260, 189, 2)) ? GREEN : EAST_FOREST;
            if (fbm(x, z, 220, 197, 2) > 0.45) code = MEADOW;
        } else if (sek == 3) {
            code = fbm(x, z, 240, 213, 3) > 0 ? BADLANDS : CRAGS;
        } else if (sek == 4) {
            if (fbm(x, z, 300, 221, 2) > 0.5) code = BADLANDS;
        }
        // Later stamps override earlier ones.
        if (foreland) code = STEPPE;
        // The crag and sea thresholds (0.25 +/- 0.1, 0.12 +/- 0.05) wobble with noise, so borders
        // don't follow the weight contours exactly.
        if (wm >= 0.25 + 0.1 * fbm(x, z, 160, 181, 2)) code = CRAGS;
        if (ws >= 0.12 + 0.05 * fbm(x, z, 120, 205, 2)) code = SEA;
        // Violet never replaces sea; FAR beyond the outer radius replaces everything.
        if (wv >= 0.5 && code != SEA) code = VIOLET_FOREST;
        if (d > rout) code = FAR;

        // Violet land and needles come from the plan; without it they stay unset.
        double land = -1e9;
        // lo > hi marks the empty needle span.
        int needleLo = 1, needleHi = 0;
        if (plan != null && wv > 0) land = plan.land(x0, z0, x, z, wv, wm);
        if (plan != null && !plan.needles().isEmpty()) {
            int[] n = plan.needle(x0, z0);
            if (n != null) { needleLo = n[0]; needleHi = n[1]; }
        }
        return new Column(dv, sek, ws, wm, tm, ts, code, wv, land, needleLo, needleHi);
    }

    // Per-thread cache of the 16x16 columns of one chunk, keyed by block position.
    private static final ThreadLocal<long[]> KEYS = ThreadLocal.withInitial(() -> {
        long[] k = new long[256]; java.util.Arrays.fill(k, Long.MIN_VALUE); return k;
    });
    private static final ThreadLocal<Column[]> COLUMNS = ThreadLocal.withInitial(() -> new Column[256]);

    public Column cached(int x, int z) {
        // The low 4 bits of x and z pick one of 256 slots, so the columns of one chunk never
        // collide.
        int slot = (x & 15) | ((z & 15) << 4);
        // Masking z stops a negative z from sign-extending over the x half.
        long key = ((long) x << 32) | (z & 0xFFFFFFFFL);
        long[] keys = KEYS.get(); Column[] cols = COLUMNS.get();
        // The null check covers a real key equal to the Long.MIN_VALUE fill: x =
        // Integer.MIN_VALUE, z = 0.
        if (keys[slot] != key || cols[slot] == null) { cols[slot] = column(x, z); keys[slot] = key; }
        return cols[slot];
    }

    // ---- density override ----------------------------------------------------

    /**
     * Density for one block given vanilla's own and the region's column: the
     * vanilla value is blended toward the sea floor and raised to the mountain
     * top, the violet land and any needle span of the column.
     */
    public static double outside(Column c, int y, DoubleSupplier vanilla) {
        double v = vanilla.getAsDouble();
        if (!c.shapesLand()) return v;
        // The sea blend can lower density; its target is +1 from 8 blocks below the floor and -1
        // from 8 above.
        if (c.sea() > 0) v = (1 - c.sea()) * v + c.sea() * Math.max(-1, Math.min(1, (c.seaFloor() - y) / 8.0));
        // Mountain, land and needle only raise density and run after the sea blend, so the sea
        // cannot cut them down.
        if (c.mountain() > 0) v = Math.max(v, Math.max(-1, Math.min(1, (c.mountainTop() - y) / 8.0)));
        if (c.land() > -1e9) v = Math.max(v, Math.max(-1, Math.min(1, (c.land() - y) / 8.0)));
        // A needle span is forced fully solid.
        if (y >= c.needleLo() && y <= c.needleHi()) v = 1;
        return v;
    }

    /**
     * Distance in blocks to the nearest sample with non-zero weight, saturating
     * at {@link #DV_CAP}; outside the padded field it reads {@link #DV_CAP}.
     */
    public double distance(double x, double z) {
        return field.dv(x, z);
    }

    // ---- geometry helpers -----------------------------------------------------

    static double mod360(double v) { return v - 360 * Math.floor(v / 360); }

    /** Signed angular distance to the nearest edge of the arc from {@code a} to {@code b}; positive inside. */
    static double inside(double th, double a, double b) {
        double w = mod360(b - a), t = mod360(th - a);
        // For the arc 312 to 40, th 10 gives +30 and th 100 gives -60.
        return t < w ? Math.min(t, w - t) : -Math.min(t - w, 360 - t);
    }

    /** Sector index for a heading: 1 to 4 for the arcs between the edges, 0 otherwise. */
    static int sector(double th) {
        // Each arc includes its start edge and excludes its end.
        if (th >= EDGE_NE && th < EDGE_ES) return 1;
        if (th >= EDGE_ES && th < EDGE_SSW) return 2;
        if (th >= EDGE_SSW && th < EDGE_SWW) return 3;
        if (th >= EDGE_SWW && th < EDGE_WN) return 4;
        return FAR;
    }

    // ---- distance field -------------------------------------------------------

    /**
     * Exact Euclidean distance transform (Felzenszwalb), separable per axis.
     * Squared distances are computed in doubles, then stored as distances in
     * blocks capped at {@link #DV_CAP}.
     */
    static final class Field {
        final double ox, oz;
        final int step, w, l;
        final float[] dist; // capped distance to the nearest weighted sample (blocks)

        Field(int gx0, int gz0, int gw, int gl, int step, byte[] weight) {
            this.step = step;
            // PAD samples on every side keep distances defined around the box; dv() returns DV_CAP
            // only beyond them.
            this.w = gw + 2 * PAD; this.l = gl + 2 * PAD;
            this.ox = gx0 - PAD * (double) step;
            this.oz = gz0 - PAD * (double) step;
            // 1e20 marks "no source"; rows or columns with nothing below 1e19 are skipped and keep
            // it.
            double inf = 1e20;
            double[] f = new double[w * l];
            java.util.Arrays.fill(f, inf);
            for (int j = 0; j < gl; j++) {
                for (int i = 0; i < gw; i++) {
                    // Weights are read unsigned, so bytes 128 to 255 count as sources too.
                    if ((weight[j * gw + i] & 0xFF) > 0) f[(j + PAD) * w + i + PAD] = 0;
                }
            }
            // 1-D transform along x for each row, then along z for each column.
            double[] row = new double[Math.max(w, l)];
            double[] out = new double[Math.max(w, l)];
            for (int j = 0; j < l; j++) {
                boolean any = false;
                for (int i = 0; i < w; i++) { row[i] = f[j * w + i]; any |= row[i] < 1e19; }
                if (any) { edt(row, w, out); for (int i = 0; i < w; i++) f[j * w + i] = out[i]; }
            }
            // The z pass reads the x-pass results, so rows without a source get their distances
            // here.
            for (int i = 0; i < w; i++) {
                boolean any = false;
                for (int j = 0; j < l; j++) { row[j] = f[j * w + i]; any |= row[j] < 1e19; }
                if (any) { edt(row, l, out); for (int j = 0; j < l; j++) f[j * w + i] = out[j]; }
            }
            this.dist = new float[w * l];
            // The sample distance times step gives blocks; with no source at all, every cell
            // saturates at DV_CAP.
            for (int k = 0; k < f.length; k++) dist[k] = (float) Math.min(Math.sqrt(f[k]) * step, DV_CAP);
        }

        private static void edt(double[] fr, int n, double[] d) {
            int[] v = new int[n]; double[] zb = new double[n + 1];
            // v holds the parabola roots of the lower envelope and zb their boundaries; the first
            // region spans everything.
            int k = 0; v[0] = 0; zb[0] = -1e30; zb[1] = 1e30;
            for (int q = 1; q < n; q++) {
                double s; int p;
                while (true) {
                    p = v[k];
                    // Where the parabola rooted at q meets the one at the last envelope root p.
                    s = ((fr[q] + q * q) - (fr[p] + p * p)) / (2.0 * q - 2.0 * p);
                    // If that point is left of p's boundary, p is hidden and dropped.
                    if (s <= zb[k]) { k--; } else break;
                }
                k++; v[k] = q; zb[k] = s; zb[k + 1] = 1e30;
            }
            k = 0;
            for (int q = 0; q < n; q++) {
                while (zb[k + 1] < q) k++;
                int p = v[k]; d[q] = (q - p) * (double) (q - p) + fr[p];
            }
        }

        double dv(double x, double z) {
            double fx = (x - ox) / step, fz = (z - oz) / step;
            double ix = Math.floor(fx), iz = Math.floor(fz);
            // Bilinear reads need i+1 and j+1 in range; otherwise the saturated value is returned.
            if (ix < 0 || iz < 0 || ix >= w - 1 || iz >= l - 1) return DV_CAP;
            int i = (int) ix, j = (int) iz; double ax = fx - i, az = fz - j;
            double a = dist[j * w + i], b = dist[j * w + i + 1];
            double c = dist[(j + 1) * w + i], d = dist[(j + 1) * w + i + 1];
            double top = a + (b - a) * ax, bot = c + (d - c) * ax;
            return top + (bot - top) * az;
        }
    }
}
