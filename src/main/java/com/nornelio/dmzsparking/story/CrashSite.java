package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The crash site: picks ground a crater may be dug into, and digs it. The dig
 * is queued as single-block edits and paid out a fixed number per server tick,
 * not all at once.
 */
public final class CrashSite {
    private CrashSite() {}

    public static final int ALGORITHM = 3;

    /** Default crater radius in blocks. */
    static final int RADIUS = 18;
    /** Default crater depth in blocks at the default radius. */
    static final int DEPTH = 10;
    /** Largest rim-to-rim rise a fitted plane may have and still host the crater. */
    static final int MAX_RISE = 5;
    /** Largest per-sample deviation from the fitted plane. */
    static final int MAX_RESIDUAL = 5;
    /** Plane-fit sample spacing in world columns. */
    static final int SAMPLE_STEP = 6;
    /** Height above the plane centre up to which the dig clears standing matter. */
    static final int FELL_HEIGHT = 24;

    /** Single-block edits applied per server tick. */
    static final int EDITS_PER_TICK = 4000;

    /** Block update flags used when placing dig edits. */
    private static final int VAPORISE = 18;

    /** One block's worth of the dig, or a callback run in its place. */
    private record Edit(ServerLevel level, BlockPos pos, BlockState state, Runnable after) {
        Edit(ServerLevel level, BlockPos pos, BlockState state) {
            this(level, pos, state, null);
        }
    }
    /**
     * ArrayDeque is not synchronised, so strike, tickDig and dropDig must run on one thread. All
     * levels share this one queue.
     */
    private static final ArrayDeque<Edit> DIG = new ArrayDeque<>();

    /** Applies up to {@link #EDITS_PER_TICK} queued edits. Edits in unloaded
     *  chunks are dropped. */
    public static void tickDig() {
        for (int n = 0; n < EDITS_PER_TICK && !DIG.isEmpty(); n++) {
            Edit edit = DIG.pollFirst();
            // Callback entries run whether or not their chunk is loaded.
            if (edit.after() != null) {
                edit.after().run();
                continue;
            }
            // Shifting out four bits turns block coordinates into chunk coordinates, flooring for
            // negatives too: x = -1 gives chunk -1. A dropped edit is not retried.
            if (edit.level().m_7726_().m_7131_(edit.pos().m_123341_() >> 4, edit.pos().m_123343_() >> 4) == null) {
                continue;
            }
            edit.level().m_7731_(edit.pos(), edit.state(), VAPORISE);
        }
    }

    /** Discards every queued edit. */
    public static void dropDig() {
        // This also discards pending wreck callbacks, so their wreck and afterWreck never run.
        DIG.clear();
    }

    /**
     * The count includes callback entries.
     */
    public static int pendingEdits() {
        return DIG.size();
    }

    /** Hash noise in [0,1): per-column randomness fixed by position. */
    static double hash01(int x, int z) {
        // The result is deterministic: the same column always gives the same value.
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        // The low 24 bits are divided by 2^24, so the largest value is 16777215 / 16777216 and 1
        // is never reached.
        return (h & 0xFFFFFFL) / (double) (1 << 24);
    }

    /** A plane fitted to sampled ground heights: centre height, the two axis
     *  slopes, the rise across the crater, and the largest per-sample
     *  deviation. */
    public record Fit(double centreY, double slopeX, double slopeZ, double rise, double residual, int samples) {
        /** A plane may host the crater when it is flat and smooth enough. */
        public boolean fitForCrater() {
            // Both limits are inclusive.
            return rise <= MAX_RISE && residual <= MAX_RESIDUAL;
        }

        /** Height of the plane at a column offset. */
        public double planeY(int dx, int dz) {
            // dx and dz are offsets from the fitted centre, not world coordinates.
            return centreY + slopeX * dx + slopeZ * dz;
        }
    }

    /** Crater depth scaled to the radius, never below 4. */
    public static int depthFor(int radius) {
        // Radius 18 gives 10 and 9 gives 5; 5 gives round(2.78) = 3, which is raised to 4.
        return Math.max(4, (int) Math.round(10.0 * radius / 18.0));
    }

    public static Fit planeFit(int[] dx, int[] dz, int[] y) {
        return planeFit(dx, dz, y, RADIUS);
    }

    /** Least-squares plane fit that, after a first fit, drops the given
     *  fraction (at most half) of the samples lying highest above the plane
     *  and fits again. */
    public static Fit planeFitTolerant(int[] dx, int[] dz, int[] y, int radius, double fraction) {
        Fit first = planeFit(dx, dz, y, radius);
        // The fraction is clamped to [0, 0.5]. 29 samples at 0.4 drops round(11.6) = 12.
        int drop = (int) Math.round(dx.length * Math.max(0, Math.min(0.5, fraction)));
        if (first == null || drop == 0) return first;
        Integer[] order = new Integer[dx.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        final Fit f = first;
        // Samples are sorted from highest above the first plane downward, so only samples above it
        // are dropped. Pits below it are kept.
        Arrays.sort(order, (i, j) -> Double.compare(
                y[j] - f.planeY(dx[j], dz[j]), y[i] - f.planeY(dx[i], dz[i])));
        int[] kx = new int[dx.length - drop], kz = new int[kx.length], ky = new int[kx.length];
        for (int i = 0; i < kx.length; i++) {
            int idx = order[drop + i];
            kx[i] = dx[idx]; kz[i] = dz[idx]; ky[i] = y[idx];
        }
        // The refit can fail even when the first fit did not: 3 samples at 0.5 drops 2 and leaves
        // one, which gives null. The residual covers kept samples only.
        return planeFit(kx, kz, ky, radius);
    }

    /** Least-squares plane through the samples; null with fewer than three
     *  samples or a singular system. */
    public static Fit planeFit(int[] dx, int[] dz, int[] y, int radius) {
        int n = dx.length;
        if (n < 3) return null;
        double sx = 0, sz = 0, sy = 0, sxx = 0, szz = 0, sxz = 0, sxy = 0, szy = 0;
        for (int i = 0; i < n; i++) {
            sx += dx[i]; sz += dz[i]; sy += y[i];
            // Products are taken in double so heights times offsets cannot overflow int.
            sxx += (double) dx[i] * dx[i]; szz += (double) dz[i] * dz[i];
            sxz += (double) dx[i] * dz[i]; sxy += (double) dx[i] * y[i]; szy += (double) dz[i] * y[i];
        }
        double[][] m = {{n, sx, sz}, {sx, sxx, sxz}, {sz, sxz, szz}};
        double[] v = {sy, sxy, szy};
        // abc[0] is the plane height at offset (0, 0); abc[1] and abc[2] are the per-block slopes
        // in X and Z.
        double[] abc = solve3(m, v);
        // Collinear samples make the normal equations singular and land here.
        if (abc == null) return null;

        double residual = 0;
        for (int i = 0; i < n; i++) {
            // This is the largest absolute deviation, above or below the plane, not an average.
            residual = Math.max(residual, Math.abs(y[i] - (abc[0] + abc[1] * dx[i] + abc[2] * dz[i])));
        }
        // The rise is the gradient magnitude times the diameter. A slope of 0.1 along X only at
        // radius 18 gives 0.1 × 36 = 3.6, within MAX_RISE; 0.14 gives 5.04 and fails.
        double rise = Math.sqrt(abc[1] * abc[1] + abc[2] * abc[2]) * 2.0 * radius;
        return new Fit(abc[0], abc[1], abc[2], rise, residual, n);
    }

    /** Solves a 3x3 linear system by Cramer's rule; null when singular. */
    private static double[] solve3(double[][] a, double[] b) {
        double det = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
                   - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                   + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        if (Math.abs(det) < 1e-9) return null;
        double[] x = new double[3];
        for (int col = 0; col < 3; col++) {
            // The rows are cloned so the caller's matrix survives each column replacement.
            double[][] m = {a[0].clone(), a[1].clone(), a[2].clone()};
            for (int row = 0; row < 3; row++) m[row][col] = b[row];
            double d = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                     - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                     + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
            x[col] = d / det;
        }
        return x;
    }

    /** The plane fitted to ground samples on the crater's disc. Null when any
     *  chunk the disc touches is not loaded. */
    static Fit fit(ServerLevel level, int x, int z) {
        return fit(level, x, z, RADIUS);
    }

    static Fit fit(ServerLevel level, int x, int z, int radius) {
        return fit(level, x, z, radius, 0.0);
    }

    static Fit fit(ServerLevel level, int x, int z, int radius, double fraction) {
        // Every chunk touching the disc's bounding square must be loaded. With x = -5 and radius
        // 18 that is chunks -2 through 0.
        for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++) {
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) return null;
            }
        }
        List<int[]> pts = new ArrayList<>();
        // The grid starts at -radius, so the centre column is sampled only when the radius is a
        // multiple of SAMPLE_STEP. Radius 18 gives offsets -18, -12, ..., 18 and 29 points inside
        // the disc.
        for (int dx = -radius; dx <= radius; dx += SAMPLE_STEP) {
            for (int dz = -radius; dz <= radius; dz += SAMPLE_STEP) {
                if (dx * dx + dz * dz > radius * radius) continue;
                pts.add(new int[]{dx, dz, groundY(level, x + dx, z + dz)});
            }
        }
        int[] dxs = new int[pts.size()], dzs = new int[pts.size()], ys = new int[pts.size()];
        for (int i = 0; i < pts.size(); i++) { dxs[i] = pts.get(i)[0]; dzs[i] = pts.get(i)[1]; ys[i] = pts.get(i)[2]; }
        return planeFitTolerant(dxs, dzs, ys, radius, fraction);
    }

    /** True when the crater's volume holds no built matter. */
    static boolean volumeNatural(ServerLevel level, BlockPos ground) {
        return firstUnnatural(level, ground) == null;
    }

    /** The first built block, or block entity other than the exempt block,
     *  inside the crater's volume; null when there is none. */
    static BlockPos firstUnnatural(ServerLevel level, BlockPos ground) {
        return firstUnnatural(level, ground, RADIUS);
    }

    static BlockPos firstUnnatural(ServerLevel level, BlockPos ground, int radius) {
        // The scan is a square one block wider than the radius, from the depth below ground to two
        // above. At radius 18 it reads 39 × 39 × 13 = 19773 blocks.
        int r = radius + 1;
        int depth = depthFor(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -depth; dy <= 2; dy++) {
                    BlockPos p = ground.m_7918_(dx, dy, dz);
                    BlockState s = level.m_8055_(p);
                    // Any block entity counts, except on the one exempt block type.
                    if (builtBlock(s) || (level.m_7702_(p) != null && !s.m_60713_(Blocks.f_50717_))) return p;
                }
            }
        }
        return null;
    }

    /** Built matter, by block tags and a few specific blocks. */
    public static boolean builtBlock(BlockState s) {
        return s.m_204336_(BlockTags.f_13090_) || s.m_204336_(BlockTags.f_13103_)
                || s.m_204336_(BlockTags.f_13036_) || s.m_204336_(BlockTags.f_13030_)
                || s.m_204336_(BlockTags.f_13031_) || s.m_204336_(BlockTags.f_13032_)
                || s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13055_)
                || s.m_204336_(BlockTags.f_13089_) || s.m_204336_(BlockTags.f_215838_)
                || s.m_204336_(BlockTags.f_13038_) || s.m_204336_(BlockTags.f_260523_)
                || s.m_204336_(BlockTags.f_13093_) || s.m_204336_(Tags.Blocks.GLASS)
                || s.m_204336_(Tags.Blocks.GLASS_PANES) || s.m_60713_(Blocks.f_50652_)
                || s.m_60713_(Blocks.f_50079_) || s.m_204336_(BlockTags.f_13091_)
                || s.m_60713_(Blocks.f_50076_) || s.m_60713_(Blocks.f_50081_) || s.m_60713_(Blocks.f_50082_)
                || s.m_60713_(Blocks.f_50681_);
    }

    /**
     * Natural stone and earth. Air, fluids, replaceable blocks and vegetation
     * also answer true; any other block answers true only when it is one of
     * the listed natural kinds.
     */
    public static boolean naturalBlock(BlockState s) {
        if (s.m_60795_() || !s.m_60819_().m_76178_() || s.m_247087_() || vegetation(s)) return true;
        return s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_)
            || s.m_204336_(BlockTags.f_13061_) || s.m_204336_(BlockTags.f_144279_)
            || s.m_204336_(BlockTags.f_13047_) || s.m_204336_(Tags.Blocks.ORES)
            || s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_50129_)
            || s.m_60713_(Blocks.f_152544_) || s.m_60713_(Blocks.f_50062_)
            || s.m_60713_(Blocks.f_50394_) || s.m_60713_(Blocks.f_50352_)
            || s.m_60713_(Blocks.f_152598_) || s.m_60713_(Blocks.f_152599_)
            || s.m_60713_(Blocks.f_152600_) || s.m_60713_(Blocks.f_50453_)
            || s.m_60713_(Blocks.f_152497_) || s.m_60713_(Blocks.f_152537_)
            || s.m_60713_(Blocks.f_152588_) || s.m_60713_(Blocks.f_152490_)
            || s.m_60713_(Blocks.f_152491_) || s.m_60713_(Blocks.f_152597_)
            || s.m_60713_(Blocks.f_50450_) || s.m_60713_(Blocks.f_50080_)
            || s.m_60713_(Blocks.f_220864_) || s.m_60713_(Blocks.f_220843_)
            || s.m_60713_(Blocks.f_50226_) || rockyGround(s);
    }

    /** DragonminEZ rocky terrain, matched by registry id. */
    public static boolean rockyGround(BlockState s) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
        // A block with no registry key, or one in another namespace, answers false.
        if (id == null || !"dragonminez".equals(id.m_135827_())) return false;
        String path = id.m_135815_();
        return path.equals("rocky_dirt") || path.equals("rocky_stone") || path.equals("rocky_cobblestone");
    }

    /**
     * The fraction of fit samples a terrain profile may discard:
     * "rugged" 0.4, "open" 0.2, anything else none.
     */
    public static double toleranceOf(String profile) {
        // A null or unknown profile answers 0.0.
        return "rugged".equals(profile) ? 0.4 : "open".equals(profile) ? 0.2 : 0.0;
    }

    /**
     * A wild animal: not named, leashed, ridden or riding, not a wreck, not a
     * stage actor or an incoming arrival, not tamed and without an owner.
     */
    public static boolean wildAnimal(Animal a) {
        if (a.m_8077_() || a.m_21523_() || a.m_20160_() || a.m_20159_()) return false;
        if (Wreck.is(a)) return false;
        if (WaitingActor.isStageActor(a)) return false;
        if (Arrival.isIncoming(a)) return false;
        if (a instanceof TamableAnimal tamed && tamed.m_21824_()) return false;
        if (a instanceof AbstractHorse horse && horse.m_30614_()) return false;
        if (a instanceof OwnableEntity ownable && ownable.m_21805_() != null) return false;
        return true;
    }

    /** Plants and similar scenery that never counts as ground. */
    public static boolean vegetation(BlockState st) {
        return st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_)
            || st.m_204336_(BlockTags.f_13104_) || st.m_204336_(BlockTags.f_13041_)
            || st.m_60713_(Blocks.f_50133_) || st.m_60713_(Blocks.f_50186_) || st.m_60713_(Blocks.f_50717_)
            || st.m_60713_(Blocks.f_50180_) || st.m_60713_(Blocks.f_50181_) || st.m_60713_(Blocks.f_50182_)
            || st.m_60713_(Blocks.f_50130_) || st.m_60713_(Blocks.f_50128_) || st.m_60713_(Blocks.f_50571_)
            || st.m_60713_(Blocks.f_50570_) || st.m_60713_(Blocks.f_50685_) || st.m_60713_(Blocks.f_50196_)
            || st.m_60713_(Blocks.f_152541_) || st.m_60713_(Blocks.f_152542_)
            || st.m_60713_(Blocks.f_220833_) || st.m_60713_(Blocks.f_220834_)
            || st.m_60713_(Blocks.f_152540_) || st.m_60713_(Blocks.f_50125_)
            || st.m_60713_(Blocks.f_50262_) || st.m_60713_(Blocks.f_50191_)
            || st.m_60713_(Blocks.f_152543_);
    }

    /** The stage position south of the crater centre, lifted by the plane's
     *  Z slope and placed one block above the floored height. */
    public static Vec3 stage(BlockPos ground, double slopeX, double slopeZ) {
        // The offset is fixed, not scaled by the radius, and slopeX is not used. Ground y 64 with
        // slopeZ 0.1 gives floor(64 + 2.15) + 1 = 67.
        double dz = 21.5;
        return new Vec3(ground.m_123341_() + 0.5, Math.floor(ground.m_123342_() + slopeZ * dz) + 1.0, ground.m_123343_() + dz);
    }

    /** True when every sample stays within {@code maxRise} of the centre. */
    public static boolean slopeOk(int centre, int[] samples, int maxRise) {
        for (int s : samples) {
            if (Math.abs(s - centre) > maxRise) return false;
        }
        return true;
    }

    /** The first solid block down the column, looking through vegetation,
     *  replaceable blocks and air for at most 40 blocks. */
    static int groundY(ServerLevel level, int x, int z) {
        // The heightmap gives the first free height, so one less is the top block.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int floor = Math.max(level.m_141937_(), y - 40);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        while (y > floor) {
            BlockState st = level.m_8055_(p.m_142448_(y));
            if (!vegetation(st) && !st.m_247087_() && !st.m_60795_()) break;
            // If nothing solid turns up, the loop stops at floor and returns it unchecked.
            y--;
        }
        return y;
    }

    /** The solid block nearest below {@code reference + 3}, searching at most
     *  40 blocks down. {@code Integer.MIN_VALUE} when the start itself is
     *  solid or no solid block is found. */
    public static int groundNear(ServerLevel level, int x, int z, int reference) {
        int y = reference + 3;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        // A solid start means the column is buried above the reference; that answers MIN_VALUE,
        // the same as a miss.
        if (solidGround(level.m_8055_(p))) return Integer.MIN_VALUE;
        int floor = Math.max(level.m_141937_(), y - 40);
        // The pre-decrement skips the start block, and floor itself is never tested.
        while (--y > floor) {
            if (solidGround(level.m_8055_(p.m_142448_(y)))) return y;
        }
        return Integer.MIN_VALUE;
    }

    /** The crater's ground position at (x, z), or null when the ground does
     *  not fit a crater or holds built matter. */
    public static BlockPos siteFor(ServerLevel level, int x, int z, int radius) {
        Fit fit = fit(level, x, z, radius);
        if (fit == null || !fit.fitForCrater()) return null;
        // The ground height is the rounded plane centre, not the measured column, and this fit
        // discards no samples.
        BlockPos ground = new BlockPos(x, (int) Math.round(fit.centreY()), z);
        return firstUnnatural(level, ground, radius) == null ? ground : null;
    }

    /** Solid ground: not vegetation, not replaceable, not air. */
    private static boolean solidGround(BlockState st) {
        return !vegetation(st) && !st.m_247087_() && !st.m_60795_();
    }

    /** How many disc columns hold a log within three blocks above ground. */
    static int trunks(ServerLevel level, BlockPos ground, int radius) {
        int count = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = ground.m_123341_() + dx, z = ground.m_123343_() + dz;
                int top = groundY(level, x, z);
                // groundY looks through this same tag, so top lies under a trunk's base and these
                // three blocks reach it. A column counts once at most.
                for (int y = top + 1; y <= top + 3; y++) {
                    if (level.m_8055_(p.m_122178_(x, y, z)).m_204336_(BlockTags.f_13106_)) { count++; break; }
                }
            }
        }
        return count;
    }

    public static Vec3 strike(ServerLevel level, BlockPos ground) {
        return strike(level, ground, RADIUS, null);
    }

    public static Vec3 strike(ServerLevel level, BlockPos ground, int radius, Runnable afterWreck) {
        return strike(level, ground, radius, afterWreck, true);
    }

    /**
     * Queues the dig: a bowl with a noisy rim, a lined floor and a scorched
     * ring outside the rim. Wild animals on the disc are killed, and once the
     * dig is done a wreck is placed at the bottom (unless one already lies
     * there) and {@code afterWreck} runs.
     */
    public static Vec3 strike(ServerLevel level, BlockPos ground, int radius, Runnable afterWreck, boolean wreck) {
        // These locals shadow the class constants, so from here on RADIUS and DEPTH mean this
        // call's radius and its scaled depth. FELL_HEIGHT is still the class constant.
        int RADIUS = radius;
        int DEPTH = depthFor(radius);
        int cx = ground.m_123341_(), cy = ground.m_123342_(), cz = ground.m_123343_();
        List<Edit> edits = new ArrayList<>();
        // Columns are visited in a square of half-width radius + 2, and the scorched ring is
        // tested only within it.
        int outer = RADIUS + 2;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                double d2 = dx * dx + dz * dz;
                // The rim varies per column between 0.92 and 1.08 of the radius, 16.56 to 19.44 at
                // radius 18. The noise is fixed by position, so one site always gets the same rim.
                double edge = RADIUS * (0.92 + hash01(cx + dx, cz + dz) * 0.16);
                // The bowl is cut level from cy; the plane's slopes are not used here.
                double planeY = cy;
                if (d2 > edge * edge) {
                    // Scorched ring just outside the rim.
                    if (d2 <= (edge + 2.0) * (edge + 2.0)) {
                        BlockPos p = new BlockPos(cx + dx, groundY(level, cx + dx, cz + dz), cz + dz);
                        BlockState st = level.m_8055_(p);
                        // Only these four surface blocks are scorched; anything else in the ring
                        // stays.
                        if (st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_) || st.m_60713_(Blocks.f_50599_)
                                || st.m_60713_(Blocks.f_50195_)) {
                            edits.add(new Edit(level, p, Blocks.f_50546_.m_49966_()));
                        }
                    }
                    continue;
                }
                // The bowl has a half-ellipsoid profile. At radius 18, depth 10 and d = edge / 2
                // it is 10 × √0.75 ≈ 8.66 deep, so with cy 64 the bottom is ceil(55.34) = 56.
                double bowlDepth = DEPTH * Math.sqrt(Math.max(0.0, 1.0 - d2 / (edge * edge)));
                int bottom = (int) Math.ceil(planeY - bowlDepth);
                int cap = (int) Math.floor(planeY) + FELL_HEIGHT;
                // The column is cleared up to the higher of the plane height and the topmost
                // world-surface block, but never past FELL_HEIGHT above the plane.
                int top = Math.min(cap, Math.max((int) Math.floor(planeY),
                        level.m_6924_(Heightmap.Types.WORLD_SURFACE, cx + dx, cz + dz) - 1));
                for (int y = bottom; y <= top; y++) {
                    BlockPos p = new BlockPos(cx + dx, y, cz + dz);
                    BlockState state = level.m_8055_(p);
                    // Air needs no edit, and blocks holding a fluid are left in place.
                    if (state.m_60819_().m_76178_() && !state.m_60795_()) {
                        edits.add(new Edit(level, p, Blocks.f_50016_.m_49966_()));
                    }
                }
                // Line the bowl floor where it rests on natural ground.
                BlockPos floor = new BlockPos(cx + dx, bottom - 1, cz + dz);
                BlockState under = level.m_8055_(floor);
                if (!under.m_60795_() && under.m_60819_().m_76178_() && naturalBlock(under)) {
                    // The arguments are swapped so the lining roll does not repeat this column's
                    // rim noise.
                    double roll = hash01(cz + dz, cx + dx);
                    // About 55% of the floor gets the first block and 25% the second. The last 20%
                    // gets the third only within 0.6 of the radius (d² < 116.64 at radius 18),
                    // else the first.
                    BlockState lining = roll < 0.55 ? Blocks.f_50546_.m_49966_()
                            : roll < 0.8 ? Blocks.f_49994_.m_49966_()
                            : d2 < 0.6 * RADIUS * (0.6 * RADIUS) ? Blocks.f_50730_.m_49966_()
                            : Blocks.f_50546_.m_49966_();
                    edits.add(new Edit(level, floor, lining));
                }
            }
        }
        // Top-down, so nothing is left hanging mid-dig.
        edits.sort(Comparator.comparingInt(e -> -e.pos().m_123342_()));

        // Animals die at once, before any block of the dig is placed.
        int fallen = 0;
        AABB disc = new AABB(cx - outer, cy - DEPTH - 2, cz - outer, cx + outer + 1, cy + FELL_HEIGHT, cz + outer + 1);
        for (Animal creature : level.m_45976_(Animal.class, disc)) {
            if (!wildAnimal(creature)) continue;
            double ddx = creature.m_20185_() - (cx + 0.5);
            double ddz = creature.m_20189_() - (cz + 0.5);
            // Only animals within a circle of radius outer around the centre block's middle are
            // kept; the box query alone also takes in its corners.
            if (ddx * ddx + ddz * ddz > (double) outer * outer) continue;
            creature.m_6074_();
            fallen++;
        }

        // The wreck sits one block above the deepest cut: cy 64 and depth 10 give a bottom of 54
        // and a wreck at y 55.
        Vec3 centre = new Vec3(cx + 0.5, cy - DEPTH + 1, cz + 0.5);
        // This is added after the sort, so it stays last among this strike's edits. tickDig runs
        // it before the chunk check, so it runs even when that chunk is unloaded. It uses one slot
        // of the tick budget.
        edits.add(new Edit(level, ground, null, () -> {
            // The check happens when the callback runs, within six blocks of the centre, so
            // repeated strikes at one site do not stack wrecks.
            boolean lying = !level.m_6443_(SpacePodEntity.class, new AABB(centre, centre).m_82400_(6.0), Wreck::is).isEmpty();
            if (wreck && !lying) {
                SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
                pod.m_6034_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
                pod.setOpenNave(true);
                Wreck.mark(pod);
                level.m_7967_(pod);
            }
            // This runs whether or not a wreck was placed.
            if (afterWreck != null) afterWreck.run();
        }));
        // The edits go in behind any earlier strike's edits, which finish first.
        DIG.addAll(edits);

        // Sound and particles play now, before any block of the dig changes.
        level.m_6263_(null, cx, cy, cz, MainSounds.KI_EXPLOSION_IMPACT.get(), SoundSource.HOSTILE, 4.0F, 0.6F);
        level.m_8767_(MainParticles.KI_EXPLOSION.get(), centre.f_82479_, cy + 1, centre.f_82481_,
                0, 9.0, 0.0, 0.0, 1.0);
        level.m_8767_(MainParticles.DUST.get(), centre.f_82479_, cy + 1, centre.f_82481_,
                160, 6.0, 2.0, 6.0, 0.02);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()), centre.f_82479_,
                cy + 2, centre.f_82481_, 400, RADIUS * 0.5, 2.0, RADIUS * 0.5, 0.3);
        DMZSparking.LOGGER.info("[Story] strike at {}: {} edits queued, {} a tick; {} wild animal(s) on the disc did not survive.",
                ground, edits.size(), EDITS_PER_TICK, fallen);
        // With zero slopes the stage is always floor(cy) + 1, 21.5 blocks south, whatever the
        // radius.
        return stage(ground, 0.0, 0.0);
    }
}
