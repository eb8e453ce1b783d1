/*
 * Generates a square floating planet in one dimension as a chunk-local world-generation feature.
 * Each call fills only the chunk it is given, yet most shapes are recomputed from pure functions
 * of world coordinates, so neighbouring chunks agree at their seams. The entry point first writes
 * terrain columns (a stepped pyramid underneath, soil, surface, lake water and plants) from the
 * height and lake functions. It then scatters cell-based trees, details and rock needles, the
 * cypress row, the giant tree, the carved interior and the named sites, in that order, so later
 * steps overwrite earlier ones. Helpers that may reach past the chunk write through put, which
 * drops blocks outside it, while static lists of path points, root spheres and branch spheres are
 * built once at class load and afterwards only read.
 */
package com.nornelio.dmzsparking.divine;

import com.nornelio.dmzsparking.block.SparkingBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.PinkPetalsBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * World-generation feature that builds the Beerus planet dimension chunk by chunk.
 */
public final class BeerusLand extends Feature<NoneFeatureConfiguration> {
    /**
     * Key of the only dimension this feature builds in; the entry point compares the level's
     * dimension key against it and returns false anywhere else.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
        ResourceLocation.fromNamespaceAndPath("dmzsparking", "beerus_planet"));

    /**
     * Half the side of the square planet: columns count as land where max(|x|, |z|) ≤ HALB, so
     * land spans −1024..1024 on both axes, with the belt rise in the outer 150 and the edge slope
     * in the outer 30.
     */
    static final int HALB = 1024;
    /**
     * Base surface height: hoehe returns OBEN plus a rounded offset, the pyramid is measured down
     * from it, and the garden (115) and training ground (114) sit 3 and 2 above it.
     */
    static final int OBEN = 112;
    /**
     * Depth of the pyramid below OBEN; the terrain loop starts at OBEN − TIEFE = −58, where
     * pyramideR has shrunk to radius 1.
     */
    static final int TIEFE = 170;
    /**
     * Width of the rim belt over which guertel rises from 0 to 1 toward the edge.
     */
    static final int GUERTEL = 150;
    /**
     * Lake water surface, one below OBEN: water fills each lake column from just above its bed
     * WASSER − seeTiefe up to this height.
     */
    static final int WASSER = 111;

    /** The lake: centre x, z, half width, half depth. */
    static final double[] SEE = {470, -180, 380, 260};

    /**
     * Clear radius around the origin; it equals stammR(OBEN) = 26 + 14 = 40, and trees, details
     * and needles keep further margins beyond it.
     */
    static final int FUSS_R = 40;
    /**
     * Trunk radius of the giant tree before the flared base and the slight taper are added.
     */
    static final int STAMM_R = 26;
    /**
     * Trunk height of the giant tree above OBEN; the crown branches are laid out from its top at
     * OBEN + BAUM_H = 262.
     */
    static final int BAUM_H = 150;

    /** The cliff: centre x, z, half width, half depth. */
    static final double[] KLIPPE = {-560, 120, 260, 340};

    /**
     * Side of the square cells that each hold at most one tree, see baum.
     */
    static final int ZELLE = 11;

    /** The landing point at the start of the first path. */
    static final int LANDUNG_Z = 820;

    /** Path polylines as x/z waypoints. */
    static final int[][][] WEGE = {
        {{0, LANDUNG_Z}, {30, 650}, {-40, 480}, {15, 300}, {0, 60}},
        {{15, 300}, {200, 220}, {330, 140}, {420, 95}},
        {{-20, -55}, {-150, -330}, {-80, -560}, {0, -745}},
        {{-45, 20}, {-200, 80}, {-290, 115}},
        {{-40, 480}, {-100, 452}, {-150, 437}},
    };
    /**
     * Densified, wobbly versions of the WEGE segments, built once when the class loads and read by
     * wegabstand.
     */
    private static final List<double[][]> WEG_LINIEN = wegLinien();

    /**
     * Splits every segment of every polyline into about one point per 4 blocks and pushes the
     * inner points sideways by up to 14 blocks along a sine bump; the bump sin(tπ) is zero at both
     * ends, so consecutive segments still meet exactly at their shared waypoints.
     */
    private static List<double[][]> wegLinien() {
        List<double[][]> out = new ArrayList<>();
        for (int[][] zug : WEGE) for (int i = 0; i + 1 < zug.length; i++) {
            double x0 = zug[i][0];
            double z0 = zug[i][1];
            double dx = zug[i + 1][0] - x0;
            double dz = zug[i + 1][1] - z0;
            // At least two steps per segment; for example (0, 820) to (30, 650) is about 172.6
            // long, giving n = 43 and 44 points.
            int n = Math.max(2, (int) (Math.hypot(dx, dz) / 4));
            double[][] pts = new double[n + 1][];
            for (int k = 0; k <= n; k++) {
                double t = (double) k / n;
                double w = Math.sin(t * Math.PI);
                pts[k] = new double[]{
                    x0 + t * dx + 14 * w * Math.sin(t * 5 + x0 * 0.05),
                    z0 + t * dz + 14 * w * Math.cos(t * 4 + z0 * 0.05)};
            }
            out.add(pts);
        }
        return out;
    }

    /**
     * Side of the cells that each hold at most one scattered detail (pillar, log, boulder or
     * bush), see detail.
     */
    static final int DETAIL = 17;
    /**
     * Side of the cells that each hold at most one rock needle, see nadel.
     */
    static final int NADEL = 97;

    public BeerusLand() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    /**
     * Deterministic hash of two cell coordinates and a seed into [0, 1): mixing is kept to 48 bits
     * by the mask and the low 24 bits are divided by 2^24, so the same inputs give the same value
     * in every chunk; the many seed numbers used in this class give independent streams for the
     * same cell.
     */
    static double hash2(long cellX, long cellZ, long seed) {
        long m = 0xFFFF_FFFF_FFFFL;
        long h = (cellX * 374761393L + cellZ * 668265263L + seed * 2147483647L) & m;
        h = (h ^ (h >> 13)) * 1274126177L & m;
        h ^= h >> 16;
        return (h & 0xFFFFFF) / 16777216.0;
    }

    /**
     * Smooth value noise in [0, 1): hashes the four grid corners around (x, z) and blends them
     * bilinearly with the smoothstep f·f·(3 − 2f), so it equals a corner hash on grid points and
     * has no seams; x = 130 with grid 260 lies halfway and weights both x corners 0.5.
     */
    static double glatt(double x, double z, double grid, int seed) {
        double gx = x / grid;
        double gz = z / grid;
        long x0 = (long) Math.floor(gx);
        long z0 = (long) Math.floor(gz);
        double fx = gx - x0;
        double fz = gz - z0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double h00 = hash2(x0, z0, seed);
        double h10 = hash2(x0 + 1, z0, seed);
        double h01 = hash2(x0, z0 + 1, seed);
        double h11 = hash2(x0 + 1, z0 + 1, seed);
        return (h00 * (1 - fx) + h10 * fx) * (1 - fz) + (h01 * (1 - fx) + h11 * fx) * fz;
    }

    /**
     * Three octaves of glatt, halving the grid and the weight each time (1, 0.5, 0.25) and
     * dividing by their sum 1.75, so the result stays in [0, 1); each octave shifts the seed by
     * 31.
     */
    static double fbm(double x, double z, double grid, int seed) {
        double v = 0;
        double amp = 1;
        double sum = 0;
        for (int octave = 0; octave < 3; octave++) {
            v += amp * glatt(x, z, grid / (1 << octave), seed + octave * 31);
            sum += amp;
            amp *= 0.5;
        }
        return v / sum;
    }

    /** Distance within the wavy lake ellipse, smaller than 1 means: lake. */
    static double seeE(int x, int z) {
        // Squared normalized ellipse distance divided by a squared wobble factor that depends on
        // the angle around the centre and on noise, which makes the shore irregular; it is 0 at
        // the centre (470, −180) and is used with thresholds such as 1.12 for sand, 1.15 for trees
        // and 1.6 for the shore slope.
        double cx = SEE[0];
        double cz = SEE[1];
        double halfX = SEE[2];
        double halfZ = SEE[3];
        double ang = Math.atan2(z - cz, x - cx);
        // The wobble changes the radius by up to about ±25 percent: lobes of 3 and 7 per turn plus
        // noise scaled to ±0.05.
        double rand = 1 + 0.12 * Math.sin(ang * 3 + 1) + 0.08 * Math.sin(ang * 7)
            + 0.10 * (fbm(x, z, 60, 3) - 0.5);
        return ((x - cx) / halfX * ((x - cx) / halfX) + (z - cz) / halfZ * ((z - cz) / halfZ))
            / (rand * rand);
    }

    /**
     * Shortest horizontal distance from (x, z) to any path segment, capped at 40: best starts at
     * 40, and segments whose bounding box, widened by the current best, misses the point are
     * skipped, so the search narrows as closer segments turn up.
     */
    static double wegabstand(int x, int z) {
        double best = 40;
        for (double[][] pts : WEG_LINIEN) for (int i = 0; i + 1 < pts.length; i++) {
            double x0 = pts[i][0];
            double z0 = pts[i][1];
            double x1 = pts[i + 1][0];
            double z1 = pts[i + 1][1];
            if (x < Math.min(x0, x1) - best || x > Math.max(x0, x1) + best
                || z < Math.min(z0, z1) - best || z > Math.max(z0, z1) + best) continue;
            double dx = x1 - x0;
            double dz = z1 - z0;
            // Projects the point onto the segment and clamps the parameter to [0, 1], so points
            // beyond an end are measured to that end.
            double t = Math.max(0, Math.min(1,
                ((x - x0) * dx + (z - z0) * dz) / (dx * dx + dz * dz)));
            best = Math.min(best, Math.hypot(x - (x0 + t * dx), z - (z0 + t * dz)));
        }
        return best;
    }

    /**
     * Cliff plateau height added to the terrain: 0 outside the noisy ellipse, rising from 0 to 30
     * within its outer 0.05 of normalized distance to make a steep wall, plus up to 6 of noise; d
     * = 0.98 gives 30 · 0.4 = 12 plus noise.
     */
    static double klippeH(int x, int z) {
        double d = Math.hypot((x - KLIPPE[0]) / KLIPPE[2], (z - KLIPPE[1]) / KLIPPE[3])
            + 0.18 * (fbm(x, z, 45, 9) - 0.5);
        if (d >= 1) return 0;
        return 30 * Math.min(1, (1 - d) / 0.05) + 6 * fbm(x, z, 40, 10);
    }

    /**
     * Weight of the raised rim belt: 0 more than GUERTEL blocks inside the edge, rising by
     * smoothstep to 1 at the edge; |x| = 1000 gives rand = 24, t = 0.84 and about 0.93.
     */
    static double guertel(int x, int z) {
        int rand = HALB - Math.max(Math.abs(x), Math.abs(z));
        if (rand >= GUERTEL) return 0;
        double t = 1 - (double) rand / GUERTEL;
        return t * t * (3 - 2 * t);
    }

    /**
     * Surface height of a column, built as an offset h from OBEN in a fixed order: rolling noise
     * between −10 and 16, flattened near the giant tree, pulled toward 0 by the lake, smoothed on
     * paths, raised by cliff and belt, then overridden by the garden and training ground levels
     * and finally sloped at the rim. Each step acts on the earlier result, so the garden and
     * ground stay level even on a cliff or belt.
     */
    static int hoehe(int x, int z) {
        double h = 18 * fbm(x, z, 260, 1) + 8 * fbm(x, z, 90, 2) - 10;
        double d = Math.hypot(x, z);
        // Within 40 of the origin h is 0, ramping back to full between 40 and 80.
        if (d < 80) h *= Math.max(0, (d - 40) / 40);
        double e = seeE(x, z);
        // Near the lake h is scaled to 0 at the shore (e = 1) and back to full at e = 1.6, and the
        // max keeps it at least −1 at this step, so the shore lies no lower than WASSER; selfTest
        // scans for shore below the water.
        if (e < 1.6) h = Math.max(h * Math.max(0, (e - 1) / 0.6), -1);
        // On paths the height is pulled 40 percent toward its rounded value, flattening small
        // steps: h = 2.4 becomes 2.24 and then rounds to 2.
        if (wegabstand(x, z) < 10) h = h * 0.6 + 0.4 * Math.rint(h);
        h += klippeH(x, z);
        h += 26 * guertel(x, z);
        double g = gartenEbene(x, z);
        // g = 1 across the garden, so h becomes 3 and the surface OBEN + 3 = GARTEN_H.
        if (g > 0) h = h * (1 - g) + 3 * g;
        double p = platzEbene(x, z);
        // Same for the training ground: p = 1 gives h = 2 and the surface OBEN + 2 = PLATZ_H,
        // which selfTest checks at its centre.
        if (p > 0) h = h * (1 - p) + 2 * p;
        int rand = HALB - Math.max(Math.abs(x), Math.abs(z));
        // In the outer 30 blocks h is scaled down and shifted toward −2, reaching exactly −2
        // (height 110) at the rim.
        if (rand < 30) h = h * rand / 30 - 2 * (30 - rand) / 30.0;
        return OBEN + (int) Math.rint(h);
    }

    /**
     * Water depth of a column: 0 outside the lake, otherwise at least 1 and 16 at the centre,
     * deepening fast near the shore through the 0.7 power; e = 0.5 gives 16 · 0.5^0.7 ≈ 9.85,
     * rounded to 10.
     */
    static int seeTiefe(int x, int z) {
        double e = seeE(x, z);
        return e >= 1 ? 0 : Math.max(1, (int) Math.rint(16 * Math.pow(1 - e, 0.7)));
    }

    /** Pyramid radius at a height, or -1 below its tip. */
    static int pyramideR(int y) {
        // Counted by depth tief below OBEN: three flat ledges of half-width 1024, 1014 and 1002
        // down to depth 40, then a taper from 990 to 1 at depth TIEFE; depth 105 gives t = 0.5 and
        // 990 · 0.5^1.15 ≈ 446.
        int tief = OBEN - y;
        if (tief < 8) return HALB;
        if (tief <= 22) return HALB - 10;
        if (tief <= 40) return HALB - 22;
        if (tief > TIEFE) return -1;
        double t = (tief - 40.0) / (TIEFE - 40);
        return Math.max(1, (int) Math.rint((HALB - 34) * Math.pow(1 - t, 1.15)));
    }

    /**
     * Forest density for baum: broad noise, a bonus of up to 0.45 in an ellipse centred at (590,
     * −510), +0.25 on cliff tops above 20 and up to +0.7 toward the rim belt, so the edge is
     * densely wooded.
     */
    static double waldDichte(int x, int z) {
        double v = fbm(x, z, 190, 5);
        v += 0.45 * Math.max(0, 1 - Math.hypot((x - SEE[0] - 120) / 480.0, (z - SEE[1] + 330) / 200.0));
        if (klippeH(x, z) > 20) v += 0.25;
        return v + 0.7 * guertel(x, z);
    }

    /** The tree for one cell, or null: x, z, leafy, stamm, krone*100, farbe. */
    static int[] baum(int cx, int cz) {
        // The tree stands 1..9 blocks into its 11-block cell, never on the cell's first or last
        // row.
        int x = cx * ZELLE + (int) (hash2(cx, cz, 41) * (ZELLE - 2)) + 1;
        int z = cz * ZELLE + (int) (hash2(cx, cz, 42) * (ZELLE - 2)) + 1;
        // No tree near the rim, in or close to the lake, within 7 of a path, near the giant tree,
        // or in the garden and the other sites with their margins.
        if (Math.max(Math.abs(x), Math.abs(z)) > HALB - 14 || seeE(x, z) < 1.15
            || wegabstand(x, z) < 7 || Math.hypot(x, z) < FUSS_R + 18
            || imGarten(x, z, 8) || imOrt(x, z, 8)) return null;
        double d = waldDichte(x, z);
        double r = hash2(cx, cz, 43);
        // The chance that a cell gets a tree steps with density: 90 percent above 0.58, 35 percent
        // above 0.50 and 2.5 percent below.
        double p = d > 0.58 ? 0.90 : d > 0.50 ? 0.35 : 0.025;
        if (r > p) return null;
        // In sparse areas half the trees are bare, encoded with leafy = 0 and a trunk of 9..15.
        if (d <= 0.50 && hash2(cx, cz, 44) < 0.5) {
            return new int[]{x, z, 0, 9 + (int) (hash2(cx, cz, 45) * 7), 0, 0};
        }
        // Crown radius 3.5..6.5 with a trunk growing with it: kr = 4.0 gives rint(5.2) + 2 = 7
        // plus 0..3. Because the record is an int[], crown radius and colour are stored ×100 and
        // ×1000 and baumSetzen divides them back.
        double kr = 3.5 + hash2(cx, cz, 48) * 3.0;
        int stamm = (int) Math.rint(kr * 1.3) + 2 + (int) (hash2(cx, cz, 47) * 4);
        return new int[]{x, z, 1, stamm, (int) (kr * 100), (int) (hash2(cx, cz, 46) * 1000)};
    }

    /**
     * Leaf block for one position of a crown: farbe picks a palette (below 0.45 oak/dark, below
     * 0.85 purple/oak, else pink/purple) and a per-position hash picks between its two blocks
     * 80/20 or 70/30, so crowns look mottled.
     */
    private static BlockState laub(double farbe, int x, int y, int z) {
        BlockState oak = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        BlockState dark = Blocks.f_50055_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        BlockState purple = SparkingBlocks.BEERUS_LEAVES.get().m_49966_();
        BlockState pink = Blocks.f_271115_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        if (farbe < 0.45) return hash2(x * 7L + y, z, 50) < 0.8 ? oak : dark;
        if (farbe < 0.85) return hash2(x * 7L + y, z, 51) < 0.8 ? purple : oak;
        return hash2(x * 7L + y, z, 52) < 0.7 ? pink : purple;
    }

    /**
     * Builds one tree from a baum record, clipped to the chunk by put: leafy = 0 hands off to
     * kahl, otherwise a straight trunk over the surface and two or three leaf blobs above it. The
     * base height comes from hoehe, so every chunk the tree reaches computes the same position.
     */
    private void baumSetzen(WorldGenLevel level, ChunkPos chunk, int[] t, BlockPos.MutableBlockPos at) {
        int x0 = t[0];
        int z0 = t[1];
        int stamm = t[3];
        int y0 = hoehe(x0, z0);
        if (t[2] == 0) {
            kahl(level, chunk, at, x0, y0, z0, stamm);
            return;
        }
        double kr = t[4] / 100.0;
        double farbe = t[5] / 1000.0;
        BlockState holz = Blocks.f_271326_.m_49966_();
        for (int y = 1; y <= stamm; y++) {
            put(level, chunk, at, x0, y0 + y, z0, holz);
        }
        for (int k = 0; k < 3; k++) {
            // The third blob only appears on crowns of radius 5 or more.
            if (k == 2 && kr < 5) continue;
            int ox = (int) Math.rint((hash2(x0, z0, 60 + k) - 0.5) * kr);
            int oz = (int) Math.rint((hash2(z0, x0, 63 + k) - 0.5) * kr);
            // Each blob sits above the trunk top, shifted sideways by up to half the crown radius,
            // and 2 blocks higher than the one before.
            int oy = stamm + (int) Math.rint(kr * 0.35) + k * 2;
            double r = kr * (k == 0 ? 1.0 : 0.75);
            int ir = (int) r + 1;
            for (int dx = -ir; dx <= ir; dx++) for (int dy = -ir; dy <= ir; dy++)
                for (int dz = -ir; dz <= ir; dz++) {
                    // Ellipsoid test with the vertical axis shortened to about 0.74 of r (√0.55);
                    // cells with q past 0.8 are dropped 40 percent of the time, roughening the
                    // outer shell.
                    double q = (dx * dx + dz * dz) / (r * r) + (dy * dy) / (r * r * 0.55);
                    if (q > 1 || q > 0.8 && hash2(x0 + dx * 3L + dy, z0 + dz, 54 + k) < 0.4) continue;
                    int X = x0 + ox + dx;
                    int Y = y0 + oy + dy;
                    int Z = z0 + oz + dz;
                    put(level, chunk, at, X, Y, Z, laub(farbe, X, Y, Z));
                }
        }
    }

    /** A bare tree: a leaning trunk with a flared base and forked branches without leaves. */
    private void kahl(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at,
                      int x0, int y0, int z0, int stamm) {
        BlockState rinde = Blocks.f_50138_.m_49966_();
        BlockState ast = Blocks.f_50137_.m_49966_();
        BlockState dunkel = Blocks.f_152597_.m_49966_();
        // The trunk leans by lx and lz per block, each between −0.125 and 0.125, so a 15-block
        // trunk drifts up to about 2 blocks.
        double lx = (hash2(x0, z0, 55) - 0.5) * 0.25;
        double lz = (hash2(z0, x0, 56) - 0.5) * 0.25;
        for (int y = 0; y <= stamm; y++) {
            int x = x0 + (int) Math.rint(lx * y);
            int z = z0 + (int) Math.rint(lz * y);
            put(level, chunk, at, x, y0 + y, z, rinde);
            // The lowest three layers are 2×2 thick to widen the foot.
            if (y < 3) {
                put(level, chunk, at, x + 1, y0 + y, z, y == 0 ? dunkel : rinde);
                put(level, chunk, at, x, y0 + y, z + 1, y == 0 ? dunkel : rinde);
                put(level, chunk, at, x + 1, y0 + y, z + 1, rinde);
            }
            // Four extra blocks around the first layer form the flare.
            if (y == 0) {
                put(level, chunk, at, x - 1, y0, z, dunkel);
                put(level, chunk, at, x + 2, y0, z + 1, dunkel);
                put(level, chunk, at, x, y0, z - 1, dunkel);
                put(level, chunk, at, x + 1, y0, z + 2, dunkel);
            }
        }
        // Trunk top computed with the same lean, so the branches start where the trunk ends.
        int tx = x0 + (int) Math.rint(lx * stamm);
        int tz = z0 + (int) Math.rint(lz * stamm);
        int ty = y0 + stamm;
        // Three to five limbs, evenly spread over a full turn and rotated together by a per-tree
        // angle.
        int limbs = 3 + (int) (hash2(x0, z0, 57) * 3);
        for (int i = 0; i < limbs; i++) {
            double a = i * Math.PI * 2 / limbs + hash2(x0, z0, 58) * 6;
            int len = 4 + (int) (hash2(x0 + i, z0, 59) * 4);
            int bx = tx;
            int by = ty;
            int bz = tz;
            // Each limb climbs 2 blocks per 3 outward (integer s·2/3); after the loop bx, by and
            // bz hold its tip, since len is at least 4.
            for (int s = 1; s <= len; s++) {
                bx = tx + (int) Math.rint(Math.cos(a) * s);
                bz = tz + (int) Math.rint(Math.sin(a) * s);
                by = ty + s * 2 / 3;
                put(level, chunk, at, bx, by, bz, ast);
            }
            // two twigs forking off the branch tip
            for (double f : new double[]{-0.6, 0.6}) {
                // Each twig steps one outward and one up per block for 3 blocks.
                for (int s = 1; s <= 3; s++) {
                    put(level, chunk, at, bx + (int) Math.rint(Math.cos(a + f) * s),
                        by + s, bz + (int) Math.rint(Math.sin(a + f) * s), ast);
                }
            }
        }
    }

    /** Scatters pillars, fallen logs, boulders and bushes. */
    private void detail(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at,
                        int cx, int cz) {
        // One spot per 17-block cell, 2..14 into it; of the cells that pass the placement tests,
        // 45 percent get a detail.
        int x = cx * DETAIL + (int) (hash2(cx, cz, 80) * (DETAIL - 4)) + 2;
        int z = cz * DETAIL + (int) (hash2(cx, cz, 81) * (DETAIL - 4)) + 2;
        if (Math.max(Math.abs(x), Math.abs(z)) > HALB - 20 || wegabstand(x, z) < 5
            || Math.hypot(x, z) < FUSS_R + 20 || hash2(cx, cz, 82) > 0.55
            || imGarten(x, z, 6) || imOrt(x, z, 4)) return;
        int tiefe = seeTiefe(x, z);
        // In the lake only the margins with e ≥ 0.72 get a detail, and only 12 percent of those,
        // always a pillar.
        if (tiefe > 0 && (seeE(x, z) < 0.72 || hash2(cx, cz, 91) > 0.12)) return;
        // Base height: the lake bed in water, otherwise the surface.
        int y0 = tiefe > 0 ? WASSER - tiefe : hoehe(x, z);
        double art = hash2(cx, cz, 83);
        if (tiefe > 0 || art < 0.25) {
            // a banded pillar; in the lake it is wider and rises above the water
            double r = tiefe > 0 ? 1.8 + hash2(cx, cz, 92) * 1.2 : 1.0;
            // Lake pillars count the water depth into their height, so with the extra 4..7 their
            // top lands 4..7 blocks above WASSER; land pillars are 2..5 high.
            int ho = tiefe + (tiefe > 0 ? 4 : 2) + (int) (hash2(cx, cz, 84) * 4);
            int ir = (int) r + 1;
            for (int y = 1; y <= ho; y++) {
                // Every third layer uses a different block, giving the bands.
                BlockState s = (y % 3 == 0 ? Blocks.f_50006_
                    : Blocks.f_271326_).m_49966_();
                for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
                    double d = Math.hypot(dx, dz);
                    // The top three layers thin out: a cell survives with chance 0.55, 0.35 and
                    // 0.15 at ho − 2, ho − 1 and ho, leaving a ragged top.
                    if (d > r || y >= ho - 2
                        && hash2(x + dx, z + dz, 93) >= 0.55 - (y - ho + 2) * 0.2) continue;
                    put(level, chunk, at, x + dx, y0 + y, z + dz, s);
                }
            }
        } else if (art < 0.5) {
            // a fallen log lying off the path
            boolean ost = hash2(cx, cz, 85) < 0.5;
            int len = 5 + (int) (hash2(cx, cz, 86) * 6);
            // Logs are 5..10 long, with the pillar axis X or Z to match the direction they lie in.
            BlockState log = (hash2(cx, cz, 87) < 0.6 ? Blocks.f_50138_ : Blocks.f_271326_)
                .m_49966_().m_61124_(RotatedPillarBlock.f_55923_,
                    ost ? Direction.Axis.X : Direction.Axis.Z);
            for (int s = 0; s < len; s++) {
                int px = ost ? x + s : x;
                int pz = ost ? z : z + s;
                // Each log block sits one above the ground of its own column, so the log follows
                // slopes.
                int py = hoehe(px, pz) + 1;
                put(level, chunk, at, px, py, pz, log);
                // About 35 percent of log blocks carry a block on top.
                if (hash2(px, pz, 88) < 0.35) {
                    put(level, chunk, at, px, py + 1, pz, Blocks.f_152543_.m_49966_());
                }
            }
        } else if (art < 0.75) {
            // a boulder of mixed stone
            double r = 1.6 + hash2(cx, cz, 89) * 1.8;
            int ir = (int) r + 1;
            for (int dx = -ir; dx <= ir; dx++) for (int dy = -1; dy <= ir; dy++)
                for (int dz = -ir; dz <= ir; dz++) {
                    // Ellipsoid flattened vertically (dy counts 1.6 times) that starts one layer
                    // below the surface, bedding the boulder in.
                    if (dx * dx + dy * dy * 1.6 + dz * dz > r * r) continue;
                    // The 50/30/20 block mix passes the y coordinate as the hash seed, so it
                    // varies block by block.
                    double k = hash2(x + dx, y0 + dy, z + dz);
                    put(level, chunk, at, x + dx, y0 + dy, z + dz,
                        (k < 0.5 ? Blocks.f_152496_ : k < 0.8 ? Blocks.f_152497_ : Blocks.f_50122_)
                            .m_49966_());
                }
        } else {
            // a small leaf bush
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                for (int dy = 1; dy <= 2; dy++) {
                    // Skips the corners on the upper layer, so the bush is a full 3×3 on layer 1
                    // and a plus of five on layer 2.
                    if (dy != 1 && dx != 0 && dz != 0) continue;
                    // Each bush column stands on its own ground height; laub gets dy rather than
                    // an absolute y, which only feeds its hash.
                    put(level, chunk, at, x + dx, hoehe(x + dx, z + dz) + dy, z + dz,
                        laub(hash2(cx, cz, 90), x + dx, dy, z + dz));
                }
            }
        }
    }

    /** A rock needle for one cell, or null: x, z, height, radius*100, lean x*1000, lean z*1000. */
    static int[] nadel(int cx, int cz) {
        // Only 40 percent of needle cells are candidates; the rest return null before any other
        // test.
        if (hash2(cx, cz, 100) > 0.40) return null;
        int x = cx * NADEL + (int) (hash2(cx, cz, 101) * (NADEL - 20)) + 10;
        int z = cz * NADEL + (int) (hash2(cx, cz, 102) * (NADEL - 20)) + 10;
        // Needles keep well clear of the rim (160), the lake, paths, the giant tree, the cliff and
        // the sites.
        if (Math.max(Math.abs(x), Math.abs(z)) > HALB - 160 || seeE(x, z) < 1.30
            || wegabstand(x, z) < 14 || Math.hypot(x, z) < FUSS_R + 70 || klippeH(x, z) > 0
            || imGarten(x, z, 40) || imOrt(x, z, 40)) return null;
        // Height 25..60 and base radius 4..7.
        int ho = 25 + (int) (hash2(cx, cz, 103) * 36);
        double r = 4 + hash2(cx, cz, 104) * 3;
        // the needle leans by a random amount in a random direction
        double lean = hash2(cx, cz, 105) * 0.45;
        double ang = hash2(cx, cz, 106) * Math.PI * 2;
        // Lean per block of height, stored in thousandths; at most 0.45, so the top of a 60-high
        // needle drifts up to 27 blocks.
        return new int[]{x, z, ho, (int) (r * 100), (int) (Math.cos(ang) * lean * 1000),
            (int) (Math.sin(ang) * lean * 1000)};
    }

    /**
     * Four blocks that nadelSetzen and the lake rock in orte cycle through in bands.
     */
    private static final BlockState[] NADEL_BAND = {
        Blocks.f_50287_.m_49966_(), Blocks.f_50297_.m_49966_(),
        Blocks.f_50295_.m_49966_(), Blocks.f_50293_.m_49966_()};

    /**
     * Builds a needle clipped to the chunk layer by layer from 3 below the surface: the radius
     * tapers linearly from 1.15 r0 to 0.6 r0 and the centre moves by the lean each layer.
     */
    private void nadelSetzen(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at, int[] n) {
        int x0 = n[0];
        int z0 = n[1];
        int ho = n[2];
        double r0 = n[3] / 100.0;
        double lx = n[4] / 1000.0;
        double lz = n[5] / 1000.0;
        int y0 = hoehe(x0, z0) - 3;
        int bandVersatz = (int) (hash2(x0, z0, 107) * 4);
        for (int y = 0; y <= ho; y++) {
            double t = (double) y / ho;
            // The lowest four layers get +2.5, +1.9, +1.3 and +0.7 for a flared base.
            double r = r0 * (1.15 - 0.55 * t) + (y < 4 ? 2.5 - y * 0.6 : 0);
            double cx = x0 + lx * y;
            double cz = z0 + lz * y;
            int ir = (int) r + 1;
            for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
                // Up to 0.6 of noise on the distance roughens the outline; its second input is y +
                // dz, so it also changes with height.
                double d = Math.hypot(dx, dz) + 0.6 * glatt(x0 + dx, y + dz, 3, 108);
                if (d > r) continue;
                // Bands three layers thick cycle through the four blocks; dx / 2 tilts them across
                // the needle and bandVersatz shifts each needle's start.
                int band = Math.floorMod(Math.floorDiv(y + dx / 2 + bandVersatz, 3), NADEL_BAND.length);
                put(level, chunk, at, (int) Math.rint(cx) + dx, y0 + y, (int) Math.rint(cz) + dz, NADEL_BAND[band]);
            }
        }
    }

    // === the garden ===

    static final int GX = 0;
    /**
     * Garden layout in offsets from (GX, GZ): FRAME_X and FRAME_Z bound the framed plaza, BEET_X
     * the hedge beds on both sides and ZYPRESSE_Z the cypress row.
     */
    static final int GZ = -775;
    static final int FRAME_X = 44;
    static final int FRAME_Z = 28;
    static final int BEET_X = 64;
    static final int ZYPRESSE_Z = -34;
    /**
     * Garden floor level, equal to OBEN + 3, the height hoehe gives garden columns.
     */
    static final int GARTEN_H = 115;
    /**
     * Entry hall floor level, radius and height in the interior, centred on the origin inside the
     * giant tree.
     */
    static final int HALL_Y = 113;
    static final int HALL_R = 14;
    static final int HALL_H = 13;
    /**
     * Upper hall floor, radius and height; its ceiling is at OASE_Y + OASE_H = 174.
     */
    static final int OASE_Y = 150;
    static final int OASE_R = 19;
    static final int OASE_H = 24;
    /**
     * Radius of the upper hall pool around BECKEN.
     */
    static final int BECKEN_R = 15;
    static final int BECKEN_TIEF = 1;

    /**
     * Whether (x, z) lies in the garden rectangle widened by rand on each side: x within BEET_X +
     * 4 of GX, z from ZYPRESSE_Z − 6 to FRAME_Z + 6 around GZ; with rand = 0 this is exactly the
     * area gartenSpalte builds.
     */
    static boolean imGarten(int x, int z, int rand) {
        int gx = x - GX;
        int gz = z - GZ;
        return Math.abs(gx) <= BEET_X + 4 + rand && gz >= ZYPRESSE_Z - 6 - rand && gz <= FRAME_Z + 6 + rand;
    }

    /** How strongly this column follows the flat garden level (0..1). */
    static double gartenEbene(int x, int z) {
        int gx = x - GX;
        int gz = z - GZ;
        // Per-axis distance outside the same rectangle imGarten uses with rand 0, combined by
        // hypot, so columns inside get d = 0 and full weight.
        double ax = Math.max(0, Math.abs(gx) - (BEET_X + 4));
        double az = Math.max(0, Math.max(ZYPRESSE_Z - 6 - gz, gz - (FRAME_Z + 6)));
        double d = Math.hypot(ax, az);
        // fade out over 16 blocks
        if (d >= 16) return 0;
        double t = 1 - d / 16;
        // Smoothstep; d = 8 gives t = 0.5 and a weight of 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Builds one garden column: a framed plaza with four pools around a central
     *  cross, a path leading in from north and south, and hedge mazes on both
     *  sides. Returns false outside the garden. */
    private static boolean gartenSpalte(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int z) {
        // Columns outside the rectangle keep the normal surface; on true the caller skips its own
        // surface block.
        if (!imGarten(x, z, 0)) return false;
        int gx = x - GX;
        int gz = z - GZ;
        int ax = Math.abs(gx);
        int y = GARTEN_H;
        BlockState pink = Blocks.f_50293_.m_49966_();
        BlockState hell = Blocks.f_50287_.m_49966_();
        BlockState rand = Blocks.f_50377_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        BlockState hecke = Blocks.f_50692_.m_49966_(); // hedge walls
        double platz = Math.hypot(gx, gz);
        // rahmen is the framed plaza, kreuz the cross of two paths through its middle (9 wide in
        // x, 7 in z), becken the four pool quarters kept off the cross, the frame and a 12-block
        // circle round the centre, and beckenRand a one-block rim around them.
        boolean rahmen = ax <= FRAME_X && Math.abs(gz) <= FRAME_Z;
        boolean kreuz = ax <= 4 || Math.abs(gz) <= 3;
        boolean becken = rahmen && !kreuz && platz > 12 && ax >= 7 && ax <= FRAME_X - 5
            && Math.abs(gz) >= 5 && Math.abs(gz) <= FRAME_Z - 4;
        boolean beckenRand = rahmen && !kreuz && platz > 11 && ax >= 6 && ax <= FRAME_X - 4
            && Math.abs(gz) >= 4 && Math.abs(gz) <= FRAME_Z - 3 && !becken;
        // Paths leading out of the frame to both z ends of the garden.
        boolean weg = !rahmen && ax <= 4 && (gz < -FRAME_Z || gz > FRAME_Z);
        if (becken) {
            // A pool is three water layers over a floor block at y − 3.
            level.m_7731_(at.m_122178_(x, y - 3, z), Blocks.f_49992_.m_49966_(), 2);
            for (int k = y - 2; k <= y; k++) {
                level.m_7731_(at.m_122178_(x, k, z), water, 2);
            }
            // About 12 percent of pool cells get a block on the surface.
            if (hash2(x, z, 120) < 0.12) {
                level.m_7731_(at.m_122178_(x, y + 1, z), Blocks.f_50196_.m_49966_(), 2);
            }
            return true;
        }
        if (beckenRand) {
            level.m_7731_(at.m_122178_(x, y, z), rand, 2);
            return true;
        }
        if (rahmen || weg) {
            // A thin ring 10.8 < r ≤ 12 around the garden centre gets the lighter block.
            boolean ring = platz <= 12 && platz > 10.8;
            level.m_7731_(at.m_122178_(x, y, z), ring ? hell : pink, 2);
            return true;
        }
        // All remaining columns get the default surface block, which the hedge mazes stand on.
        level.m_7731_(at.m_122178_(x, y, z), Blocks.f_50440_.m_49966_(), 2);
        // Maze in the beds between the frame and BEET_X: lx runs 1..17 outward and lz 0..56 along
        // z. Walls stand every 6 in lx, every 9 in lz and along the outer edge lx = 17; gaps open
        // at lz ≡ 4 (mod 9) and where lx ≡ 3 meets a z wall, and wall crossings get a second
        // block.
        if (ax > FRAME_X + 3 && ax <= BEET_X && Math.abs(gz) <= FRAME_Z) {
            int lx = ax - FRAME_X - 3;
            int lz = gz + FRAME_Z;
            boolean linie = lx % 6 == 0 || lz % 9 == 0 || lx == BEET_X - GX - FRAME_X - 3;
            boolean luecke = lz % 9 == 4 || lx % 6 == 3 && lz % 9 == 0;
            if (linie && !luecke) {
                level.m_7731_(at.m_122178_(x, y + 1, z), hecke, 2);
                if (lx % 6 == 0 && lz % 9 == 0) {
                    level.m_7731_(at.m_122178_(x, y + 2, z), hecke, 2);
                }
            }
        }
        return true;
    }

    /** A row of cypresses along the garden's north edge, with a gap for the path. */
    private static void zypressen(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at) {
        // Ten cypresses 12 apart from x = −60 to 60 on the line z = GZ + ZYPRESSE_Z, skipping the
        // centre. Called for every chunk, with put keeping only blocks inside it. Each is a
        // two-block trunk under a leaf column up to 13, ringed by leaves whose radius steps
        // through 1.6, 1.3 and 0.8.
        BlockState log = Blocks.f_50000_.m_49966_();
        BlockState leaves = Blocks.f_50051_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        for (int i = -5; i <= 5; i++) {
            int x0 = GX + i * 12;
            int z0 = GZ + ZYPRESSE_Z;
            if (i == 0) continue; // the path between
            for (int y = 1; y <= 13; y++) {
                put(level, chunk, at, x0, GARTEN_H + y, z0, y <= 2 ? log : leaves);
                // a narrow crown that tapers toward the top
                double r = y <= 2 ? 0 : y < 6 ? 1.6 : y < 10 ? 1.3 : y < 12 ? 0.8 : 0;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    // The centre column is already set; r = 1.6 covers all eight neighbours (√2 ≈
                    // 1.41), r = 1.3 only the four side neighbours and r = 0.8 none.
                    if ((dx != 0 || dz != 0) && dx * dx + dz * dz <= r * r) {
                        put(level, chunk, at, x0 + dx, GARTEN_H + y, z0 + dz, leaves);
                    }
                }
            }
        }
    }

    // === the interior ===

    /** Centre of the pool in the upper hall. */
    static final double[] BECKEN = {8, 0};
    /** The water source that feeds the fall into the pool. */
    static final int FALL_X = 8;
    /**
     * Waterfall source position; raeume schedules a fluid tick there so it starts flowing.
     */
    static final int FALL_Z = -18;
    static final int FALL_Y = 157;
    /** The spiral stair down from the entry hall to the corridor. */
    static final int[] WENDEL_AB = {9, 0};
    /** The spiral stair up from the entry hall to the upper hall. */
    static final int[] WENDEL_AUF = {-14, 0};
    /**
     * Floor heights of the main corridor at GANG_A and GANG_B; it descends 14 blocks.
     */
    static final int GANG_Y0 = 99;
    static final int GANG_Y1 = 85;
    /** The corridor from the foot of the stair to the dining hall. */
    static final double[] GANG_A = {9, 0};
    static final double[] GANG_B = {104, -98};
    /**
     * Dining hall box, floor and height; AQ_X1 is the far x of the aquarium beyond the dividing
     * wall at SAAL_X1 + 1.
     */
    static final int SAAL_X0 = 104;
    static final int SAAL_X1 = 136;
    static final int SAAL_Z0 = -114;
    static final int SAAL_Z1 = -82;
    static final int SAAL_Y = 85;
    static final int SAAL_H = 12;
    static final int AQ_X1 = 166;
    /** Centre of the sleeping chamber. */
    static final double[] SCHLAF = {40, -80};
    /**
     * Sleeping chamber floor level and horizontal radius.
     */
    static final int SCHLAF_Y = 86;
    static final int SCHLAF_R = 24;
    /** Fraction along the corridor where the spur to the sleeping chamber branches off. */
    static final double ABZWEIG = 0.35;
    /** x of the dining table. */
    static final int TISCH_X = 124;
    /**
     * State used for carved open space throughout the interior.
     */
    private static final BlockState LUFT = Blocks.f_50627_.m_49966_();

    /**
     * Nearest point on segment A–B to (x, z): returns the clamped parameter t in [0, 1] and the
     * horizontal distance to that point; callers turn t into a floor height and use the distance
     * as the cross-section coordinate.
     */
    private static double[] gangNah(double ax, double az, double bx, double bz,
                                    int x, int z) {
        double dx = bx - ax;
        double dz = bz - az;
        double t = Math.max(0, Math.min(1,
            ((x - ax) * dx + (z - az) * dz) / (dx * dx + dz * dz)));
        return new double[]{t, Math.hypot(x - (ax + t * dx), z - (az + t * dz))};
    }

    /** The block for a point of the carved interior, or null to leave the
     *  terrain as it is: spiral stairs, entry hall and its passage, upper hall,
     *  main corridor and spur, sleeping chamber, dining hall and aquarium. */
    static BlockState raum(int x, int y, int z) {
        // The order of checks settles overlaps: stairs, entry hall and passage, upper hall, open
        // space of both corridors, corridor walls, sleeping chamber, then dining hall and
        // aquarium. The first non-null answer wins, so where the two corridors meet, open space of
        // either beats the walls of the other.
        BlockState w = wendel(x, y, z, WENDEL_AB, GANG_Y0, HALL_Y);
        if (w != null) return w;
        w = wendel(x, y, z, WENDEL_AUF, HALL_Y, OASE_Y);
        if (w != null) return w;
        // entry hall
        double dh = Math.hypot(x, z);
        // Entry hall: a cylinder of radius HALL_R + 1.5 from HALL_Y − 1 to the ceiling at HALL_Y +
        // HALL_H, whose outer 1.5 is wall.
        if (dh <= HALL_R + 1.5 && y >= HALL_Y - 1 && y <= HALL_Y + HALL_H) {
            // south doorway stays open
            if (dh > HALL_R && Math.abs(x) <= 4 && z > 0) {
                // The doorway is arched: open while y − HALL_Y < 9 − x²/3, so 9 high at the middle
                // and about 3.7 at |x| = 4; above that null leaves the trunk.
                return y == HALL_Y - 1 ? Blocks.f_152555_.m_49966_()
                    : y - HALL_Y < 9 - (double) x * x / 3 ? LUFT : null;
            }
            if (dh > HALL_R) {
                // round wall with a band of arches
                double a = Math.toDegrees(Math.atan2(z, x));
                // Arches fill 19 of every 30 whole degrees of the lower wall; the other 11 and the
                // upper wall use the plain block.
                boolean bogen = Math.floorMod((int) a, 30) > 5
                    && Math.floorMod((int) a, 30) < 25 && y - HALL_Y < 9;
                return bogen ? Blocks.f_50298_.m_49966_()
                    : Blocks.f_50492_.m_49966_();
            }
            if (y == HALL_Y - 1) {
                // Floor in patches keyed by x / 2 and z / 2, mixed 80/20 between two blocks.
                return (hash2(x / 2, z / 2, 130) < 0.8 ? Blocks.f_50291_
                    : Blocks.f_50471_).m_49966_();
            }
            if (y == HALL_Y + HALL_H) {
                return Blocks.f_50297_.m_49966_();
            }
            // four pillars
            for (int[] p : new int[][]{{-7, -7}, {7, 7}, {-7, 7}, {7, -7}}) {
                // Four 3×3 pillars at (±7, ±7), striped diagonally by (y + x + z) mod 4.
                if (Math.abs(x - p[0]) <= 1 && Math.abs(z - p[1]) <= 1) {
                    return (Math.floorMod(y + x + z, 4) < 2 ? Blocks.f_50441_
                        : Blocks.f_50289_).m_49966_();
                }
            }
            // Four blocks 9 from the centre on the axes, 6 above the floor.
            if (y == HALL_Y + 6 && (Math.abs(x) == 9 && z == 0 || Math.abs(z) == 9 && x == 0)) {
                return Blocks.f_50701_.m_49966_();
            }
            return LUFT;
        }
        // passage leading south from the doorway
        if (Math.abs(x) <= 4 && z > HALL_R && z <= HALL_R + 38
            && y >= HALL_Y - 1 && y <= HALL_Y + 9) {
            // The passage runs 38 blocks toward +z from the doorway with the same arched profile,
            // and pillar blocks stand every 6 along its sides.
            if (y == HALL_Y - 1) return Blocks.f_152555_.m_49966_();
            if (Math.abs(x) == 4 && y - HALL_Y < 6 && Math.floorMod(z, 6) == 0) {
                return Blocks.f_50441_.m_49966_();
            }
            return y - HALL_Y < 9 - (double) x * x / 3 ? LUFT : null;
        }
        // the upper hall with its pool
        BlockState oase = oase(x, y, z);
        if (oase != null) return oase;
        // the main corridor, sloping down to the dining hall and widening at its end
        double[] g = gangNah(GANG_A[0], GANG_A[1], GANG_B[0], GANG_B[1], x, z);
        // Floor height interpolated by t: 99 at the stair, 85 at the hall, and t = 0.5 gives 92.
        int gy = (int) Math.rint(GANG_Y0 + (GANG_Y1 - GANG_Y0) * g[0]);
        // Over the last 8 percent the corridor widens from half-width 3 to 4 and from height 6 to
        // 8, meeting the hall.
        double weit = Math.max(0, (g[0] - 0.92) / 0.08);
        // At SAAL_X0 and beyond the dining hall takes over.
        BlockState gang = x < SAAL_X0 ? gang(x, y, z, g[1], gy,
            3 + weit, 6 + (int) Math.rint(2 * weit)) : null;
        // Open space of the main corridor returns at once; its walls wait in hauptgang until the
        // spur's open space has had its turn, so the junction stays open.
        if (gang != null && gang.m_60795_()) return gang;
        BlockState hauptgang = gang;
        // the spur to the sleeping chamber
        double sx = x - SCHLAF[0];
        double sz = z - SCHLAF[1];
        // Distance in the flattened dome: vertical offsets from SCHLAF_Y + 6 count 2.2 times, so
        // the dome reaches about 24 / 2.2 ≈ 11 above and below y = 92.
        double ds = Math.sqrt(sx * sx + sz * sz
            + Math.pow((y - SCHLAF_Y - 6) * 2.2, 2));
        // the spur runs from its junction on the main corridor to the chamber wall
        double jx = GANG_A[0] + (GANG_B[0] - GANG_A[0]) * ABZWEIG;
        // Junction about (42.25, −34.3) at height rint(94.1) = 94; the end lies 20 short of the
        // chamber centre on the same line, near (41.0, −60.0), so the spur's mouth is inside the
        // dome.
        double jz = GANG_A[1] + (GANG_B[1] - GANG_A[1]) * ABZWEIG;
        int jy = (int) Math.rint(GANG_Y0 + (GANG_Y1 - GANG_Y0) * ABZWEIG);
        double rx = SCHLAF[0] - jx;
        double rz = SCHLAF[1] - jz;
        double rl = Math.hypot(rx, rz);
        double ex = SCHLAF[0] - rx / rl * 20;
        double ez = SCHLAF[1] - rz / rl * 20;
        double[] gs = gangNah(jx, jz, ex, ez, x, z);
        // The spur floor descends from 94 to SCHLAF_Y, with half-width 2.5 and height 5.
        gang = gang(x, y, z, gs[1], (int) Math.rint(jy + (SCHLAF_Y - jy) * gs[0]), 2.5, 5);
        if (gang != null && gang.m_60795_()) return gang;
        if (hauptgang != null) return hauptgang;
        // Spur walls are kept only outside the dome or below its floor, so they do not cut across
        // the chamber.
        if (gang != null && (ds > SCHLAF_R || y < SCHLAF_Y - 1)) return gang;
        // the sleeping chamber: a flattened dome
        if (ds <= SCHLAF_R + 2 && y >= SCHLAF_Y - 1) {
            // Floor one below SCHLAF_Y within radius 24, with lines every 8 blocks.
            if (y == SCHLAF_Y - 1 && Math.hypot(sx, sz) <= SCHLAF_R) {
                // floor with a grid of lines
                boolean linie = Math.floorMod((int) sx, 8) == 0 || Math.floorMod((int) sz, 8) == 0;
                return (linie ? Blocks.f_50287_ : Blocks.f_50299_).m_49966_();
            }
            // The shell is the layer between ds 24 and 26, mixed 60/40.
            if (ds > SCHLAF_R) {
                // dome shell
                return (hash2(x, y, z) < 0.6 ? Blocks.f_220843_ : Blocks.f_220844_).m_49966_();
            }
            // a round basin with a raised rim
            double kx = sx + 9;
            // Basin centred 9 toward −x and 7 toward −z of the chamber centre: a rim ring from 3.4
            // to 5 up to SCHLAF_Y + 10, widening to 5..6.6 from +11 to +14, with a different block
            // above +11.
            double kz = sz + 7;
            double kd = Math.hypot(kx, kz);
            if (y < SCHLAF_Y + 15 && kd <= (y < SCHLAF_Y + 11 ? 5 : 6.6)
                && kd > (y < SCHLAF_Y + 11 ? 3.4 : 5)) {
                return (y > SCHLAF_Y + 11 ? Blocks.f_50074_ : Blocks.f_50299_).m_49966_();
            }
            // Basin fill of radius 3 at SCHLAF_Y and SCHLAF_Y + 10, narrowing by 0.35 per block
            // toward the middle (1.25 at +5); the lower four layers use one block, the rest
            // another.
            if (y < SCHLAF_Y + 11 && kd <= 3 - Math.min(y - SCHLAF_Y, SCHLAF_Y + 10 - y) * 0.35) {
                return (y < SCHLAF_Y + 4 ? Blocks.f_49992_ : Blocks.f_50058_).m_49966_();
            }
            // a round platform on a pedestal
            double bx2 = sx - 9;
            // Platform centred 9 toward +x and 4 toward −z: a pedestal of radius 1.5 up to
            // SCHLAF_Y + 1, a disc of radius 5 at +2, and at +3 a rim ring 3.6..5 around an inner
            // surface of a different block.
            double bz2 = sz + 4;
            double db = Math.hypot(bx2, bz2);
            if (db <= 1.5 && y <= SCHLAF_Y + 1
                || db <= 5 && y == SCHLAF_Y + 2
                || db > 3.6 && db <= 5 && y == SCHLAF_Y + 3) {
                return Blocks.f_50074_.m_49966_();
            }
            if (db <= 3.6 && y == SCHLAF_Y + 3) {
                return Blocks.f_50041_.m_49966_();
            }
            // clusters on the walls
            for (double[] gb : new double[][]{{-6, 10, 12}, {4, 11, -13},
                {15, 9, 4}, {-16, 8, 9}, {0, 12, 2}}) {
                // Five spheres of radius 1.8, each given as (sx offset, height above SCHLAF_Y, sz
                // offset).
                if (Math.sqrt(Math.pow(sx - gb[0], 2) + Math.pow(y - SCHLAF_Y - gb[1], 2)
                    + Math.pow(sz - gb[2], 2)) <= 1.8) {
                    return Blocks.f_152600_.m_49966_();
                }
            }
            // eight blocks set in a ring high in the dome
            if (y == SCHLAF_Y + 8 && (Math.abs(sx) == 16 && sz == 0 || Math.abs(sz) == 16 && sx == 0
                || Math.abs(sx) == 11 && Math.abs(sz) == 11)) {
                // Points 16 out on the axes and at (±11, ±11), about 15.6 out, 8 above the floor.
                return Blocks.f_50141_.m_49966_();
            }
            return LUFT;
        }
        // the dining hall and the aquarium behind it
        if (x >= AQ_X1 - 64 && x <= AQ_X1 + 2 && z >= SAAL_Z0 - 2 && z <= SAAL_Z1 + 2
            && y >= SAAL_Y - 4 && y <= WASSER) {
            // The box spans x 102..168, z −116..−80 and y 81..WASSER; up to SAAL_X1 it is the
            // hall, and above SAAL_Y + 14 the terrain stays.
            if (x <= SAAL_X1) {
                // the dining hall itself
                return y > SAAL_Y + 14 ? null : saal(x, y, z);
            }
            if (x == SAAL_X1 + 1 && z >= SAAL_Z0 && z <= SAAL_Z1
                && y >= SAAL_Y && y < SAAL_Y + 12) {
                // the wall between the hall and the aquarium
                return Blocks.f_50058_.m_49966_();
            }
            // innen is the tank volume x 138..166 behind the wall; aquarium() reports the same
            // range.
            boolean innen = x >= SAAL_X1 + 2 && x <= AQ_X1 && z >= SAAL_Z0 && z <= SAAL_Z1;
            // Three roof layers from SAAL_Y + SAAL_H across the aquarium part; above them the
            // terrain stays.
            if (y >= SAAL_Y + SAAL_H) return y <= SAAL_Y + SAAL_H + 2 ? Blocks.f_152589_.m_49966_() : null;
            // Inside the tank from 83 up: a mixed floor, reef mounds, kelp and water; layers
            // 81..82 and the tank's sides fall through to the shell block.
            if (innen && y > 82) {
                if (y == 83) {
                    double r = hash2(x, z, 132);
                    // Floor mix of 5, 7, 6 and 4 percent of four blocks, the remaining 78 percent
                    // a fifth.
                    return (r < 0.05 ? Blocks.f_50386_
                        : r < 0.12 ? Blocks.f_50584_
                        : r < 0.18 ? Blocks.f_50585_
                        : r < 0.22 ? Blocks.f_50586_
                        : Blocks.f_49992_).m_49966_();
                }
                // reef mounds on the floor
                for (int[] riff : new int[][]{{144, -108, 4},
                    {156, -89, 5}, {150, -98, 3}}) {
                    // Reef mounds are spheres flattened vertically (height counts 1.4 times),
                    // centred two below SAAL_Y at (144, −108), (156, −89) and (150, −98).
                    double d = Math.sqrt(Math.pow(x - riff[0], 2) + Math.pow(z - riff[1], 2)
                        + Math.pow((y - SAAL_Y + 2) * 1.4, 2));
                    if (d <= riff[2]) {
                        return (hash2(x, y, z) < 0.3 ? Blocks.f_50588_
                            : Blocks.f_152496_).m_49966_();
                    }
                }
                // kelp
                int kelp = 89 + (int) (hash2(z, x, 134) * 7);
                // About 8 percent of columns grow kelp up to a top block at kelp − 1, between 88
                // and 94.
                if (hash2(x, z, 133) < 0.08 && y < kelp) {
                    return (y == kelp - 1 ? Blocks.f_50575_ : Blocks.f_50576_).m_49966_();
                }
                if (y == 84 && hash2(x, z, 142) < 0.15) {
                    return Blocks.f_50037_.m_49966_();
                }
                return Blocks.f_49990_.m_49966_();
            }
            // Everything else in the box, the tank's shell, is one solid block.
            return Blocks.f_152589_.m_49966_();
        }
        return null;
    }

    /** The upper hall inside the giant tree: a pool fed by a waterfall, an
     *  opening to the east, windows on the west side, small trees, hangings
     *  from the ceiling and flowers on the moss. */
    private static BlockState oase(int x, int y, int z) {
        // Only heights 147..175 belong to the upper hall; d is the distance from the trunk axis,
        // db from the pool centre.
        if (y < 147 || y > 175) return null;
        double d = Math.hypot(x, z);
        double bx = x - BECKEN[0];
        double bz = z - BECKEN[1];
        double db = Math.hypot(bx, bz);
        // the source of the waterfall
        if (x == FALL_X && z == FALL_Z && y == FALL_Y) {
            return Blocks.f_49990_.m_49966_();
        }
        // the channel from the fall to the pool
        if (x == FALL_X && z > FALL_Z && z < BECKEN[1] - BECKEN_R && (y == 149 || y == 148)) {
            // A one-wide channel at x = FALL_X from the fall to the pool edge: water at 149 over a
            // floor block at 148.
            return (y == 149 ? Blocks.f_49990_ : Blocks.f_50378_).m_49966_();
        }
        // the pool
        if (db <= BECKEN_R + 1 && y < OASE_Y && d <= stammR(y) - 1.5) {
            // The pool fills 148..OASE_Y − 1 within 1.5 inside the trunk radius, leaving lower
            // layers to the trunk; its outer ring is a rim block and its bottom mostly a floor
            // block with 6 percent of another.
            if (y < 148) return null;
            if (db > BECKEN_R) return Blocks.f_50378_.m_49966_();
            if (y == 148) {
                return (hash2(x, z, 144) < 0.06 ? Blocks.f_50386_ : Blocks.f_49992_).m_49966_();
            }
            return Blocks.f_49990_.m_49966_();
        }
        // About 7 percent of the pool surface at OASE_Y gets a block.
        if (db <= BECKEN_R && y == OASE_Y && hash2(x, z, 143) < 0.07 && d <= stammR(y) - 1.5) {
            return Blocks.f_50196_.m_49966_();
        }
        // the opening to the east
        double oben = 22.0 - Math.pow(Math.abs(z) / 12.0, 2) * 20.0;
        // The opening toward +x is a gap with a parabolic top, 22 high at z = 0 and 2 high at |z|
        // = 12, running out to x = 41 beyond radius 18.
        boolean offen = x > 0 && Math.abs(z) <= 12 && y >= OASE_Y && y - OASE_Y <= oben;
        if (offen && x <= 41 && d > 18) return LUFT;
        // Outside the hall radius only the opening's floor strip (up to 1 inside the trunk
        // surface) and the windows change anything; null leaves the trunk as built.
        if (d > OASE_R) {
            if (x > 0 && Math.abs(z) <= 12 && y == 149 && d <= stammR(y) - 1.0) {
                return Blocks.f_50290_.m_49966_();
            }
            // windows on the west side
            boolean fenster = x < 0 && y >= 156 && y <= 164
                && Math.floorMod((int) Math.toDegrees(Math.atan2(z, x)), 36) < 7;
            // Windows take 7 of every 36 degrees on the −x side between 156 and 164, cut through
            // up to 1 beyond the trunk radius.
            return fenster && d <= stammR(y) + 1.0 ? Blocks.f_50206_.m_49966_() : null;
        }
        if (y == OASE_Y + OASE_H) return Blocks.f_50492_.m_49966_();
        if (y < 149) return null;
        // Moss patches from noise, only beyond 12 from the axis.
        boolean moos = d > 12 && glatt(x, z, 5, 150) > 0.45;
        if (y == 149) {
            return (moos ? Blocks.f_152544_ : Blocks.f_50290_).m_49966_();
        }
        // small trees
        for (int[] b : new int[][]{{-8, 14}, {-9, -12}, {4, 16}, {-3, -16}, {-16, 8}, {-16, -8}}) {
            // Six small trees: a trunk up to 152 and a leaf ball of radius 2.2 centred 4 above
            // OASE_Y.
            if (x == b[0] && z == b[1] && y < 153) {
                return Blocks.f_271326_.m_49966_();
            }
            if (Math.sqrt(Math.pow(x - b[0], 2) + Math.pow(z - b[1], 2) + Math.pow(y - OASE_Y - 4, 2)) <= 2.2) {
                return Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            }
        }
        // eight hangings in a ring under the ceiling
        for (int i = 0; i < 8; i++) {
            // Eight points 12 from the axis, 45 degrees apart with a 0.3 rad offset; each hangs as
            // a column from 168 upward with a different block at 168.
            int lx = (int) Math.rint(Math.cos(i * Math.PI / 4 + 0.3) * 12);
            int lz = (int) Math.rint(Math.sin(i * Math.PI / 4 + 0.3) * 12);
            if (x == lx && z == lz && y >= 168) {
                return y == 168 ? Blocks.f_220861_.m_49966_() : Blocks.f_50184_.m_49966_();
            }
        }
        // plants on the moss outside the pool
        if (y == OASE_Y && moos && db > BECKEN_R + 1) {
            // On moss outside the pool rim: 35 percent a PinkPetalsBlock with its count property
            // 1..4 taken from r, 15 percent a flower from BLUMEN, 6 percent another plant.
            double r = hash2(x, z, 151);
            if (r < 0.35) {
                return Blocks.f_271445_.m_49966_()
                    .m_61124_(PinkPetalsBlock.f_271373_, 1 + (int) (r * 10) % 4);
            }
            if (r < 0.5) {
                return BLUMEN[(int) (hash2(z, x, 152) * BLUMEN.length)].m_49966_();
            }
            if (r < 0.56) {
                return Blocks.f_152542_.m_49966_();
            }
        }
        // About 2 percent of cells at 172 get a block under the ceiling.
        if (y == 172 && hash2(x, z, 145) < 0.02) {
            return Blocks.f_220861_.m_49966_();
        }
        return LUFT;
    }

    /** The dining hall: a room with a patterned ceiling, four pillars, a long
     *  table with a seat at its head and a row of blocks along one side. */
    private static BlockState saal(int x, int y, int z) {
        // wand is the two-block shell just outside SAAL_X0, SAAL_Z0 and SAAL_Z1, which raum's box
        // extends past the hall.
        boolean wand = x <= SAAL_X0 - 1 || z <= SAAL_Z0 - 1 || z >= SAAL_Z1 + 1;
        // z of the table's centre line
        int mz = -98;
        // The ceiling takes the layers from SAAL_Y + SAAL_H, with grid lines every 6 blocks.
        if (y < SAAL_Y - 1 || y > SAAL_Y + SAAL_H + 2) return null;
        if (y >= SAAL_Y + SAAL_H) {
            return (Math.floorMod(x, 6) == 0 || Math.floorMod(z, 6) == 0
                ? Blocks.f_152555_ : Blocks.f_152559_).m_49966_();
        }
        if (wand) return Blocks.f_152559_.m_49966_();
        if (y == SAAL_Y - 1) {
            // Floor noise sampled at x·3 stretches its patches along z; values above 0.78 get the
            // second block.
            return (glatt(x * 3, z, 4, 135) > 0.78 ? Blocks.f_50292_ : Blocks.f_50300_)
                .m_49966_();
        }
        // four pillars, wider at foot and head, each with a light beside it
        for (int[] p : new int[][]{{132, -109}, {132, -87},
            {107, -111}, {107, -85}}) {
            // Pillar radius 2.6 at the floor, narrowing to 1.5 a third of the way up and widening
            // again to about 1.83 at the top layer; every third layer is a band, and other layers
            // mix two blocks 1 to 3.
            double t = (y - SAAL_Y) / 12.0;
            double r = 1.5 + 1.1 * Math.max(0, 1 - t * 3) + 0.5 * Math.max(0, t * 4 - 3);
            double d = Math.hypot(x - p[0], z - p[1]);
            if (d <= r + 0.3) {
                return ((y - SAAL_Y) % 3 == 0 ? Blocks.f_50300_
                    : (x + z + y) % 4 == 0 ? Blocks.f_152496_ : Blocks.f_50223_).m_49966_();
            }
            // The light sits three blocks toward −x of each pillar centre, 5 above the floor.
            if (y == SAAL_Y + 5 && x == p[0] - 3 && z == p[1]) {
                return Blocks.f_220861_.m_49966_();
            }
        }
        // the table: a rounded long slab with a rim
        double tz = Math.max(0, Math.max(mz - 8 - z, z - (mz + 8)));
        // The table is a stadium shape: straight from mz − 8 to mz + 8 with rounded ends and
        // half-width 2.6; cells beyond 1.9 form the rim.
        double tx = Math.abs(x - TISCH_X);
        if (Math.abs(z - mz) <= 10 && Math.hypot(tx, tz) <= 2.6 && y == SAAL_Y) {
            return Math.hypot(tx, tz) > 1.9 ? Blocks.f_50049_.m_49966_()
                : Blocks.f_50047_.m_49966_();
        }
        // Seat at the table's +x end, its stair property facing east.
        if (y == SAAL_Y && x == TISCH_X + 4 && z == mz) {
            return Blocks.f_50284_.m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.EAST);
        }
        // Seven blocks at even z from −104 to −92 along the table's −x side.
        if (y == SAAL_Y && x == TISCH_X - 4 && Math.abs(z - mz) <= 7 && z % 2 == 0) {
            return Blocks.f_50400_.m_49966_();
        }
        // scattered lights below the ceiling
        if (y == SAAL_Y + SAAL_H - 2 && hash2(x, z, 137) < 0.012) {
            // About 1.2 percent of cells two below the ceiling.
            return Blocks.f_220860_.m_49966_();
        }
        return LUFT;
    }

    /** A corridor cross-section at distance quer from its centre line with its
     *  floor at boden: rounded ceiling, a lit centre line in the floor, and
     *  windows up into the lake where it runs below it. */
    private static BlockState gang(int x, int y, int z, double quer, int boden,
                                   double halb, int hoch) {
        // quer is the horizontal distance to the centre line and boden the floor; beyond halb +
        // 1.2 or below the floor layer the terrain is left.
        if (quer > halb + 1.2 || y < boden - 1) return null;
        // The ceiling drops from boden + hoch at the centre by up to 2.5 toward the walls, forming
        // a vault.
        double decke = boden + hoch - Math.pow(quer / (halb + 0.5), 2) * 2.5;
        // Window strips: under the lake, near the centre line, where (x + z) mod 9 < 3, giving
        // diagonal stripes.
        boolean fenster = seeTiefe(x, z) > 0 && Math.floorMod(x + z, 9) < 3 && quer <= 1.5;
        // Above a window the column up to the lake bed is water, joining the lake; elsewhere above
        // the vault the terrain stays.
        if (y > decke + 1.5) return fenster && y <= WASSER - seeTiefe(x, z)
            ? Blocks.f_49990_.m_49966_() : null;
        if (quer <= halb && y >= boden && y <= decke) {
            // scattered blocks along the foot of the walls
            if (y == boden && quer > halb - 1 && hash2(x, z, 139) < 0.35) {
                // About 35 percent of floor-level cells in the outer block get a scattered block,
                // which frei still counts as walkable space.
                return Blocks.f_152492_.m_49966_();
            }
            return LUFT;
        }
        // Floor layer: a centre line under 0.8 and a 65/35 mix elsewhere.
        if (y == boden - 1) {
            return (quer < 0.8 ? Blocks.f_50441_
                : hash2(x, z, 138) < 0.65 ? Blocks.f_152490_ : Blocks.f_50492_)
                .m_49966_();
        }
        if (fenster && y > decke) return Blocks.f_50058_.m_49966_();
        // A block every 7 along x − z, two above the floor in the wall.
        if (y == boden + 2 && quer > halb && Math.floorMod(x - z, 7) == 0) {
            return Blocks.f_50386_.m_49966_();
        }
        return Blocks.f_50492_.m_49966_();
    }

    /** A spiral stair around centre c from y0 to y1: one step every sixteenth of a turn. */
    private static BlockState wendel(int x, int y, int z, int[] c, int y0, int y1) {
        // Shaft of radius 4.6 around c from y0 − 1 to y1 + 1; the wall ring beyond 3.6 is left out
        // where offen.
        double d = Math.hypot(x - c[0], z - c[1]);
        if (d > 4.6 || y < y0 - 1 || y > y1 + 1) return null;
        // no shaft wall inside the entry hall, the upper hall and at the foot
        boolean offen = y >= HALL_Y && y < HALL_Y + HALL_H
            || y >= OASE_Y || y >= y0 && y < y0 + 6;
        if (d > 3.6) return offen ? null : Blocks.f_50492_.m_49966_();
        // Step index 0..15 from the angle: atan2 gives −π..π, so a/2π + 1 lies in 0.5..1.5 and
        // times 16 in 8..24 before floorMod folds it back.
        double a = Math.atan2(z - c[1], x - c[0]);
        double stufe = Math.floorMod((int) Math.floor((a / (Math.PI * 2) + 1) * 16), 16);
        // Each full turn climbs 16 blocks: the step for this angle sits stufe above the start of
        // the current 16-block cycle, so y0 = 99 and stufe 5 give steps at 104, 120 and so on.
        int hoeheHier = y0 + (int) Math.floor((y - y0) / 16.0) * 16 + (int) stufe;
        if (d >= 1.5 && y == hoeheHier && y >= y0 && y <= y1) {
            return Blocks.f_271304_.m_49966_();
        }
        // A central post of radius 1.5 up to y1; the rest inside the wall is open.
        if (d < 1.5) return y <= y1 ? Blocks.f_271326_.m_49966_() : LUFT;
        return offen && y > y1 ? null : LUFT;
    }

    /** Carves the interior into the chunks it touches. */
    private static void raeume(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at) {
        // Rejects chunks that miss the interior box x −40..168, z −116..53; otherwise every column
        // is tested from 81 up to 175.
        if (chunk.m_45608_() < -40 || chunk.m_45604_() > 168
            || chunk.m_45609_() < -116 || chunk.m_45605_() > 53) return;
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++)
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                for (int y = Math.min(SCHLAF_Y, SAAL_Y) - 4; y <= 175; y++) {
                    BlockState s = raum(x, y, z);
                    // Null keeps whatever terrain and features are already there.
                    if (s != null) level.m_7731_(at.m_122178_(x, y, z), s, 2);
                }
            }
        // let the waterfall source start flowing
        if (0 == chunk.f_45578_ && -2 == chunk.f_45579_) {
            // Only the chunk holding (8, −18) schedules the tick, with a delay of 5.
            level.m_186469_(new BlockPos(FALL_X, FALL_Y, FALL_Z), Fluids.f_76193_, 5);
        }
    }

    /** Direction of the training ground's gate from its centre. */
    static final double PLATZ_TOR = Math.atan2(7, FRAME_Z);

    /** How hard a column is pulled onto the training ground level (0..1). */
    static double platzEbene(int x, int z) {
        // Full weight within PLATZ_R + 14 = 40 of the ground's centre, fading by smoothstep over
        // the next 16.
        double d = Math.hypot(x - PLATZ_X, z - PLATZ_Z) - (PLATZ_R + 14);
        if (d >= 16) return 0;
        double t = d <= 0 ? 1 : 1 - d / 16;
        return t * t * (3 - 2 * t);
    }

    /** The fishing spot. */
    static final int ORAKEL_X = 78;
    static final int ORAKEL_Z = -60;
    static final int ORAKEL_R = 7;
    /**
     * Centre of the leaning rock that orte raises from the lake.
     */
    static final int FELS_X = 150;
    static final int FELS_Z = -205;

    /** The training ground. */
    static final int PLATZ_X = -178;
    /**
     * Training ground centre and radius; PLATZ_H is OBEN + 2, the level hoehe gives there and
     * selfTest checks.
     */
    static final int PLATZ_Z = 430;
    static final int PLATZ_R = 26;
    static final int PLATZ_H = 114;

    /**
     * True within the fishing spot, training ground or root grove circles, each widened by rand;
     * baum, detail and nadel use it to keep clear.
     */
    static boolean imOrt(int x, int z, int rand) {
        return Math.hypot(x - ORAKEL_X, z - ORAKEL_Z) <= ORAKEL_R + 3 + rand
            || Math.hypot(x - PLATZ_X, z - PLATZ_Z) <= PLATZ_R + 14 + rand
            || Math.hypot(x - WURZEL_X, z - WURZEL_Z) <= WURZEL_R + rand;
    }

    /** The root grove. */
    static final int WURZEL_X = -330;
    static final int WURZEL_Z = -360;
    /**
     * Radius of the root grove, used both for the keep-clear test and for choosing the chunks that
     * build it.
     */
    static final int WURZEL_R = 130;

    /**
     * Root spheres, built once at class load from WURZEL_X and WURZEL_Z.
     */
    private static final List<double[]> WURZELN = wurzeln();
    static final int WULST_STEIG = 26;
    static final int WULST_DICK = 7;

    /** Arched roots of the root grove as spheres: x, height above ground, z, radius. */
    private static List<double[]> wurzeln() {
        // Each arch is sampled once per block of horizontal length; the centre follows the chord
        // with a sideways wobble of up to 6, its height above ground follows a half sine up to the
        // arch height, and its radius is 7 at the ends, narrowing to about 4 at the top with a
        // ±0.8 ripple.
        List<double[]> out = new ArrayList<>();
        double[][] boegen = { // from, to relative to the grove centre, arch height
            {-110, -40, 60, 30, 34}, {-60, 70, 90, -50, 26},
            {-20, -100, 40, 100, 30}, {70, -70, 120, 60, 20},
        };
        for (double[] b : boegen) {
            double x0 = WURZEL_X + b[0];
            double z0 = WURZEL_Z + b[1];
            double x1 = WURZEL_X + b[2];
            double z1 = WURZEL_Z + b[3];
            double hoch = b[4];
            // The first arch runs from (−110, −40) to (60, 30), about 183.8 long, giving n = 183
            // and 184 spheres.
            int n = (int) Math.hypot(x1 - x0, z1 - z0);
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                double r = 7 - 3 * Math.sin(Math.PI * t) + 0.8 * Math.sin(t * 19);
                out.add(new double[]{
                    x0 + (x1 - x0) * t + 6 * Math.sin(t * 7),
                    hoch * Math.sin(Math.PI * t),
                    z0 + (z1 - z0) * t + 6 * Math.cos(t * 5), r});
            }
        }
        return out;
    }

    /**
     * Builds the named sites within this chunk: each site first tests the chunk against its
     * bounding square, then loops only over the chunk's columns, so its direct writes stay inside;
     * the root spheres go through put.
     */
    private void orte(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at) {
        int x0 = chunk.m_45604_();
        int x1 = chunk.m_45608_();
        int z0 = chunk.m_45605_();
        int z1 = chunk.m_45609_();
        // the fishing spot: a round platform with a cleared space above and a broken rim
        if (x1 >= ORAKEL_X - ORAKEL_R - 2 && x0 <= ORAKEL_X + ORAKEL_R + 2
            && z1 >= ORAKEL_Z - ORAKEL_R - 2 && z0 <= ORAKEL_Z + ORAKEL_R + 2) {
            // The platform is flat at the surface height of its centre.
            int y = hoehe(ORAKEL_X, ORAKEL_Z);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                double d = Math.hypot(x - ORAKEL_X, z - ORAKEL_Z);
                if (d > ORAKEL_R + 1) continue;
                // Three blocks of fill below the platform.
                for (int k = y - 3; k < y; k++) {
                    level.m_7731_(at.m_122178_(x, k, z), Blocks.f_50493_.m_49966_(), 2);
                }
                level.m_7731_(at.m_122178_(x, y, z),
                    (Math.floorMod(x + z / 2 * 2, 4) == 0 ? Blocks.f_50287_ : Blocks.f_50293_)
                        .m_49966_(), 2);
                // Clears four blocks above the platform.
                for (int k = y + 1; k < y + 5; k++) {
                    level.m_7731_(at.m_122178_(x, k, z), Blocks.f_50016_.m_49966_(), 2);
                }
                // On the rim ring two of every three cells get a raised block.
                if (d > ORAKEL_R && Math.floorMod(x + z, 3) != 0) {
                    level.m_7731_(at.m_122178_(x, y + 1, z), Blocks.f_50646_.m_49966_(), 2);
                }
            }
        }
        // a leaning banded rock rising out of the lake
        if (x1 >= FELS_X - 8 && x0 <= FELS_X + 8
            && z1 >= FELS_Z - 8 && z0 <= FELS_Z + 8) {
            // The rock stands on the lake bed at its centre, or one below WASSER if that spot is
            // dry.
            int boden = WASSER - Math.max(1, seeTiefe(FELS_X, FELS_Z));
            for (int y = boden; y <= 120; y++) {
                // Radius 5.5 shrinking 0.12 per block while the centre shifts 0.15 per block
                // toward −x; 40 up the radius is 0.7 and the shift 6.
                double r = 5.5 - (y - boden) * 0.12;
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                    double d = Math.hypot(x - FELS_X + (y - boden) * 0.15, z - FELS_Z)
                        + 0.5 * glatt(x, z + y, 3, 140);
                    if (d > r) continue;
                    level.m_7731_(at.m_122178_(x, y, z),
                        NADEL_BAND[Math.floorMod((y + x / 2) / 2, NADEL_BAND.length)], 2);
                }
            }
        }
        // the training ground
        int pr = PLATZ_R + 13;
        // pr = 39 bounds the whole site: floor to 27.5, flower ring to 34, hedge from 36 to about
        // 39 on the side away from the gate.
        if (x1 >= PLATZ_X - pr && x0 <= PLATZ_X + pr && z1 >= PLATZ_Z - pr && z0 <= PLATZ_Z + pr) {
            BlockState hecke = Blocks.f_152470_.m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true);
            BlockState bluete = Blocks.f_152471_.m_49966_()
                .m_61124_(LeavesBlock.f_54419_, true);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                double d = Math.hypot(x - PLATZ_X, z - PLATZ_Z);
                if (d > pr) continue;
                int y = hoehe(x, z);
                double a = Math.atan2(z - PLATZ_Z, x - PLATZ_X);
                // The wrapped angle to PLATZ_TOR times the distance approximates arc length, so a
                // limit of 3.5 gives a gap about 7 wide at every distance.
                boolean tor = Math.abs(Math.IEEEremainder(a - PLATZ_TOR, Math.PI * 2)) * d < 3.5;
                // Floor out to PLATZ_R + 1.5; in its outer 1.5, except at the gate, the rim block
                // with another block on top; the layers above are cleared.
                if (d <= PLATZ_R + 1.5) {
                    // a low rim with a gap at the gate
                    boolean rand = d > PLATZ_R && !tor;
                    level.m_7731_(at.m_122178_(x, y, z),
                        (rand ? Blocks.f_50470_ : Blocks.f_49992_).m_49966_(), 2);
                    level.m_7731_(at.m_122178_(x, y + 1, z),
                        rand ? Blocks.f_50405_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
                    // clear the space above
                    level.m_7731_(at.m_122178_(x, y + 2, z), Blocks.f_50016_.m_49966_(), 2);
                } else if (d <= PLATZ_R + 8) {
                    // The flower ring plants only on columns whose surface is still the default
                    // block, and never in the gate.
                    if (tor || !level.m_8055_(at.m_122178_(x, y, z)).m_60713_(Blocks.f_50440_)) continue;
                    // 60 percent a flower, else the grass pflanze also uses.
                    BlockState b = hash2(x, z, 146) < 0.6
                        ? BLUMEN[(int) (hash2(z, x, 147) * BLUMEN.length)].m_49966_()
                        : Blocks.f_50034_.m_49966_();
                    level.m_7731_(at.m_122178_(x, y + 1, z), b, 2);
                    level.m_7731_(at.m_122178_(x, y + 2, z), Blocks.f_50016_.m_49966_(), 2);
                } else if (d > PLATZ_R + 10 && Math.cos(a - PLATZ_TOR) < -0.15) {
                    // a hedge on the side away from the gate
                    int hoch = 3 + (int) (glatt(a * 60, 0, 5, 148) * 3);
                    // Hedge only on the far side (cos < −0.15), with a noisy outer edge and a
                    // noisy height of 3..5; about 15 percent of its blocks are bluete.
                    if (d > PLATZ_R + 11.5 + glatt(a * 60, 1, 4, 149) * 1.5) continue;
                    for (int k = y + 1; k <= y + hoch; k++) {
                        level.m_7731_(at.m_122178_(x, k, z),
                            hash2(x, k * 7 + z, 141) < 0.15 ? bluete : hecke, 2);
                    }
                }
            }
        }
        // the root grove: arched roots and a hollow stump with a stair winding round it
        int rr = WURZEL_R;
        // Spheres are culled against the chunk before their loops; each centre sits 3 below the
        // surface at its own position plus its arch height.
        if (x1 >= WURZEL_X - rr && x0 <= WURZEL_X + rr && z1 >= WURZEL_Z - rr && z0 <= WURZEL_Z + rr) {
            for (double[] s : WURZELN) {
                int ir = (int) s[3] + 1;
                if (s[0] + ir < x0 || s[0] - ir > x1 || s[2] + ir < z0 || s[2] - ir > z1) continue;
                int cx = (int) Math.rint(s[0]);
                int cz = (int) Math.rint(s[2]);
                int cy = hoehe(cx, cz) - 3 + (int) Math.rint(s[1]);
                for (int dx = -ir; dx <= ir; dx++) for (int dy = -ir; dy <= ir; dy++)
                    for (int dz = -ir; dz <= ir; dz++) {
                        if (dx * dx + dy * dy + dz * dz <= s[3] * s[3]) {
                            put(level, chunk, at, cx + dx, cy + dy, cz + dz, rinde(cx + dx, cy + dy, cz + dz));
                        }
                    }
            }
            // Stump centred at (−320, −354): a wavy cylinder of radius about 15 with six lobes, 18
            // in the lowest layers, from 3 below to 20 above the surface; the top layer inside 2
            // from the edge gets rings.
            int sx = WURZEL_X + 10;
            int sz = WURZEL_Z + 6;
            int sy = hoehe(sx, sz);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                double d = Math.hypot(x - sx, z - sz);
                for (int y = sy - 3; y <= sy + 20; y++) {
                    double r = 15 + (y < sy + 3 ? 3 : 0) + 1.2 * Math.sin(Math.atan2(z - sz, x - sx) * 6);
                    if (d <= r) {
                        level.m_7731_(at.m_122178_(x, y, z),
                            y == sy + 20 && d < r - 2 ? (Math.floorMod((int) d, 3) == 0
                                ? Blocks.f_50006_ : Blocks.f_271145_).m_49966_() : rinde(x - sx, y, z - sz), 2);
                    } else if (d <= r + 1.5 && y >= sy) {
                        double a = Math.atan2(z - sz, x - sx);
                        // The stair outside the stump makes one turn that climbs 20, one block per
                        // 18 degrees, from the surface at angle −π to sy + 20 near +π.
                        double stufe = (a / (Math.PI * 2) + 0.5) * 20;
                        if (Math.abs(y - sy - stufe) < 0.5) {
                            level.m_7731_(at.m_122178_(x, y, z), Blocks.f_271304_.m_49966_(), 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes only blocks whose x and z fall in this chunk; >> 4 floors for negatives too, so x =
     * −1 maps to chunk −1. Shapes that straddle chunks are drawn piece by piece from each side.
     */
    private static void put(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at,
                            int x, int y, int z, BlockState s) {
        if (x >> 4 == chunk.f_45578_ && z >> 4 == chunk.f_45579_) {
            level.m_7731_(at.m_122178_(x, y, z), s, 2);
        }
    }

    /** Spiral phase (0..1) of the bark bands at a point of the giant tree. */
    static double phase(int x, int y, int z) {
        // Angle as a fraction of a turn, −0.5..0.5.
        double a = Math.atan2(z, x) / (Math.PI * 2);
        // Three bands per turn that drift by one band cycle every 26 blocks of height, giving
        // spirals, with sine and noise wobble; the fractional part is the phase.
        double v = 3 * a + (y - OBEN) / 26.0 + 0.12 * Math.sin(a * 17 + y * 0.07)
            + 0.15 * glatt(a * 40, y, 6, 22);
        return v - Math.floor(v);
    }

    /** Trunk radius of the giant tree at a height. */
    static double stammR(int y) {
        // Radius 40 at OBEN (the flared foot), shrinking to 26 − 4t once the flare ends a quarter
        // of the way up; at y = 262 it is 22.
        double t = (y - OBEN) / (double) BAUM_H;
        return STAMM_R + Math.max(0, 14 * (1 - t * 4)) - 4 * t;
    }

    static BlockState rinde(int x, int y, int z) {
        // five spiral bands with noisy edges
        double f = phase(x, y, z) + (glatt(x * 2.0 + z, y, 5, 21) - 0.5) * 0.25;
        // Five blocks by phase thresholds, covering 16, 26, 32, 19 and 7 percent of a turn before
        // noise shifts the edges.
        return (f < 0.16 ? Blocks.f_50655_ : f < 0.42 ? Blocks.f_50289_
            : f < 0.74 ? Blocks.f_50492_ : f < 0.93 ? Blocks.f_271326_
            : Blocks.f_271304_).m_49966_();
    }

    /** Crown branch spheres: x, y, z, radius, and a slot that picks the block. */
    private static final List<double[]> AESTE = aeste();

    /**
     * Nine main branches 40 degrees apart start at radius 12 at heights 228, 238 and 248 and run
     * out to radius 48, 26 higher; each forks twice at ±0.5 rad (30 out, 20 up), and each fork
     * into two twigs at ±0.7 rad (14 out, 11 up). A final leader rises above the trunk top.
     */
    private static List<double[]> aeste() {
        List<double[]> out = new ArrayList<>();
        int spitze = OBEN + BAUM_H;
        for (int i = 0; i < 9; i++) {
            double a = i * Math.PI * 2 / 9 + 0.5;
            int y0 = spitze - 34 + (i % 3) * 10;
            double[] m = {Math.cos(a) * 48, y0 + 26, Math.sin(a) * 48};
            // Radius 7 tapering to 3.6; the branch is about √(36² + 26²) ≈ 44.4 long, giving 46
            // spheres.
            ast(out, new double[]{Math.cos(a) * 12, y0, Math.sin(a) * 12}, m, 7, 3.6);
            for (double j : new double[]{-0.5, 0.5}) {
                double[] e = {m[0] + Math.cos(a + j) * 30, m[1] + 20, m[2] + Math.sin(a + j) * 30};
                ast(out, m, e, 3.4, 1.6);
                for (double k : new double[]{-0.7, 0.7}) {
                    ast(out, e, new double[]{e[0] + Math.cos(a + j + k) * 14, e[1] + 11,
                        e[2] + Math.sin(a + j + k) * 14}, 1.3, 0.6);
                }
            }
        }
        ast(out, new double[]{0, spitze - 10, 0}, new double[]{6, spitze + 36, -5}, 11, 3);
        return out;
    }

    /** Appends spheres along a straight branch, the radius going from r0 to r1. */
    private static void ast(List<double[]> out, double[] from, double[] to, double r0, double r1) {
        // n is len rounded down plus 1, so spheres are under a block apart and merge into a solid
        // branch; the fifth value i mod 3 is the slot riesenbaum uses to pick a block.
        double len = Math.sqrt((to[0] - from[0]) * (to[0] - from[0])
            + (to[1] - from[1]) * (to[1] - from[1]) + (to[2] - from[2]) * (to[2] - from[2]));
        int n = (int) len + 1;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            out.add(new double[]{from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t,
                from[2] + (to[2] - from[2]) * t, r0 + (r1 - r0) * t, i % 3});
        }
    }

    /**
     * Builds the giant tree clipped to this chunk: only chunks within 51 of the origin get trunk
     * columns, and every crown sphere is tested against the chunk before its loops.
     */
    private void riesenbaum(WorldGenLevel level, ChunkPos chunk, BlockPos.MutableBlockPos at) {
        int reach = 51;
        boolean trunk = chunk.m_45608_() >= -reach && chunk.m_45604_() <= reach
            && chunk.m_45609_() >= -reach && chunk.m_45605_() <= reach;
        if (trunk) {
            for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++)
                for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                    double d = Math.hypot(x, z);
                    if (d > reach) continue;
                    for (int y = OBEN - 2; y < OBEN + BAUM_H; y++) {
                        // Radius plus ridges of up to 7 that follow the spiral phase, faded in
                        // over the first 10 layers so the base meets the ground.
                        double rr = stammR(y) + 7 * Math.sin(Math.PI * phase(x, y, z))
                            * Math.min(1, (y - OBEN + 2) / 10.0);
                        if (d <= rr) {
                            // The outer 2 blocks are bark and the core a filler block, parts of
                            // which raeume carves afterwards.
                            level.m_7731_(at.m_122178_(x, y, z),
                                d > rr - 2 ? rinde(x, y, z) : Blocks.f_271145_.m_49966_(), 2);
                        }
                    }
                }
        }
        for (double[] s : AESTE) {
            int ir = (int) s[3] + 1;
            if (s[0] + ir < chunk.m_45604_() || s[0] - ir > chunk.m_45608_()
                || s[2] + ir < chunk.m_45605_() || s[2] - ir > chunk.m_45609_()) continue;
            // Slot 0 uses one block and slots 1 and 2 another, striping branches along their
            // length.
            BlockState b = (s[4] == 0 ? Blocks.f_50289_ : Blocks.f_50492_).m_49966_();
            int cx = (int) Math.rint(s[0]);
            int cy = (int) Math.rint(s[1]);
            int cz = (int) Math.rint(s[2]);
            for (int dx = -ir; dx <= ir; dx++) for (int dy = -ir; dy <= ir; dy++)
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= s[3] * s[3]) {
                        put(level, chunk, at, cx + dx, cy + dy, cz + dz, b);
                    }
                }
        }
    }

    /**
     * Places everything of the planet that falls into the chunk of the context origin, writing
     * only this chunk's blocks and relying on every shape being recomputed identically from
     * coordinates in each chunk.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Returning false outside DIMENSION reports that nothing was placed.
        WorldGenLevel level = context.m_159774_();
        if (level.m_6018_().m_46472_() != DIMENSION) return false;
        // Chunks more than one block beyond the planet return true without writing.
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        // skip chunks the planet cannot touch
        if (chunk.m_45608_() < -HALB - 1 || chunk.m_45604_() > HALB + 1
            || chunk.m_45609_() < -HALB - 1 || chunk.m_45605_() > HALB + 1) return true;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState dirt = Blocks.f_50493_.m_49966_();
        BlockState core = Blocks.f_152490_.m_49966_();
        BlockState ring = Blocks.f_50441_.m_49966_();
        BlockState water = Blocks.f_49990_.m_49966_();
        // Block for the strands hanging from the ledges.
        BlockState wart = Blocks.f_50692_.m_49966_();

        // terrain: the stepped pyramid below, soil and surface above it
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++)
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                // Chebyshev distance m shapes the square planet: land up to HALB, and m = HALB + 1
                // only for the outer strands.
                int m = Math.max(Math.abs(x), Math.abs(z));
                if (m > HALB + 1) continue;
                if (m <= HALB) {
                    int top = hoehe(x, z);
                    int tiefe = seeTiefe(x, z);
                    // boden is the lake bed under water and the surface elsewhere.
                    int boden = tiefe > 0 ? WASSER - tiefe : top;
                    // the stepped pyramid under the land
                    for (int y = OBEN - TIEFE; y < OBEN - 7; y++) {
                        // Pyramid layers from depth TIEFE up to depth 8, each a square of
                        // half-width pyramideR.
                        int r = pyramideR(y);
                        if (r < 0 || m > r) continue;
                        // face marks the outer two rings, where band rings appear at depths 66,
                        // 92, 118, 144 and 170.
                        boolean face = m >= r - 1;
                        // accent ring every 26 blocks down the outside
                        boolean band = face && OBEN - y > 40
                            && (OBEN - y - 40) % 26 == 0;
                        level.m_7731_(at.m_122178_(x, y, z), band ? ring : core, 2);
                    }
                    // soil from the pyramid top up to the surface
                    for (int y = OBEN - 7; y < boden; y++) {
                        // Soil from the pyramid top at 105 up to boden: the two outer rings (m ≥
                        // 1023) use the pyramid block except in the top soil layer, cliff columns
                        // use banded stone and the rest dirt.
                        level.m_7731_(at.m_122178_(x, y, z),
                            m >= HALB - 1 && y < boden - 1 ? core
                                : klippeH(x, z) > 2 ? klippenWand(x, y, z) : dirt, 2);
                    }
                    // the garden columns get their own blocks
                    if (tiefe == 0 && gartenSpalte(level, at, x, z)) continue;
                    // Surface block chosen by oberflaeche.
                    level.m_7731_(at.m_122178_(x, boden, z), oberflaeche(x, z, tiefe), 2);
                    if (tiefe > 0) {
                        for (int y = boden + 1; y <= WASSER; y++) {
                            level.m_7731_(at.m_122178_(x, y, z), water, 2);
                        }
                        // About 4 percent of water cells where e > 0.7, nearer the shore, get a
                        // block on the surface.
                        if (seeE(x, z) > 0.7 && hash2(x, z, 13) < 0.04) {
                            level.m_7731_(at.m_122178_(x, WASSER + 1, z), Blocks.f_50196_.m_49966_(), 2);
                        }
                    } else {
                        BlockState p = pflanze(x, z);
                        // Plants go only on columns whose surface is the default block; the
                        // two-block plant also gets its upper half.
                        if (p != null && level.m_8055_(at.m_122178_(x, boden, z)).m_60713_(Blocks.f_50440_)) {
                            level.m_7731_(at.m_122178_(x, boden + 1, z), p, 2);
                            if (p.m_60713_(Blocks.f_50359_)) {
                                level.m_7731_(at.m_122178_(x, boden + 2, z),
                                    p.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), 2);
                            }
                        }
                    }
                }
                // strands hanging down from the two outer pyramid ledges
                for (int[] e : new int[][]{{1024, 105}, {1014, 90}}) {
                    // Strands hang one block outside the ledges of half-width 1024 and 1014, from
                    // y 105 and 90, where noise reaches 0.3; each is 2..10 long.
                    if (m != e[0] + 1 || glatt(x + z, e[1], 7, 74) < 0.3) continue;
                    int lang = 2 + (int) (glatt(x - z, e[1], 5, 75) * 9);
                    for (int k = 0; k < lang; k++) {
                        level.m_7731_(at.m_122178_(x, e[1] - k, z), wart, 2);
                    }
                }
            }
        // trees from neighbouring cells can reach into this chunk
        int r = 12;
        // Scans cells up to 12 blocks beyond the chunk so crowns and branches from neighbouring
        // cells are drawn too; a chunk from x = 0 to 15 scans cells −2..2.
        for (int cx = Math.floorDiv(chunk.m_45604_() - r, ZELLE); cx <= Math.floorDiv(chunk.m_45608_() + r, ZELLE); cx++)
            for (int cz = Math.floorDiv(chunk.m_45605_() - r, ZELLE); cz <= Math.floorDiv(chunk.m_45609_() + r, ZELLE); cz++) {
                int[] t = baum(cx, cz);
                if (t != null) baumSetzen(level, chunk, t, at);
            }
        // Details use a margin of 9 blocks.
        int d = 9;
        for (int cx = Math.floorDiv(chunk.m_45604_() - d, DETAIL); cx <= Math.floorDiv(chunk.m_45608_() + d, DETAIL); cx++)
            for (int cz = Math.floorDiv(chunk.m_45605_() - d, DETAIL); cz <= Math.floorDiv(chunk.m_45609_() + d, DETAIL); cz++) {
                detail(level, chunk, at, cx, cz);
            }
        zypressen(level, chunk, at);
        // Needles use a margin of 40 blocks because they lean and flare.
        int nr = 40;
        for (int cx = Math.floorDiv(chunk.m_45604_() - nr, NADEL); cx <= Math.floorDiv(chunk.m_45608_() + nr, NADEL); cx++)
            for (int cz = Math.floorDiv(chunk.m_45605_() - nr, NADEL); cz <= Math.floorDiv(chunk.m_45609_() + nr, NADEL); cz++) {
                int[] n = nadel(cx, cz);
                if (n != null) nadelSetzen(level, chunk, at, n);
            }
        // The giant tree is built before raeume carves its interior, and orte runs last so the
        // sites overwrite terrain and scattered features.
        riesenbaum(level, chunk, at);
        raeume(level, chunk, at);
        orte(level, chunk, at);
        return true;
    }

    /** True at a cliff column next to a much lower neighbour. */
    private static boolean wand(int x, int z) {
        // A cliff column counts as wall when any of its four neighbours is more than 2 lower.
        double k = klippeH(x, z);
        return k > 2 && (klippeH(x + 1, z) < k - 2 || klippeH(x - 1, z) < k - 2
            || klippeH(x, z + 1) < k - 2 || klippeH(x, z - 1) < k - 2);
    }

    /** Banded stone for the inside of the cliff. */
    private static BlockState klippenWand(int x, int y, int z) {
        // Bands three blocks tall, shifted per column by noise, cycling through three blocks.
        int band = Math.floorMod(Math.floorDiv(y, 3) + (int) (glatt(x, z, 14, 73) * 3), 3);
        return (band == 0 ? Blocks.f_50293_ : band == 1 ? Blocks.f_50287_ : Blocks.f_50289_).m_49966_();
    }

    private static BlockState oberflaeche(int x, int z, int tiefe) {
        // Lake bed: one block deeper than 3, another in the shallows.
        if (tiefe > 0) return (tiefe > 3 ? Blocks.f_50129_ : Blocks.f_49992_).m_49966_();
        if (wand(x, z)) return Blocks.f_50293_.m_49966_();
        // Shore sand reaches past the water up to e = 1.12.
        if (seeE(x, z) < 1.12) return SparkingBlocks.BEERUS_SAND.get().m_49966_();
        double w = wegabstand(x, z);
        // Path core within 2.2, path edge up to 3.2, the default block elsewhere.
        if (w < 2.2) return Blocks.f_50293_.m_49966_();
        if (w < 3.2) return Blocks.f_50287_.m_49966_();
        return Blocks.f_50440_.m_49966_();
    }

    /**
     * Seven flower blocks, indexed by a hash times the length, so each is equally likely.
     */
    private static final Block[] BLUMEN = {Blocks.f_50119_, Blocks.f_50120_, Blocks.f_50115_,
        Blocks.f_50114_, Blocks.f_50121_, Blocks.f_50118_, Blocks.f_50071_};

    /** Flowers in patches and near paths, grass elsewhere. */
    private static BlockState pflanze(int x, int z) {
        // r decides per column: a flower where the noise field exceeds 0.66 and r < 0.45, or near
        // paths with r < 0.18; otherwise grass below 0.45, the two-block plant below 0.5, and
        // nothing for the other half.
        double r = hash2(x, z, 70);
        double feld = fbm(x, z, 70, 71);
        double w = wegabstand(x, z);
        if (feld > 0.66 && r < 0.45 || w < 8 && r < 0.18) {
            return BLUMEN[(int) (hash2(z, x, 72) * BLUMEN.length)].m_49966_();
        }
        if (r < 0.45) return Blocks.f_50034_.m_49966_();
        if (r < 0.50) return Blocks.f_50359_.m_49966_();
        return null;
    }

    /** Spots for figures: x, feet y, z, yaw. */
    public static double[][] figureSpots() {
        // Figures stand one above the ground; the fishing figure faces the giant tree, and for
        // (78, −60) zumBaum gives atan2(78, 60) ≈ 52.4 degrees.
        int fischY = hoehe(ORAKEL_X, ORAKEL_Z) + 1;
        // Three figures stand just past the trunk toward +z, each on its own ground height.
        int gateZ = 57;
        return new double[][]{
            // the fishing spot
            {ORAKEL_X + 0.5, fischY, ORAKEL_Z + 0.5, zumBaum(ORAKEL_X, ORAKEL_Z)},
            // the garden centre
            {0.5, GARTEN_H + 1, -774.5, 0},
            // the head of the dining table
            {TISCH_X + 0.5, SAAL_Y + 1, -97.5, 90},
            // three figures south of the giant tree
            {-6.5, hoehe(-7, gateZ) + 1, gateZ + 0.5, 0},
            {-9.5, hoehe(-10, gateZ - 1) + 1, gateZ - 0.5, 0},
            {-2.5, hoehe(-3, gateZ + 1) + 1, gateZ + 1.5, 0},
        };
    }

    /** Standing spot at the centre of the training ground. */
    public static double[] trainingGround() {
        return new double[]{PLATZ_X + 0.5, hoehe(PLATZ_X, PLATZ_Z) + 1, PLATZ_Z + 0.5};
    }

    /** Aquarium bounds: min x, max x, min y, max y, min z, max z. */
    public static int[] aquarium() {
        // The same x and z range as innen in raum, with y 84..96.
        return new int[]{SAAL_X1 + 2, AQ_X1, SAAL_Y - 1, SAAL_Y + SAAL_H - 1, SAAL_Z0, SAAL_Z1};
    }

    /** Yaw that faces the giant tree at the origin from the given spot. */
    private static float zumBaum(int x, int z) {
        return (float) Math.toDegrees(Math.atan2(x, -z));
    }

    /** True where one can stand: two free blocks above solid ground that is not water. */
    private static boolean stehbar(int x, int y, int z) {
        // Tests use raum alone, not the world: null (terrain) counts as solid ground but never as
        // headroom.
        return frei(raum(x, y, z)) && frei(raum(x, y + 1, z))
            && !frei(raum(x, y - 1, z)) && !istWasser(raum(x, y - 1, z));
    }

    private static boolean frei(BlockState s) {
        // Free means a state for which m_60795_ holds, or the scattered block at corridor wall
        // feet; null is not free.
        return s != null && (s.m_60795_() || s.m_60713_(Blocks.f_152492_));
    }

    private static boolean istWasser(BlockState s) {
        return s != null && s.m_60713_(Blocks.f_49990_);
    }

    /** Flood fill on foot from the main corridor: null when both the sleeping
     *  chamber and the dining hall can be reached, otherwise what cannot. */
    static String begehbar() {
        // start on the main corridor, a fifth of the way along
        int sx = (int) Math.rint(GANG_A[0] + (GANG_B[0] - GANG_A[0]) * 0.2);
        // Start a fifth of the way along the main corridor, at (28, 96, −20).
        int sz = (int) Math.rint(GANG_A[1] + (GANG_B[1] - GANG_A[1]) * 0.2);
        int sy = (int) Math.rint(GANG_Y0 + 0.2 * (GANG_Y1 - GANG_Y0));
        if (!stehbar(sx, sy, sz)) {
            return "the corridor has no floor at " + sx + "/" + sy + "/" + sz;
        }
        ArrayDeque<int[]> offen = new ArrayDeque<>();
        Set<Long> gesehen = new HashSet<>();
        offen.add(new int[]{sx, sy, sz});
        gesehen.add(BlockPos.m_121882_(sx, sy, sz));
        boolean schlaf = false;
        boolean saal = false;
        // Breadth-first search over standing spots; it stops when both goals are seen, the queue
        // empties or 400 000 spots have been visited.
        while (!offen.isEmpty() && (!schlaf || !saal) && gesehen.size() < 400_000) {
            int[] p = offen.poll();
            // Goals: standing on the chamber floor within 10 of its centre, or on the hall floor
            // inside its box.
            schlaf |= p[1] == SCHLAF_Y && Math.hypot(p[0] - SCHLAF[0], p[2] - SCHLAF[1]) <= 10;
            saal |= p[1] == SAAL_Y && p[0] >= SAAL_X0 && p[0] <= SAAL_X1 && p[2] >= SAAL_Z0 && p[2] <= SAAL_Z1;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                // Tries a step up first, then level, then drops of 1..3; a step up needs headroom
                // above the current spot and a drop needs the target column open at the current
                // height.
                for (int dy = 1; dy >= -3; dy--) {
                    int x = p[0] + d[0];
                    int y = p[1] + dy;
                    int z = p[2] + d[1];
                    // step up one block or drop down up to three
                    if (y < SAAL_Y - 4 || y > 140 || !stehbar(x, y, z)
                        || dy == 1 && !frei(raum(p[0], p[1] + 2, p[2]))
                        || dy < 0 && !frei(raum(x, p[1], z))) {
                        continue;
                    }
                    if (gesehen.add(BlockPos.m_121882_(x, y, z))) {
                        offen.add(new int[]{x, y, z});
                    }
                    // break stops at the first standable height even when it was already seen, so
                    // lower spots in that direction are not tried.
                    break;
                }
            }
        }
        // Null on success; otherwise the message names each goal that was not reached.
        return schlaf && saal ? null
            : (schlaf ? "" : "the sleeping chamber ")
            + (saal ? "" : "the dining hall ") + "cannot be walked to from the corridor";
    }

    /** Checks the generated layout and returns one message per problem found. */
    public static List<String> selfTest() {
        // An empty list means every check passed.
        List<String> out = new ArrayList<>();
        // the lake shore must stay above the water
        ufer:
        for (int x = (int) (SEE[0] - SEE[2] * 1.5); x <= SEE[0] + SEE[2] * 1.5; x += 5) {
            // Samples every 5 blocks over 1.5 times the lake ellipse; the labelled break stops at
            // the first dry column below WASSER with e < 1.6, so there is at most one shore
            // message.
            for (int z = (int) (SEE[1] - SEE[3] * 1.5); z <= SEE[1] + SEE[3] * 1.5; z += 5) {
                if (seeTiefe(x, z) == 0 && seeE(x, z) < 1.6 && hoehe(x, z) < WASSER) {
                    out.add("beerus land: shore below the water at " + x + "/" + z);
                    break ufer;
                }
            }
        }
        // The landing point must be dry, at or above the water and within 2 of a path.
        if (seeTiefe(0, LANDUNG_Z) > 0 || hoehe(0, LANDUNG_Z) < WASSER
            || wegabstand(0, LANDUNG_Z) > 2) {
            out.add("beerus land: the landing point is not on dry ground");
        }
        // Gate point 3 past the rim toward PLATZ_TOR: rint(cos 0.245 · 29) = 28 and rint(sin 0.245
        // · 29) = 7 give (−150, 437), the last waypoint of the fifth path.
        int torX = PLATZ_X + (int) Math.rint(Math.cos(PLATZ_TOR) * (PLATZ_R + 3));
        int torZ = PLATZ_Z + (int) Math.rint(Math.sin(PLATZ_TOR) * (PLATZ_R + 3));
        if (seeTiefe(PLATZ_X, PLATZ_Z) > 0 || hoehe(PLATZ_X, PLATZ_Z) != PLATZ_H
            || wegabstand(torX, torZ) > 3) {
            out.add("beerus land: the training ground is not level, dry and reached by its path");
        }
        // The walkability search runs last.
        String weg = begehbar();
        if (weg != null) out.add("beerus land: " + weg);
        return out;
    }
}
