package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * Loose rock forms: one candidate per cell, a strength contest between neighboring candidates, and
 * forms built as signed distance fields over the local ground, cut into stone bands and ringed with scree.
 */
public final class FelslandForms {

    /** Edge length of a candidate cell in blocks. */
    public static final int CELL = 32;
    /** Half width of the build box around a candidate. */
    public static final int REACH = 16;
    public static final int NONE = 0, SPARSE = 1, DENSE = 2;
    static final int SCREE = 2;
    /** Block ids by material index. */
    public static final String[] MATERIALS = {"", "minecraft:terracotta", "minecraft:red_terracotta",
            "minecraft:brown_terracotta", "minecraft:pink_terracotta", "minecraft:white_terracotta",
            "minecraft:coarse_dirt"};

    /** Material indices of the stone bands and their weights. */
    static final int[] ROCK = {1, 2, 3, 4, 5};
    static final double[] ROCK_W = {0.42, 0.30, 0.10, 0.12, 0.06};
    /** Material indices of the scree ring and their weights. */
    static final int[] SCREE_M = {3, 1, 6, 2};
    static final double[] SCREE_W = {0.30, 0.30, 0.25, 0.15};

    /** Kinds of form with their outer limit, draw rates for dense and sparse land, and a label. */
    public enum Kind {
        /**
         * The dense rates sum to 1.00 and candidate() draws every kind from them. Of the sparse
         * rates, only whether one is above zero is read here.
         */
        PILLAR(13.5, 0.24, 0.30, "mushroom pillar (board 26, AR334, AR337)"),
        PILLARS(13.5, 0.12, 0.25, "group of smaller pillars (AR334)"),
        TABLE(13.5, 0.16, 0.0, "table on several legs (AR337, board 26)"),
        DOUBLE_TABLE(13.5, 0.05, 0.0, "two-storey table (AR334)"),
        MESA(13.5, 0.10, 0.0, "table rock (Tafel 30, film 20-23)"),
        ARCH(13.5, 0.07, 0.0, "natural bridge (AR337)"),
        PLATE(8.5, 0.18, 0.30, "low layered plate (board 26)"),
        BOULDERS(7.5, 0.08, 0.15, "boulder group (own addition)");
        /** Horizontal distance from the origin beyond which no rock is kept. */
        public final double limit;
        final double dense, sparse;
        public final String label;
        Kind(double limit, double dense, double sparse, String label) {
            this.limit = limit; this.dense = dense; this.sparse = sparse; this.label = label;
        }
        /** Radius of the form including its scree ring. */
        public double footprint() { return limit + 2.0 + 0.5; }
    }

    /** Candidate of one cell: position, kind, seed and contest priority. */
    public record Candidate(int cellX, int cellZ, int x, int z, Kind kind, long seed, double priority) {}

    /** The finished form: block list and the values used for measuring it. */
    public record Shape(Kind kind, int x, int z, int[] xs, int[] ys, int[] zs,
                        byte[] mats, boolean[] inGround, int baseY, int probeY, int legs) {
        public int size() { return xs.length; }
    }

    /** Region information: form density and whether an area is free. */
    public interface Site {
        int density(int x, int z);
        boolean free(int x0, int z0, int x1, int z1);
    }
    /** The world a form is read from and written to. */
    public interface Land {
        /** Ground height at x/z. */
        int ground(int x, int z);
        /** Whether the column at x/z is water. */
        boolean water(int x, int z);
        /** Places one block. */
        boolean place(int x, int y, int z, int material, boolean inGround);
    }

    private FelslandForms() {}

    // ===================== Field helpers: lattice noise, rotation, smooth minimum =====================

    /** Hash of four values. */
    static long mix(long a, long b, long c, long d) {
        long h = a * 0x9E3779B97F4A7C15L ^ (b + 7146057691288625177L) * 0xC2B2AE3D27D4EB4FL
                ^ (c - 4354685564936845354L) * 0x165667B19E3779B9L ^ d * 0x27D4EB2F165667C5L;
        // The MurmurHash3 64-bit finalizer spreads every input bit over the result, so
        // neighbouring cells get unrelated values.
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        return h;
    }

    /**
     * Keeps the top 53 bits scaled by 2^-53, so the result lies in [0, 1) and is never 1. That
     * keeps range() below its exclusive bound and pick() on a real item.
     */
    static double unit(long h) { return (h >>> 11) * 0x1.0p-53; }

    /** Uniform value 0..1 of a block position and salt. */
    static double cellUnit(int x, int y, int z, long salt) {
        return unit(mix(x, y, z, salt));
    }

    /** Fixed rotations of the noise domain (golden angle steps), chosen by the low bits of the salt. */
    private static final double[][] ROT = new double[16][2];

    static {
        for (int i = 0; i < 16; i++) {
            double a = 0.3 + i * 2.3999632297286535;
            // StrictMath gives the same bits on every JVM, which repeatable forms depend on.
            ROT[i][0] = StrictMath.cos(a);
            ROT[i][1] = StrictMath.sin(a);
        }
    }

    /** Hashed lattice value at the corner (i,j,k), -1..1. */
    private static double lattice(long i, long j, long k, long salt) {
        return unit(mix(i, j, k, salt)) * 2.0 - 1.0;
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /** Quintic fade 6t^5-15t^4+10t^3. */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /** 2D value noise on a rotated domain; scale in blocks; returns -1..1. */
    static double n2(double x, double z, double scale, long salt) {
        // salt & 15 stays in 0..15 also for negative salts.
        double[] r = ROT[(int) (salt & 15)];
        double u = (r[0] * x - r[1] * z) / scale;
        double v = (r[1] * x + r[0] * z) / scale;
        double iu = Math.floor(u), iv = Math.floor(v);
        double fu = fade(u - iu), fv = fade(v - iv);
        long a = (long) iu, b = (long) iv;
        double p = lattice(a, b, 0, salt), q = lattice(a + 1, b, 0, salt);
        double s = lattice(a, b + 1, 0, salt), t = lattice(a + 1, b + 1, 0, salt);
        double top = p + (q - p) * fu, bot = s + (t - s) * fu;
        return top + (bot - top) * fv;
    }

    /** 3D value noise, rotated in x/z; returns -1..1. */
    static double n3(double x, double y, double z, double scale, long salt) {
        double[] r = ROT[(int) (salt & 15)];
        double u = (r[0] * x - r[1] * z) / scale;
        double v = (r[1] * x + r[0] * z) / scale;
        double w = y / scale;
        double iu = Math.floor(u), iv = Math.floor(v), iw = Math.floor(w);
        double fu = fade(u - iu), fv = fade(v - iv), fw = fade(w - iw);
        long a = (long) iu, b = (long) iv, c = (long) iw;
        double c00 = lerp(lattice(a, c, b, salt),            lattice(a + 1, c, b, salt), fu);
        double c10 = lerp(lattice(a, c, b + 1, salt),        lattice(a + 1, c, b + 1, salt), fu);
        double c01 = lerp(lattice(a, c + 1, b, salt),        lattice(a + 1, c + 1, b, salt), fu);
        double c11 = lerp(lattice(a, c + 1, b + 1, salt),    lattice(a + 1, c + 1, b + 1, salt), fu);
        return lerp(lerp(c00, c10, fv), lerp(c01, c11, fv), fw);
    }

    /** Smooth transition 0..1 with continuous derivatives. */
    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** Polynomial smooth minimum: fuses two distance fields with radius k without a seam. */
    static double smin(double a, double b, double k) {
        // k must be positive. When a and b differ by k or more the result is plain min; at a == b
        // it dips k/4 below both.
        double h = Math.max(0, Math.min(1, 0.5 + 0.5 * (b - a) / k));
        return b * (1 - h) + a * h - k * h * (1 - h);
    }

    // ===================== Seeded randomness =====================

    /** Deterministic stream per seed; the order of calls is part of the result. */
    static final class Rand {
        private long s;
        Rand(long seed) { this.s = seed; }
        long next() {
            // A SplitMix64 step: each call advances the state once, so any extra draw shifts every
            // later value.
            long z = (s += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
        double unit() { return (next() >>> 11) * 0x1.0p-53; }
        double uniform(double a, double b) { return a + (b - a) * unit(); }
        /**
         * The result lies in a .. bExclusive - 1; range(14, 35) gives 14 to 34.
         */
        int range(int a, int bExclusive) { return a + (int) Math.floor(unit() * (bExclusive - a)); }
        /** Normal distribution with mean 0 (Box-Muller). */
        double normal(double sd) {
            // The clamp keeps log away from 0; the largest magnitude is then about 7.4 * sd.
            double u1 = Math.max(1e-12, unit()), u2 = unit();
            return sd * StrictMath.sqrt(-2.0 * StrictMath.log(u1)) * StrictMath.cos(2 * Math.PI * u2);
        }
    }

    /**
     * Expects u in [0, 1) and weights summing to 1, as ROCK_W and SCREE_W do. The last return
     * covers a remainder left by rounding.
     */
    static int pick(int[] items, double[] weights, double u) {
        for (int i = 0; i < items.length; i++) {
            if (u < weights[i]) return items[i];
            u -= weights[i];
        }
        return items[items.length - 1];
    }

    // ===================== Candidates and the 5x5 strength contest =====================

    /** Candidate of a cell; pure function of (seed, cellX, cellZ). */
    public static Candidate candidate(long worldSeed, int cellX, int cellZ) {
        long h = mix(worldSeed, cellX, cellZ, 20_184_104_469L);
        // x lands in cellX * 32 .. cellX * 32 + 31 because unit() stays below 1. The placement
        // self-test relies on the candidate staying in its own cell.
        int x = cellX * CELL + (int) Math.floor(unit(mix(h, 1, 0, 0)) * CELL);
        int z = cellZ * CELL + (int) Math.floor(unit(mix(h, 2, 0, 0)) * CELL);
        // Kind drawn against the dense rates; the last kind takes the rest.
        double u = unit(mix(h, 3, 0, 0));
        Kind kind = Kind.values()[Kind.values().length - 1];
        for (Kind k : Kind.values()) {
            if (u < k.dense) { kind = k; break; }
            u -= k.dense;
        }
        return new Candidate(cellX, cellZ, x, z, kind, mix(h, 4, 0, 0), unit(mix(h, 5, 0, 0)));
    }

    static boolean stronger(Candidate a, Candidate b) {
        // Priority ties fall back to the cell coordinates, so for distinct cells exactly one of
        // stronger(a, b) and stronger(b, a) holds. Both cells reach the same verdict.
        if (a.priority != b.priority) return a.priority > b.priority;
        return a.cellX != b.cellX ? a.cellX > b.cellX : a.cellZ > b.cellZ;
    }

    static boolean apart(Candidate a, Candidate b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        double need = a.kind.footprint() + b.kind.footprint() + 1.0;
        return dx * dx + dz * dz >= need * need;
    }

    /** Strength contest: no stronger candidate of the 5x5 cell neighborhood overlaps the footprint. */
    public static boolean wins(long worldSeed, Candidate c) {
        // Search radius: candidates two cells apart on one axis lie at least 64 - 31 = 33 blocks
        // apart, which already meets the largest need of 16 + 16 + 1. The 5x5 window therefore
        // sees every neighbour that can overlap.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            if (dx == 0 && dz == 0) continue;
            Candidate o = candidate(worldSeed, c.cellX + dx, c.cellZ + dz);
            if (apart(c, o)) continue; // both survive the contest independently
            // A candidate loses to any stronger overlapping neighbour, even one that loses
            // elsewhere itself. So two kept forms never overlap, though a spot can stay empty
            // behind a chain of losers.
            if (stronger(o, c)) return false;
        }
        return true;
    }

    /** Density selection via a noise cluster and the region's density. */
    public static boolean accepted(long worldSeed, Candidate c, int density) {
        if (density == NONE) return false;
        double base;
        if (density == SPARSE) {
            if (c.kind.sparse <= 0.0) return false; // kinds without a sparse rate stay out of sparse land
            base = 0.50;
        } else {
            base = 0.85;
        }
        // Offsets the cluster noise by up to 65535 * 7 blocks per world seed, so different seeds
        // give different cluster layouts.
        double off = (worldSeed & 0xFFFFL) * 7.0;
        // cluster runs from 0.3 to 1.0. Acceptance odds therefore range from 0.15 to 0.5 in sparse
        // land and from 0.255 to 0.85 in dense land.
        double cluster = 0.3 + 0.7 * smooth(0.5 + 1.1 * n2(c.x + off, c.z - off, 140.0, 3L));
        // Salt 9 on the candidate's own seed keeps this draw apart from the position, kind and
        // priority draws.
        return unit(mix(c.seed, 9, 0, 0)) < base * cluster;
    }

    // ===================== Chunk contract =====================

    /**
     * One chunk of the feature: the candidate is evaluated only when it stands in this chunk;
     * the form writes exactly its block list. Returns the form or null.
     */
    public static Shape decorate(long worldSeed, int chunkX, int chunkZ, Site site, Land land) {
        // A 32-block cell spans two 16-block chunks per axis, and both chunks map to the same
        // cell.
        int cellX = Math.floorDiv(chunkX << 4, CELL);
        int cellZ = Math.floorDiv(chunkZ << 4, CELL);
        Candidate c = candidate(worldSeed, cellX, cellZ);
        // >> 4 is a floor division by 16, also for negative x. Of the four chunks in a cell, only
        // the one holding the candidate builds the form, so it is built once.
        if ((c.x >> 4) != chunkX || (c.z >> 4) != chunkZ) return null;
        if (!wins(worldSeed, c)) return null;
        if (!accepted(worldSeed, c, site.density(c.x, c.z))) return null;
        int f = (int) Math.ceil(c.kind.footprint());
        if (!site.free(c.x - f, c.z - f, c.x + f, c.z + f)) return null;
        Shape s = shape(c, land);
        if (s == null) return null;
        for (int i = 0; i < s.size(); i++) land.place(s.xs[i], s.ys[i], s.zs[i], s.mats[i], s.inGround[i]);
        return s;
    }

    // ===================== Form window: signed distance field =====================

    final static class Box {
        final int ox, oz, x0, z0, s, y0, sy;
        final int[] g;
        final boolean[] water;
        final double[] d;
        final double limit;
        Box(int ox, int oz, double limit, Land land, int topOverGround) {
            this.ox = ox; this.oz = oz; this.limit = limit;
            this.s = 2 * REACH + 1;
            this.x0 = ox - REACH;
            this.z0 = oz - REACH;
            this.g = new int[s * s];
            this.water = new boolean[s * s];
            int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
            for (int k = 0; k < s; k++) for (int i = 0; i < s; i++) {
                int gy = land.ground(x0 + i, z0 + k);
                g[k * s + i] = gy;
                water[k * s + i] = land.water(x0 + i, z0 + k);
                min = Math.min(min, gy);
                max = Math.max(max, gy);
            }
            // Three blocks below the lowest ground, so stems reaching min ground - 3 stay inside.
            // The top leaves topOverGround above the highest ground.
            this.y0 = min - 3;
            this.sy = max + topOverGround - y0 + 1;
            this.d = new double[s * s * sy];
            // Infinity marks cells no part touched; union only lowers values, and finish skips
            // what stays infinite.
            Arrays.fill(d, Double.POSITIVE_INFINITY);
        }
        int ground(int x, int z) {
            // Samples outside the box clamp to the nearest edge column.
            int i = Math.max(0, Math.min(s - 1, x - x0));
            int k = Math.max(0, Math.min(s - 1, z - z0));
            return g[k * s + i];
        }
        /** Ground height at the given percentile (0..1) of the 3x3 points spaced r around (cx, cz). */
        int base(double cx, double cz, double r, double pct) {
            double[] v = new double[9];
            int n = 0;
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                v[n++] = ground((int) Math.floor(cx + a * r), (int) Math.floor(cz + b * r));
            }
            Arrays.sort(v);
            // Nine sorted samples with linear interpolation. pct 0.30 gives position 2.4, 40% of
            // the way from the third lowest to the fourth; pct 0.5 gives the median. lo < 8 keeps
            // pct 1.0 on the last sample.
            double pos = pct * 8;
            int lo = (int) Math.floor(pos);
            double t = pos - lo;
            return (int) Math.floor(v[lo] + (lo < 8 ? (v[lo + 1] - v[lo]) * t : 0));
        }
        /**
         * y-major, then z, then x. The decoding in finish uses the same order, so both must change
         * together.
         */
        int idx(int i, int y, int k) { return (y * s + k) * s + i; }
        void union(int i, int y, int k, double v) {
            int j = idx(i, y, k);
            if (v < d[j]) d[j] = v;
        }
    }

    /** Stone bands of a form: band ends, materials and hardness, tilted by a small dip. */
    static final class Layers {
        /**
         * 60 bands, each 1 to 6 blocks thick. The last end lies between 60 and 360 and the ends
         * rise strictly, as binarySearch needs.
         */
        final int[] ends = new int[60], mats = new int[60], hard = new int[60];
        final double dipX, dipZ;
        Layers(long seed) {
            Rand r = new Rand(mix(seed, 9000, 0, 0));
            int[] thick = {1, 2, 2, 3, 3, 4, 5, 6};
            int sum = 0, last = -1;
            for (int i = 0; i < 60; i++) {
                sum += thick[r.range(0, thick.length)];
                ends[i] = sum;
                int m;
                // Redraws until the material differs from the band below, so no two neighbouring
                // bands share a material.
                do { m = pick(ROCK, ROCK_W, r.unit()); } while (m == last);
                mats[i] = m;
                last = m;
                // Hardness per band: -1 soft, 0 neutral, 1 hard.
                int[] h = {-1, 0, 0, 1};
                // Soft and hard one in four each, neutral one in two.
                hard[i] = h[r.range(0, 4)];
            }
            // Dips are drawn after all bands, so a change to the band loop also changes the dip.
            dipX = r.normal(0.07);
            dipZ = r.normal(0.07);
        }
        /** Band index of a position, by its height above the ground with noise and dip. */
        int band(int x, int y, int z, int ground, int ox, int oz, long seed) {
            double b = y - ground + 2.0 * n2(x, z, 13, seed % 97) + 0.6 * n2(x, z, 4, seed % 89 + 1)
                    + dipX * (x - ox) + dipZ * (z - oz);
            // Heights at or below the ground clamp to 0, which is band 0.
            int v = (int) Math.max(0, Math.ceil(b));
            int i = Arrays.binarySearch(ends, v);
            // The insertion point is the first end above v, so band i covers heights ends[i-1] + 1
            // .. ends[i]. With ends {2, 5, ...}, v = 3, 4 or 5 all give band 1.
            if (i < 0) i = -i - 1;
            // Heights above the last end stay in the top band.
            return Math.min(i, ends.length - 1);
        }
    }

    // ===================== Parts =====================

    private record Stem(double fx, double fz, double tx, double tz, double r0,
                        double taper, double root, double e, double phi, double p1, double p2) {}

    /**
     * One mushroom form: one or more stems from the ground at g up to height H, smooth-fused
     * with a lobed cap of radius Rk and thickness dk.
     */
    static void mushroom(Box b, Rand rng, double cx, double cz, int g, double H,
                         double r0, double Rk, double dk, int legs, long seed, int floor) {
        // legs must be at least 1 and H positive: with no stem, dd stays infinite and smin gives
        // infinity * 0, which is NaN. Every caller passes one leg or more and H of 5 or more.
        double ox = rng.normal(0.16) * Rk, oz = rng.normal(0.16) * Rk; // cap offset
        double leanX = rng.normal(0.08) * H, leanZ = rng.normal(0.08) * H; // stem lean
        List<Stem> stems = new ArrayList<>();
        for (int k = 0; k < legs; k++) {
            double a = 2 * Math.PI * k / Math.max(1, legs) + (legs > 2 ? rng.uniform(-0.3, 0.3) : rng.uniform(-0.5, 0.5));
            double rs = legs > 1 ? r0 * rng.uniform(0.7, 1.0) : r0;
            // Distance of a leg from the center; a single stem stands in the middle.
            double ab = legs == 1 ? 0 : Math.max(Rk * rng.uniform(0.45, 0.65), rs * 2.4 + 0.6);
            double fx = cx + ab * StrictMath.cos(a), fz = cz + ab * StrictMath.sin(a);
            // The legs draw together towards the top.
            double a2 = a + rng.uniform(-0.4, 0.4);
            double tx = cx + leanX + ab * 0.6 * StrictMath.cos(a2), tz = cz + leanZ + ab * 0.6 * StrictMath.sin(a2);
            stems.add(new Stem(fx, fz, tx, tz, rs, rng.uniform(0.05, 0.30), rng.uniform(0.5, 1.4),
                    // Elliptic cross-section and its orientation.
                    rng.uniform(0.75, 1.3), rng.uniform(0, Math.PI), rng.uniform(0, 6.28), rng.uniform(0, 6.28)));
        }
        double kx = cx + leanX + ox, kz = cz + leanZ + oz; // cap center
        double tiltX = rng.normal(0.06), tiltZ = rng.normal(0.06);
        double c1 = rng.uniform(0, 6.28), c2 = rng.uniform(0, 6.28), c3 = rng.uniform(0, 6.28);
        for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
            int x = b.x0 + i, z = b.z0 + k;
            int gc = b.g[k * b.s + i];
            // Stems reach below the lower of base and local ground unless a floor is given.
            int stemFloor = floor == Integer.MIN_VALUE ? Math.min(g, gc) - 3 : floor;
            double cdx = x - kx, cdz = z - kz;
            double ca = StrictMath.atan2(cdz, cdx);
            double Rr = Rk * (1 + 0.16 * StrictMath.sin(2 * ca + c1) + 0.10 * StrictMath.sin(3 * ca + c2)
                    + 0.06 * StrictMath.sin(5 * ca + c3))
                    + 0.14 * Rk * n2(x, z, Math.max(Rk * 0.5, 4.0), seed % 61 + 3);
            double dist = Math.sqrt(cdx * cdx + cdz * cdz);
            // Beyond two thirds of the lobed radius the underside rises by 0.32 dk, leaving a
            // thinner rim.
            double under = g + H - dk * 0.35 + (dist > 0.66 * Rr ? dk * 0.32 : 0); // cap underside
            // The top drops by 0.35 dk at the nominal radius Rk and tilts by tiltX and tiltZ per
            // block.
            double top = g + H + dk * 0.65 - 0.35 * dk * (dist / Rk) * (dist / Rk) + tiltX * cdx + tiltZ * cdz;
            for (int y = 0; y < b.sy; y++) {
                int Y = b.y0 + y;
                double dd = Double.POSITIVE_INFINITY;
                for (Stem st : stems) {
                    // t is 0 at the base and 1 at cap height; t^1.3 puts most of the lean into the
                    // upper stem.
                    double t = Math.max(0, Math.min(1, (Y - g) / H));
                    double tp = StrictMath.pow(t, 1.3);
                    double sx = st.fx + (st.tx - st.fx) * tp, sz = st.fz + (st.tz - st.fz) * tp;
                    double dx = x - sx, dz = z - sz;
                    // Rotate into the stem axis, then elliptic distance.
                    double cp = StrictMath.cos(st.phi), sp = StrictMath.sin(st.phi);
                    double u = dx * cp + dz * sp, v = -dx * sp + dz * cp;
                    double ang = StrictMath.atan2(v, u);
                    // The taper pinches most at half height, the root flares the foot by the
                    // factor 1 + root at t = 0, and the lobes add up to 23%.
                    double r = st.r0 * (1 - st.taper * StrictMath.sin(Math.PI * t))
                            * (1 + st.root * Math.pow(1 - t, 4))
                            * (1 + 0.14 * StrictMath.sin(2 * ang + st.p1) + 0.09 * StrictMath.sin(3 * ang + st.p2));
                    // Semi-axes are r * e along u and r / e along v.
                    double ds = Math.sqrt(u / st.e * (u / st.e) + v * st.e * (v * st.e)) - r;
                    // Intersecting with the slab from stemFloor to one block above cap height
                    // clips both stem ends.
                    ds = Math.max(ds, Math.max(stemFloor - Y, Y - (g + H + 1)));
                    dd = Math.min(dd, ds);
                }
                // Cap is a lobed cylinder intersected with the slab between underside and top.
                double dc = Math.max(dist - Rr, Math.max(under - Y, Y - top));
                // Blend radius 2.6 rounds the stem into the cap. Where the two fields meet at
                // zero, the joint swells by 2.6 / 4 = 0.65 blocks.
                b.union(i, y, k, smin(dd, dc, 2.6));
            }
        }
    }

    /**
     * One plate form (mesa/plate): a lobed lens of height h above its median ground, with an
     * optional raised shelf, a lowered broken-off side and an undercut rim.
     */
    static void plate(Box b, Rand rng, double cx, double cz, double R, int h, int shelves, long seed) {
        double e = rng.uniform(0.7, 1.0), phi = rng.uniform(0, Math.PI);
        double phase0 = rng.uniform(0, 6.28), phase1 = rng.uniform(0, 6.28), phase2 = rng.uniform(0, 6.28), phase3 = rng.uniform(0, 6.28);
        double cp = StrictMath.cos(phi), sp = StrictMath.sin(phi);
        // Pass 1: lens outline and the grounds inside it.
        int n = b.s * b.s;
        double[] rr = new double[n], Rr = new double[n];
        boolean[] in = new boolean[n];
        List<Integer> grounds = new ArrayList<>();
        for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
            int x = b.x0 + i, z = b.z0 + k, j = k * b.s + i;
            double dx = x - cx, dz = z - cz;
            double u = dx * cp + dz * sp, v = (-dx * sp + dz * cp) / e;
            double ang = StrictMath.atan2(v, u);
            rr[j] = Math.sqrt(u * u + v * v);
            Rr[j] = R * (1 + 0.18 * StrictMath.sin(2 * ang + phase0) + 0.12 * StrictMath.sin(3 * ang + phase1)
                    + 0.07 * StrictMath.sin(5 * ang + phase2))
                    + 0.22 * R * n2(x, z, Math.max(R * 0.45, 3.0), seed % 61 + 11);
            // v is divided by e, so the outline is an ellipse of ratio e. Lobes add up to 37% and
            // noise up to 22% of R.
            in[j] = rr[j] <= Rr[j];
            if (in[j]) grounds.add(b.g[j]);
        }
        // With no ground inside the lens nothing is drawn and the later draws are skipped. finish
        // then returns null for the untouched field.
        if (grounds.isEmpty()) return;
        grounds.sort(null);
        // Median ground inside the lens.
        int gb = grounds.get(grounds.size() / 2);
        double ox = rng.uniform(-0.3, 0.3) * R, oz = rng.uniform(-0.3, 0.3) * R;
        double R2f = R * rng.uniform(0.42, 0.60);
        int shelfUp = rng.range(1, 4);
        // Sometimes one side beyond a noisy line is lowered.
        boolean broken = rng.unit() < 0.55;
        double ba = rng.uniform(0, 6.28);
        double bt = rng.uniform(-0.2, 0.4) * R;
        int bDown = rng.range(1, 3);
        for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
            int j = k * b.s + i;
            if (!in[j]) continue;
            int x = b.x0 + i, z = b.z0 + k;
            double top = gb + h;
            // The rim is one block lower.
            if (rr[j] > Rr[j] - 1.3 - (n2(x, z, 3.0, seed % 37 + 2) > 0 ? 0.8 : 0)) top -= 1;
            if (shelves > 1) {
                double qx = x - cx - ox, qz = z - cz - oz;
                double R2 = R2f * (1 + 0.15 * StrictMath.sin(2 * StrictMath.atan2(qz, qx) + phase3));
                if (Math.sqrt(qx * qx + qz * qz) <= R2) top += shelfUp; // raised shelf
            }
            if (broken) {
                double side = (x - cx) * StrictMath.cos(ba) + (z - cz) * StrictMath.sin(ba)
                        + 0.4 * R * n2(x, z, 6.0, seed % 29 + 5);
                if (side > bt) top -= bDown;
            }
            int gc = b.g[j];
            // Thin noise grooves cut one block from the top.
            if (Math.abs(n2(x, z, 4.5, seed % 43 + 9)) < 0.05 && top - gc >= 2) top -= 1;
            // At least the ground-level block stays, so every lens column is anchored even where
            // the rim or the broken side drops the top below ground.
            top = Math.max(top, gc + 1);
            // Undercut rim: the layer just above the ground stays empty.
            boolean undercut = rr[j] > Rr[j] - 1.0 && top - gc >= 3 && n2(x, z, 5.0, seed % 31 + 13) > -0.2;
            for (int y = 0; y < b.sy; y++) {
                int Y = b.y0 + y;
                if (Y >= top) continue;
                if (undercut && Y == gc + 1) continue;
                // A constant -1 marks inside. Mesa and plate skip the erosion in finish, the only
                // step that reads field magnitudes.
                b.union(i, y, k, -1);
            }
        }
    }

    // ===================== Features =====================

    /** Boulder group: n ellipsoids or slabs around the center. */
    static void boulders(Box b, Rand rng, double cx, double cz, int n, double rmax, long seed) {
        for (int q = 0; q < n; q++) {
            double a = rng.uniform(0, 6.28), ab = rng.uniform(0, rmax * 1.2), rb = rng.uniform(1.1, rmax);
            boolean slab = rng.unit() < 0.35;
            double phi = rng.uniform(0, 6.28);
            double bx = cx + ab * StrictMath.cos(a), bz = cz + ab * StrictMath.sin(a);
            // Each boulder sits on the ground under its own center, not on the form's base.
            int ry = b.ground((int) Math.floor(bx), (int) Math.floor(bz));
            double elx = rb, ely = slab ? rb * 0.5 : rb * 0.75, elz = rb * 0.85;
            // Slabs stand half a radius up. Round boulders rise only 0.2 radius, so they sink into
            // the ground.
            double cyc = ry + (slab ? rb * 0.5 : rb * 0.2);
            // Slab plane normal, mostly upward with a random tilt.
            double k0 = rng.normal(0.5), k1 = rng.normal(0.5);
            // The vertical part 1.4 keeps the tilt under 45 degrees unless the horizontal part
            // exceeds 1.4.
            double nl = Math.sqrt(k0 * k0 + 1.96 + k1 * k1);
            double nx = k0 / nl, ny = 1.4 / nl, nz = k1 / nl;
            double cp = StrictMath.cos(phi), sp = StrictMath.sin(phi);
            for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
                double dx = b.x0 + i - bx, dz = b.z0 + k - bz;
                double u = dx * cp + dz * sp, v = -dx * sp + dz * cp;
                // Rotation keeps length, so this is a plain radial cull at twice the radius plus
                // two.
                if (u * u + v * v > (rb * 2 + 2) * (rb * 2 + 2)) continue;
                for (int y = 0; y < b.sy; y++) {
                    double dy = b.y0 + y - cyc;
                    // Slab: a thin plate cut by a sphere; otherwise an ellipsoid.
                    double dd = slab
                            ? Math.max(Math.abs(u * nx + dy * ny + v * nz) - 0.7,
                                       Math.sqrt(u * u + v * v + dy * dy) - rb * 1.4)
                            : Math.sqrt(u / elx * (u / elx) + dy / ely * (dy / ely)
                                    + v / elz * (v / elz)) * rb - rb;
                    // Slab: a plate 1.4 blocks thick cut by a sphere of 1.4 rb. Otherwise a scaled
                    // ellipsoid distance.
                    b.union(i, y, k, dd);
                }
            }
        }
    }

    /**
     * Natural bridge: two legs and an elliptic deck whose underside lies a clearance above the
     * highest ground under the span. Returns the probe height for the leg measure.
     */
    static int arch(Box b, Rand rng, double cx, double cz, long seed) {
        // Half a turn suffices, since the span runs both ways from the center.
        double a = rng.uniform(0, Math.PI), tx = StrictMath.cos(a), tz = StrictMath.sin(a);
        double L = rng.uniform(7.0, 9.0);
        // Half-length capped at 12.5, inside the kind's 13.5 limit.
        double hl = Math.min(12.5, L + rng.uniform(2.6, 3.6));
        double hw = rng.uniform(3.6, 5.2);
        int thick = rng.range(4, 7), clear = rng.range(7, 11);
        int gmax = Integer.MIN_VALUE;
        // The span line is sampled in one-block steps from -L toward L.
        for (double t = -L; t <= L; t += 1.0) gmax = Math.max(gmax, b.ground((int) Math.floor(cx + tx * t), (int) Math.floor(cz + tz * t)));
        // 7 to 10 blocks of clearance above the highest span point, so the passage stays open even
        // over a hump.
        int under = gmax + clear;
        double[][] legs = {{-L, rng.uniform(2.4, 3.1), rng.uniform(-0.10, 0.10)},
                {L, rng.uniform(2.8, 3.5), rng.uniform(-0.10, 0.10)}}; // position on the span, radius, lean
        // Legs: round stems from the local ground up into the deck, wider at the foot.
        double fp1 = rng.uniform(0, 6.28), fp2 = rng.uniform(0, 6.28);
        for (double[] leg : legs) {
            double bx = cx + tx * leg[0], bz = cz + tz * leg[0];
            int g = b.ground((int) Math.floor(bx), (int) Math.floor(bz));
            // At least 1 guards the division when the deck lies at or below the leg's ground.
            double hoch = Math.max(1, under + 2 - g);
            for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
                int x = b.x0 + i, z = b.z0 + k;
                int gc = b.g[k * b.s + i];
                for (int y = 0; y < b.sy; y++) {
                    int Y = b.y0 + y;
                    // Legs start three blocks below the lower of leg ground and local ground, as
                    // stems do, and reach two blocks above the deck underside into the deck.
                    if (Y < Math.min(g, gc) - 3 || Y > under + 2) continue;
                    double s = Math.max(0, (Y - g) / hoch); // 0 at the ground, 1 at the deck
                    // The foot flares by up to 40% and the waist pinches by up to 20% at mid
                    // height. The radius noise of up to 0.7 reads Y * 3, so it varies with height.
                    double r = leg[1] * (1
                            + 0.40 * Math.pow(1 - Math.min(1, s), 3) - 0.20 * StrictMath.sin(Math.min(1, s) * Math.PI))
                            + 0.7 * n2(bx, Y * 3, 4.0, 342);
                    // The lean shifts the leg axis along the span by leg[2] blocks per block of
                    // height.
                    double lx = bx + tx * leg[2] * (Y - g), lz = bz + tz * leg[2] * (Y - g);
                    double ang = StrictMath.atan2(z - lz, x - lx);
                    double f = 1 + 0.18 * StrictMath.sin(2 * ang + fp1) + 0.10 * StrictMath.sin(3 * ang + fp2);
                    b.union(i, y, k, Math.sqrt((x - lx) * (x - lx) + (z - lz) * (z - lz)) - r * f);
                }
            }
        }
        double s1 = rng.uniform(0, 6.28), s2 = rng.uniform(0, 6.28), s3 = rng.uniform(0, 6.28);
        for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
            int x = b.x0 + i, z = b.z0 + k;
            double u = (x + 0.5 - cx) * tx + (z + 0.5 - cz) * tz;
            double v = -(x + 0.5 - cx) * tz + (z + 0.5 - cz) * tx;
            // The underside sags by up to 3 blocks toward the span ends (|u| >= L), where it meets
            // the legs; noise adds up to 1.2 either way.
            double low = under - 3.0 * Math.min(1.0, Math.pow(Math.abs(u) / L, 2)) + 1.2 * n2(x, z, 5.0, 343);
            double ang = StrictMath.atan2(v / hw, u / hl);
            double form = 1 + 0.14 * StrictMath.sin(2 * ang + s1) + 0.08 * StrictMath.sin(3 * ang + s2) + 0.05 * StrictMath.sin(5 * ang + s3);
            // One block lower on noisy patches and on the outer 30% of the half-length.
            double topY = under + thick - (n2(x, z, 6.0, 344) > 0.35 ? 1 : 0) - (Math.abs(u) > hl * 0.7 ? 1 : 0);
            for (int y = 0; y < b.sy; y++) {
                int Y = b.y0 + y;
                if (Y < low || Y > topY) continue;
                // The deck ellipse widens with height.
                double size = 0.78 + 0.05 * Math.max(0, (Y - (under - 4)) / 2);
                // At Y = under - 4 the ellipse is 0.78 of hl and hw, growing by 0.05 every two
                // blocks.
                double eRad = Math.sqrt(u / (hl * size) * (u / (hl * size)) + v / (hw * size) * (v / (hw * size))) / form;
                if (eRad <= 1) b.union(i, y, k, -1);
            }
        }
        // The deck underside never drops below under - 3 - 1.2 = under - 4.2, so a slice at under
        // - 5 cuts only the legs.
        return under - 5;
    }

    // ===================== Finishing =====================

    /** Builds the form of a candidate over the given land; null when nothing stands above ground or it reaches over water. */
    public static Shape shape(Candidate c, Land land) {
        // Every kind draws from this one stream in a fixed order, so adding or moving a draw
        // changes all later parts.
        Rand rng = new Rand(c.seed);
        // A non-negative seed below one million keeps every salt seed % p non-negative and seed *
        // 10 + q far from overflow.
        long seed = Math.floorMod(c.seed, 1000000L);
        double cx = c.x + 0.5, cz = c.z + 0.5;
        Box b;
        int base;
        // Top height for the leg measure; MIN_VALUE means no leg measure.
        int probeY = Integer.MIN_VALUE, legs = 0;
        switch (c.kind) {
            case PILLAR -> {
                int H = rng.range(14, 35);
                double r0 = H < 20 ? rng.uniform(2.0, 3.0) : rng.uniform(2.4, 3.8);
                double Rk = Math.min(8, rng.uniform(1.8, 2.6) * r0);
                double dk = rng.uniform(3.0, 6.0);
                int n = rng.unit() < 0.15 ? 2 : 1; // sometimes two stems
                b = new Box(c.x, c.z, c.kind.limit, land, H + 12);
                // The 30th percentile of nine samples one radius apart sets the stem base nearer
                // the low side on slopes.
                base = b.base(cx, cz, r0, 0.30);
                mushroom(b, rng, cx, cz, base, H, r0, Rk, dk, n, seed, Integer.MIN_VALUE);

                // Up to two smaller pillars around the main one.
                int sats = rng.range(0, 3);
                for (int q = 0; q < sats; q++) {
                    double sr0 = rng.uniform(1.5, 2.3);
                    double sRk = Math.min(4.5, rng.uniform(1.6, 2.2) * sr0);
                    double a = rng.uniform(0, 6.28);
                    // The bound subtracts 1.3 satellite cap radii from 12.5; anything past the
                    // 13.5 limit is cut in finish.
                    double dist = rng.uniform(Rk * 0.8 + 2.0, 12.5 - sRk * 1.3);
                    double sx = cx + dist * StrictMath.cos(a), sz = cz + dist * StrictMath.sin(a);
                    int sg = b.base(sx, sz, sr0, 0.30);
                    // Height runs from 7 to min(H - 2, 19) - 1, never below 7. A seed of its own
                    // keeps its noise apart from the main pillar.
                    mushroom(b, rng, sx, sz, sg, rng.range(7, Math.max(8, Math.min(H - 2, 19))), sr0, sRk,
                            rng.uniform(2.5, 4.5), 1, seed * 10 + q + 1, Integer.MIN_VALUE);
                }
                probeY = base + H / 2;
                legs = n;
            }
            case PILLARS -> {
                b = new Box(c.x, c.z, c.kind.limit, land, 32);
                base = b.base(cx, cz, 2.0, 0.30);
                // Three to five pillars, the first at the center.
                int n = rng.range(3, 6);
                for (int q = 0; q < n; q++) {
                    double r0 = rng.uniform(1.6, 2.6);
                    double Rk = Math.min(5, rng.uniform(1.7, 2.4) * r0);
                    double a = rng.uniform(0, 6.28);
                    // No probe height is set, so measure counts no legs for this kind.
                    double dist = q == 0 ? 0 : rng.uniform(4.0, 12.5 - Rk * 1.3);
                    double sx = cx + dist * StrictMath.cos(a), sz = cz + dist * StrictMath.sin(a);
                    int sg = b.base(sx, sz, r0, 0.30);
                    mushroom(b, rng, sx, sz, sg, rng.range(8, 23), r0, Rk,
                            rng.uniform(2.5, 4.5), 1, seed * 10 + q, Integer.MIN_VALUE);
                }
            }
            case TABLE -> {
                int H = rng.range(10, 23);
                double r0 = rng.uniform(1.5, 2.4);
                double Rk = rng.uniform(6.5, 9.0);
                double dk = rng.uniform(3.0, 5.0);
                legs = rng.range(2, 5);
                b = new Box(c.x, c.z, c.kind.limit, land, H + 10);
                base = b.base(cx, cz, r0, 0.30);
                mushroom(b, rng, cx, cz, base, H, r0, Rk, dk, legs, seed, Integer.MIN_VALUE);
                // Measure the legs up to just below the cap.
                probeY = base + H - (int) Math.ceil(dk * 0.35) - 1;
            }
            case DOUBLE_TABLE -> {
                int H1 = rng.range(8, 13), H2 = rng.range(5, 8);
                double r0 = rng.uniform(2.0, 3.0), Rk = rng.uniform(6.0, 8.0), dk = rng.uniform(3.0, 4.0);
                b = new Box(c.x, c.z, c.kind.limit, land, H1 + H2 + 16);
                base = b.base(cx, cz, r0, 0.30);
                mushroom(b, rng, cx, cz, base, H1, r0, Rk, dk, 2, seed, Integer.MIN_VALUE);
                // Second table standing on the top of the first.
                int lowerTop = base + H1 + (int) Math.floor(dk * 0.65);
                double ux = cx + rng.uniform(-1.5, 1.5), uz = cz + rng.uniform(-1.5, 1.5);
                mushroom(b, rng, ux, uz, lowerTop, H2, rng.uniform(1.4, 2.0), Rk * rng.uniform(0.6, 0.8),
                        rng.uniform(2.5, 3.5), 2, seed * 10 + 7, lowerTop - 2);
                // Measure the legs of the lower storey.
                probeY = base + H1 - (int) Math.ceil(dk * 0.35) - 1;
                legs = 2;
            }
            case MESA -> {
                b = new Box(c.x, c.z, c.kind.limit, land, 18);
                // Only stored in the shape as the measure's lower bound; plate() takes its own
                // median ground.
                base = b.base(cx, cz, 3.0, 0.5);
                plate(b, rng, cx, cz, rng.uniform(7.0, 9.5), rng.range(6, 12),
                        rng.unit() < 0.70 ? 2 : 1, seed);
            }
            case ARCH -> {
                b = new Box(c.x, c.z, c.kind.limit, land, 20);
                base = b.base(cx, cz, 3.0, 0.5);
                probeY = arch(b, rng, cx, cz, seed);
                legs = 2; // the two ends are its pillars
            }
            case PLATE -> {
                b = new Box(c.x, c.z, c.kind.limit, land, 10);
                base = b.base(cx, cz, 2.0, 0.5);
                plate(b, rng, cx, cz, rng.uniform(4.0, 6.5), rng.range(2, 6),
                        rng.unit() < 0.45 ? 2 : 1, seed);
            }
            // Covers BOULDERS.
            default -> {
                b = new Box(c.x, c.z, c.kind.limit, land, 10);
                base = b.base(cx, cz, 2.0, 0.5);
                boulders(b, rng, cx, cz, rng.range(3, 8), rng.uniform(1.6, 2.8), seed);
            }
        }
        return finish(b, c.kind, c, seed, base, probeY, legs);
    }

    /**
     * Turns the field into blocks: band erosion for the pillar kinds, keeps only rock connected to
     * the ground layer, refuses forms over water and adds a scree ring around the foot.
     */
    static Shape finish(Box b, Kind kind, Candidate c, long seed, int base, int probeY, int legs) {
        Layers lay = new Layers(seed);
        // Only the four stem kinds get band erosion, which shifts the field by up to 0.4 + 0.55.
        // The other kinds keep their raw sign.
        boolean ledges = kind == Kind.PILLAR || kind == Kind.PILLARS || kind == Kind.TABLE || kind == Kind.DOUBLE_TABLE;
        int n = b.d.length;
        boolean[] solid = new boolean[n];
        double lim2 = b.limit * b.limit;
        for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
            int x = b.x0 + i, z = b.z0 + k;
            double ddx = x - c.x, ddz = z - c.z;
            // Cut at the limit, measured from the block corner c.x, c.z rather than the +0.5
            // center.
            if (ddx * ddx + ddz * ddz > lim2) continue; // beyond the kind's limit
            int gc = b.g[k * b.s + i];
            for (int y = 0; y < b.sy; y++) {
                int Y = b.y0 + y;
                // Nothing deeper than two blocks below ground is kept, matching the flood fill
                // seeds.
                if (Y < gc - 2) continue;
                int j = b.idx(i, y, k);
                double v = b.d[j];
                if (v == Double.POSITIVE_INFINITY) continue; // untouched by any part
                if (ledges) {
                    int band = lay.band(x, Y, z, gc, c.x, c.z, seed);
                    // Hard bands stand out, soft bands are eaten in.
                    v -= 0.4 * lay.hard[band] * (0.5 + 0.5 * n2(x, z, 6.0, seed % 71 + 4));
                    // Roughening of up to 0.55 at a 3-block scale.
                    v += 0.55 * n3(x, Y, z, 3.0, seed % 53 + 7);
                }
                solid[j] = v < 0;
            }
        }
        // Flood fill from the solid cells in the ground layer; unconnected rock is dropped.
        boolean[] kept = new boolean[n];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int k = 0; k < b.s; k++) for (int i = 0; i < b.s; i++) {
            int gc = b.g[k * b.s + i];
            // Seeds are the solid cells from two blocks below ground up to the ground block of
            // each column.
            for (int Y = gc - 2; Y <= gc; Y++) {
                int y = Y - b.y0;
                if (y < 0 || y >= b.sy) continue;
                if (solid[b.idx(i, y, k)]) { kept[b.idx(i, y, k)] = true; q.add(b.idx(i, y, k)); }
            }
        }
        int s = b.s;
        while (!q.isEmpty()) {
            int j = q.poll();
            // Inverts idx: i fastest, then k, then y.
            int i = j % s, k = (j / s) % s, y = j / (s * s);
            int[][] nb = {{i - 1, y, k}, {i + 1, y, k}, {i, y - 1, k}, {i, y + 1, k}, {i, y, k - 1}, {i, y, k + 1}};
            for (int[] p : nb) {
                if (p[0] < 0 || p[0] >= s || p[2] < 0 || p[2] >= s || p[1] < 0 || p[1] >= b.sy) continue;
                int jj = b.idx(p[0], p[1], p[2]);
                if (solid[jj] && !kept[jj]) { kept[jj] = true; q.add(jj); }
            }
        }
        List<int[]> out = new ArrayList<>(); // x, y, z, material, inGround
        boolean[] column = new boolean[s * s];
        // The fixed y, z, x order makes the block list identical between builds.
        for (int y = 0; y < b.sy; y++) for (int k = 0; k < s; k++) for (int i = 0; i < b.s; i++) {
            int j = b.idx(i, y, k);
            if (!kept[j]) continue;
            // A single kept block over water refuses the whole form.
            if (b.water[k * s + i]) return null; // no form over water
            column[k * s + i] = true;
            int x = b.x0 + i, z = b.z0 + k, Y = b.y0 + y, gc = b.g[k * s + i];
            int m = lay.mats[lay.band(x, Y, z, gc, c.x, c.z, seed)];
            out.add(new int[]{x, Y, z, m, Y <= gc ? 1 : 0});
        }
        int above = 0;
        for (int[] o : out) if (o[4] == 0) above++;
        // A form buried entirely in the ground is refused.
        if (above == 0) return null;
        // Foot: columns with rock at most one block above the ground.
        boolean[] foot = new boolean[s * s];
        for (int[] o : out) {
            int i = o[0] - b.x0, k = o[2] - b.z0;
            // Pure overhang columns are left out, so only columns with rock at most one block
            // above ground grow scree.
            if (o[1] <= b.g[k * s + i] + 1) foot[k * s + i] = true;
        }
        // Two rings of scree around the foot, rarer with distance.
        boolean[] ring = foot.clone();
        double amount = kind == Kind.PLATE ? 0.6 : kind == Kind.BOULDERS ? 0.5 : 1.0;
        double[] shares = {0.62, 0.36};
        // Each pass grows the ring by one block across edges, not corners. The two passes match
        // the 2.0 added in footprint().
        for (int dist = 1; dist <= 2; dist++) {
            boolean[] grown = ring.clone();
            for (int k = 0; k < s; k++) for (int i = 0; i < s; i++) {
                if (ring[k * s + i]) continue;
                boolean nb = (i > 0 && ring[k * s + i - 1]) || (i < s - 1 && ring[k * s + i + 1])
                        || (k > 0 && ring[(k - 1) * s + i]) || (k < s - 1 && ring[(k + 1) * s + i]);
                if (!nb) continue;
                grown[k * s + i] = true;
                // Columns with rock or water still join the ring but get no scree, which also
                // keeps positions in the list unique.
                if (column[k * s + i] || b.water[k * s + i]) continue;
                int x = b.x0 + i, z = b.z0 + k, gc = b.g[k * s + i];
                // Scree depends on position only, through salts 71, 73 and 74, not on the form's
                // seed.
                double u = cellUnit(x, 0, z, 71);
                // With amount 1.0 the chance is 62% in the first ring and 36% in the second; a
                // plate at 0.6 gets 37.2% and 21.6%.
                if (u >= amount * shares[dist - 1]) continue;
                out.add(new int[]{x, gc, z, pick(SCREE_M, SCREE_W, cellUnit(x, 0, z, 73)), 1});
                // Some single pieces on top of the first ring.
                if (dist == 1 && u < amount * 0.20) out.add(new int[]{x, gc + 1, z,
                        pick(SCREE_M, SCREE_W, cellUnit(x, 0, z, 74)), 0});
            }
            ring = grown;
        }
        int m = out.size();
        int[] xs = new int[m], ys = new int[m], zs = new int[m];
        byte[] mats = new byte[m];
        boolean[] ig = new boolean[m];
        for (int t = 0; t < m; t++) {
            int[] o = out.get(t);
            // Material indices up to 6 fit in a byte.
            xs[t] = o[0]; ys[t] = o[1]; zs[t] = o[2]; mats[t] = (byte) o[3]; ig[t] = o[4] != 0;
        }
        return new Shape(kind, c.x, c.z, xs, ys, zs, mats, ig, base, probeY, legs);
    }

    // ===================== Self-test =====================

    /** Test world: ground function, water mask and the placed rock. */
    static final class TestLand implements Land {
        interface Ground { int at(int x, int z); }
        final Ground ground;
        final BiPredicate<Integer, Integer> waterAt;
        final Map<Long, Byte> rock = new HashMap<>();
        final Map<Long, Boolean> plants = new HashMap<>();
        TestLand(Ground ground, BiPredicate<Integer, Integer> waterAt) {
            this.ground = ground;
            this.waterAt = waterAt;
        }
        static long key(int x, int y, int z) {
            // x and z keep 26 bits each and y 12 bits offset by 2048. y must lie in -2048..2047,
            // and x and z wrap every 2^26 blocks.
            return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | ((y + 2048) & 0xFFF);
        }
        @Override public int ground(int x, int z) {
            int g = ground.at(x, z);
            // Placed rock up to 80 blocks above the terrain counts as ground, so later forms build
            // on earlier ones.
            for (int y = g + 80; y > g; y--) if (rock.containsKey(key(x, y, z))) return y;
            return g;
        }
        @Override public boolean water(int x, int z) { return waterAt.test(x, z); }
        @Override public boolean place(int x, int y, int z, int material, boolean inGround) {
            rock.put(key(x, y, z), (byte) material);
            plants.remove(key(x, y, z));
            return true;
        }
        boolean solid(int x, int y, int z) { return y <= ground.at(x, z) || rock.containsKey(key(x, y, z)); }
    }

    /** Number of blocks of the shape not connected to the ground. */
    static int floating(Shape s, TestLand.Ground ground) {
        Map<Long, Integer> at = new HashMap<>();
        for (int i = 0; i < s.size(); i++) at.put(TestLand.key(s.xs[i], s.ys[i], s.zs[i]), i);
        boolean[] seen = new boolean[s.size()];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int i = 0; i < s.size(); i++) {
            // A block is anchored when it is in the ground, or rests on terrain with no shape
            // block under it.
            if ((s.ys[i] - 1 <= ground.at(s.xs[i], s.zs[i]) && !at.containsKey(TestLand.key(s.xs[i], s.ys[i] - 1, s.zs[i])))
                    || s.ys[i] <= ground.at(s.xs[i], s.zs[i])) { seen[i] = true; q.add(i); }
        }
        while (!q.isEmpty()) {
            int i = q.poll();
            int[][] nb = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            for (int[] d : nb) {
                Integer j = at.get(TestLand.key(s.xs[i] + d[0], s.ys[i] + d[1], s.zs[i] + d[2]));
                if (j != null && !seen[j]) { seen[j] = true; q.add(j); }
            }
        }
        int n = 0;
        for (boolean b : seen) if (!b) n++;
        return n;
    }

    record Measure(int height, int overhang, int passage, int legs, int blocks, double reach) {}

    /**
     * Measures height, overhanging columns, the largest free gap under rock, the most separate
     * pieces in a horizontal slice between base and probe height, block count and reach.
     */
    static Measure measure(Shape s, TestLand.Ground ground) {
        Map<Long, Integer> col = new HashMap<>();
        Map<Long, TreeSet<Integer>> ys = new HashMap<>();
        int height = 0;
        double reach = 0;
        for (int i = 0; i < s.size(); i++) {
            // x goes in the high 32 bits and z in the low 32 with its sign masked off; an int cast
            // of the key recovers z.
            long k = ((long) s.xs[i] << 32) | (s.zs[i] & 0xFFFFFFFFL);
            ys.computeIfAbsent(k, kk -> new TreeSet<>()).add(s.ys[i]);
            height = Math.max(height, s.ys[i] - ground.at(s.xs[i], s.zs[i]));
            double dx = s.xs[i] - s.x, dz = s.zs[i] - s.z;
            reach = Math.max(reach, Math.sqrt(dx * dx + dz * dz));
        }
        int overhang = 0, passage = 0;
        for (var e : ys.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int g = ground.at(x, z), gap = 0;
            int y;
            // The search stops 80 blocks up; a column with no block in that range counts a gap of
            // 0.
            for (y = g + 1; !e.getValue().contains(y) && y < g + 80; y++) {}
            // gap = free blocks between the ground and the lowest block above it
            if (y < g + 80) gap = y - g - 1;
            if (gap >= 2) overhang++;
            passage = Math.max(passage, gap);
        }
        int legs = 0;
        for (int py = s.baseY + 1; s.probeY != Integer.MIN_VALUE && py <= s.probeY; py++) {
            Set<Long> slice = new HashSet<>();
            // Only blocks more than one above the terrain count, which leaves out scree and its
            // loose pieces.
            for (int i = 0; i < s.size(); i++) if (s.ys[i] == py && s.ys[i] > ground.at(s.xs[i], s.zs[i]) + 1) slice.add(((long) s.xs[i] << 32) | (s.zs[i] & 0xFFFFFFFFL));
            int pieces = 0;
            Set<Long> done = new HashSet<>();
            for (long start : slice) {
                if (done.contains(start)) continue;
                pieces++;
                ArrayDeque<Long> q = new ArrayDeque<>();
                q.add(start); done.add(start);
                while (!q.isEmpty()) {
                    long p = q.poll();
                    int x = (int) (p >> 32), z = (int) p;
                    // Pieces are 8-connected, so diagonal contact joins them.
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                        long nk = ((long) (x + dx) << 32) | ((z + dz) & 0xFFFFFFFFL);
                        if (slice.contains(nk) && done.add(nk)) q.add(nk);
                    }
                }
            }
            legs = Math.max(legs, pieces);
        }
        return new Measure(height, overhang, passage, legs, s.size(), reach);
    }

    static final String[] GROUND_NAMES = {"flat", "slope 0.6", "hills", "cliff step 12"};

    static TestLand.Ground[] grounds() {
        return new TestLand.Ground[]{
                (x, z) -> 70,
                (x, z) -> 70 + (int) Math.floor(0.6 * x),
                (x, z) -> 75 + (int) Math.floor(9.0 * n2(x, z, 40.0, 5L)),
                (x, z) -> x < 7 ? 82 : 70,
        };
    }

    static Candidate test(Kind kind, int x, int z, long seed) {
        return new Candidate(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL), x, z, kind, seed, 0.5);
    }

    /**
     * Self-test: every kind on every test ground builds something, repeats exactly, does not float,
     * stays inside its footprint and measures like its kind; then the plate limit, the water
     * refusal, placement and the chunk contract. Returns the list of failures.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        TestLand.Ground[] gs = grounds();
        Map<Kind, int[]> minHeight = new HashMap<>();
        for (Kind k : Kind.values()) minHeight.put(k, new int[]{Integer.MAX_VALUE});
        for (Kind kind : Kind.values()) for (int gi = 0; gi < gs.length; gi++) for (long seed : new long[]{11, 4242}) {
            Candidate c = test(kind, 8, 8, seed);
            Shape a = shape(c, new TestLand(gs[gi], (x, z) -> false));
            if (a == null) { wrong.add(kind + " on " + GROUND_NAMES[gi] + " (seed " + seed + ") built nothing"); continue; }
            // Repeatability is built once, on the hills with seed 11.
            Shape b = (gi == 2 && seed == 11) ? shape(c, new TestLand(gs[gi], (x, z) -> false)) : a;
            if (b == null || !Arrays.equals(a.xs, b.xs) || !Arrays.equals(a.ys, b.ys)
                    || !Arrays.equals(a.zs, b.zs) || !Arrays.equals(a.mats, b.mats)) wrong.add(kind + " on " + GROUND_NAMES[gi] + " (seed " + seed + ") is not the same when built twice");
            int fl = floating(a, gs[gi]);
            if (fl > 0) wrong.add(kind + " on " + GROUND_NAMES[gi] + " (seed " + seed + "): " + fl + " blocks float");
            Measure m = measure(a, gs[gi]);
            // A reach past footprint or REACH would leave the box or the space the contest
            // reserved.
            if (m.reach > kind.footprint() || m.reach > REACH) wrong.add(kind + " on " + GROUND_NAMES[gi] + " (seed " + seed + ") reaches " + m.reach + " past its footprint");
            minHeight.get(kind)[0] = Math.min(minHeight.get(kind)[0], m.height);
            String where = kind + " on " + GROUND_NAMES[gi] + " (seed " + seed + ")";
            switch (kind) {
                case PILLAR, PILLARS -> {
                    if (m.height < 8 || m.overhang < 3) wrong.add(where + " is no pillar with a cap: height " + m.height + ", overhanging columns " + m.overhang);
                }
                case TABLE, DOUBLE_TABLE -> {
                    // The cliff step ground is excused from the leg count.
                    if (m.height < 8 || m.overhang < 8 || (m.legs < 2 && gi != 3)) wrong.add(where + " is no table on legs: height " + m.height + ", overhang " + m.overhang + ", legs " + m.legs);
                }
                case MESA -> {
                    if (m.height < 5 || m.blocks < 300) wrong.add(where + " is no table rock: height " + m.height + ", blocks " + m.blocks);
                }
                case ARCH -> {
                    if (m.passage < 4 || (m.legs < 2 && gi != 3)) wrong.add(where + " is no bridge: clearest passage " + m.passage + ", legs " + m.legs);
                }
                case PLATE -> {
                    if (m.height < 1 || m.height > 9) wrong.add(where + " is no low plate: height " + m.height);
                }
                default -> { if (m.height < 1) wrong.add(where + " shows nothing above the ground"); }
            }
        }
        // A plate drawn far wider than its kind must be cut at the kind's limit.
        {
            Candidate c = test(Kind.PLATE, 8, 8, 31);
            Box b = new Box(c.x(), c.z(), Kind.PLATE.limit, new TestLand(gs[0], (x, z) -> false), 10);
            // Radius 20 lies far beyond the 8.5 limit; the seed 31 is fed to Rand and the salts
            // directly.
            plate(b, new Rand(31), 8.5, 8.5, 20.0, 3, 1, 31);
            Shape s = finish(b, Kind.PLATE, c, 31, 70, Integer.MIN_VALUE, 0);
            Measure m = s == null ? null : measure(s, gs[0]);
            // A reach between limit - 1 and footprint shows the cut fell at the limit.
            if (m == null || m.reach > Kind.PLATE.footprint() || m.reach < Kind.PLATE.limit - 1.0)
                wrong.add("a plate drawn 20 wide is not held to its limit " + Kind.PLATE.limit
                        + (m == null ? "" : " (reach " + m.reach + ")"));
        }
        // A form reaching over water must be refused.
        if (shape(test(Kind.PILLAR, 8, 8, 11), new TestLand((x, z) -> 60, (x, z) -> x >= 11)) != null)
            wrong.add("a form reaching over water is not refused");
        placement(wrong);
        chunks(wrong);
        wrong.addAll(FelslandSites.checkFarWays());
        return wrong;
    }

    /** Placement self-test: candidate determinism, disjoint footprints after the contest, every kind present, enough forms, none of the dense-only kinds in sparse land. */
    static void placement(List<String> wrong) {
        long seed = 20_261_020L;
        Map<Kind, Integer> count = new HashMap<>();
        List<Candidate> kept = new ArrayList<>();
        for (int cx = 0; cx < 64; cx++) for (int cz = 0; cz < 64; cz++) {
            Candidate c = candidate(seed, cx, cz);
            // Record equality compares every component, priority included.
            if (!c.equals(candidate(seed, cx, cz))) { wrong.add("candidate of cell " + cx + " " + cz + " is not a function of the seed"); return; }
            if (Math.floorDiv(c.x, CELL) != cx || Math.floorDiv(c.z, CELL) != cz)
                wrong.add("candidate of cell " + cx + " " + cz + " lies outside its cell");
            if (wins(seed, c) && accepted(seed, c, DENSE)) {
                kept.add(c);
                count.merge(c.kind, 1, Integer::sum);
            }
        }
        for (int i = 0; i < kept.size(); i++) for (int j = i + 1; j < kept.size(); j++)
            if (!apart(kept.get(i), kept.get(j))) {
                wrong.add("kept forms at " + kept.get(i).x + " " + kept.get(i).z
                        + " and " + kept.get(j).x + " " + kept.get(j).z + " share their footprints");
                return;
            }
        for (Kind k : Kind.values()) {
            if (count.getOrDefault(k, 0) == 0) wrong.add("no " + k + " among " + kept.size() + " forms of a 64 x 64-cell field");
        }
        // 600 of 4096 cells is about 14.6%.
        if (kept.size() < 600) wrong.add("only " + kept.size() + " forms on 4 096 cells of dense rock land");
        for (int cx = 0; cx < 64; cx++) for (int cz = 0; cz < 64; cz++) {
            Candidate c = candidate(seed, cx, cz);
            // Exercises the sparse-rate guard in accepted().
            if (accepted(seed, c, SPARSE) && c.kind.sparse <= 0.0) {
                wrong.add("a " + c.kind + " in the sparse crags");
                return;
            }
        }
    }

    /**
     * Chunk contract: every form writes only into the 3 x 3 chunks around its own, a form at the
     * chunk corner reaches into four chunks, nothing floats, chunk order does not change the
     * world, and every block of a decorated form stands in the world.
     */
    static void chunks(List<String> wrong) {
        TestLand.Ground hills = grounds()[2];
        int[][] origins = {{8, 8}, {15, 8}, {15, 15}, {0, 0}};
        String[] names = {"middle", "edge", "corner", "low corner"};
        for (int o = 0; o < origins.length; o++) for (Kind kind : Kind.values()) {
            Shape s = shape(test(kind, origins[o][0], origins[o][1], 77 + o), new TestLand(hills, (x, z) -> false));
            if (s == null) { wrong.add(kind + " at the chunk " + names[o] + " built nothing"); continue; }
            // Chunks of the 3 x 3 window around chunk (0, 0) that the form writes into.
            boolean[] chunksTouched = new boolean[9];
            for (int i = 0; i < s.size(); i++) {
                int cx = s.xs[i] >> 4, cz = s.zs[i] >> 4;
                // A footprint of at most 16 and an origin in 0..15 keep every block in x -16..31,
                // that is chunks -1..1.
                if (cx < -1 || cx > 1 || cz < -1 || cz > 1) {
                    wrong.add(kind + " at the chunk " + names[o] + " writes outside the feature's window at " + s.xs[i] + " " + s.zs[i]);
                    break;
                }
                chunksTouched[(cz + 1) * 3 + cx + 1] = true;
            }
            int touched = 0;
            for (boolean t : chunksTouched) touched += t ? 1 : 0;
            if (o == 2 && kind == Kind.MESA && touched < 4)
                wrong.add("the table rock at the chunk corner does not reach into all four chunks (" + touched
                        + ") - the case is not tested");
            if (floating(s, hills) > 0) wrong.add(kind + " at the chunk " + names[o] + " floats");
        }
        // Decorate a 16 x 16-chunk field in two orders; both worlds must be equal.
        long seed = 5150;
        Site everywhere = new Site() {
            public int density(int x, int z) { return DENSE; }
            public boolean free(int x0, int z0, int x1, int z1) { return true; }
        };
        TestLand forward = new TestLand(hills, (x, z) -> false), backward = new TestLand(hills, (x, z) -> false);
        List<Shape> shapes = new ArrayList<>();
        int forms = 0, crossing = 0;
        for (int cx = 0; cx < 16; cx++) for (int cz = 0; cz < 16; cz++) {
            Shape s = decorate(seed, cx, cz, everywhere, forward);
            if (s != null) { shapes.add(s); forms++; }
        }
        for (int cx = 15; cx >= 0; cx--) for (int cz = 15; cz >= 0; cz--)
            decorate(seed, cz, cx, everywhere, backward);
        if (!forward.rock.equals(backward.rock)) {
            int diff = 0;
            for (var e : forward.rock.entrySet()) if (!e.getValue().equals(backward.rock.get(e.getKey()))) diff++;
            wrong.add("decorating the chunks in another order changes " + (diff + Math.abs(forward.rock.size() - backward.rock.size())) + " blocks");
        }
        for (Shape s : shapes) {
            boolean crosses = false;
            for (int i = 0; i < s.size(); i++) {
                // A block absent from the world means part of a form was not written.
                if (!forward.rock.containsKey(TestLand.key(s.xs[i], s.ys[i], s.zs[i]))) {
                    wrong.add("a block of the " + s.kind + " at " + s.x + " " + s.z + " is missing in the world - the form is cut");
                    break;
                }
                crosses |= (s.xs[i] >> 4) != (s.x >> 4) || (s.zs[i] >> 4) != (s.z >> 4);
            }
            crossing += crosses ? 1 : 0;
        }
        if (forms < 6 || crossing < 3) wrong.add("the chunk field holds " + forms + " forms, " + crossing + " across a chunk edge - too few to judge");
    }

    public static String summary() {
        return "cell " + CELL + ", reach " + REACH + ", kinds " + Kind.values().length;
    }
}
