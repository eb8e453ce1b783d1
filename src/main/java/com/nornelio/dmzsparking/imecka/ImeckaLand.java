package com.nornelio.dmzsparking.imecka;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The ground of Imecka.
 *
 * <p>A {@link ImeckaLand#FLAT_R flat circle} round the middle, blended out over
 * {@link ImeckaLand#BLEND} blocks into dunes, table rocks and canyons. The shape is pure and
 * tested without a world.</p>
 */
public final class ImeckaLand extends Feature<NoneFeatureConfiguration> {

    /** The radius of the flat ground round the middle. */
    static final int FLAT_R = 360;

    /** The blend back to the rough land. */
    static final int BLEND = 50;

    /** Ripples only appear beyond this distance from the middle. */
    static final int RIPPLES_FROM = 300;

    /** The height of the flat ground. */
    static final int GROUND = 63;

    /** The bands a table rock wears, by level, from the bottom up. */
    private static final BlockState[] LAYERS = {
            Blocks.f_50062_.m_49966_(),
            Blocks.f_50471_.m_49966_(),
            Blocks.f_50062_.m_49966_(),
            Blocks.f_50064_.m_49966_(),
    };

    public ImeckaLand() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    /** A stable 0..1 for a cell, from its coordinates alone. */
    static double hash(int i, int j) {
        // Uses only i and j, so the same cell always gets the same value, whatever the seed or
        // call order.
        long s = i * 374761393L + j * 668265263L;
        s = (s ^ (s >>> 13)) * 1274126177L;
        s = s ^ (s >>> 16);
        // The low 24 bits are divided by 2^24, so the result lies in 0 ≤ v < 1. For example,
        // 0xFFFFFF gives 16777215/16777216.
        return (s & 0xFFFFFF) / (double) (1 << 24);
    }

    /** The rolling dunes. */
    static double dunes(int x, int z) {
        // The amplitudes sum to at most 1.6, so after rounding the dunes move the ground by at
        // most about 2 blocks.
        return 0.9 * Math.sin(x * 0.09) * Math.cos(z * 0.07)
                + 0.7 * Math.sin((x + 2 * z) * 0.05);
    }

    /**
     * Table rocks: at most one in each 46-block cell, in about half the cells, with a wobbly
     * outline and a stepped flat top. Neighbouring cells are sampled too, so a rock may reach
     * across a cell border.
     */
    static int mesa(int x, int z) {
        int top = 0;
        // floorDiv puts negative coordinates in the right cell, for example x = -1 falls in cell
        // -1 rather than 0.
        int cellI0 = Math.floorDiv(x, 46);
        int cellJ0 = Math.floorDiv(z, 46);
        // A rock's centre lies 9.2 to 36.8 blocks into its cell, and its reach is at most 22 ×
        // 1.23 ≈ 27. So it can cross into a neighbouring cell but never two cells over.
        for (int i = cellI0 - 1; i <= cellI0 + 1; i++) {
            for (int j = cellJ0 - 1; j <= cellJ0 + 1; j++) {
                // A cell whose hash is above 0.5 holds no rock, which leaves about half the cells
                // empty.
                if (hash(i, j) > 0.50) {
                    continue;
                }
                // The offsets 17, 29, 5, 11 and 3 give each property its own hash, so position,
                // size and height vary independently.
                double cx = i * 46 + 46.0 * (0.2 + 0.6 * hash(i + 17, j));
                double cz = j * 46 + 46.0 * (0.2 + 0.6 * hash(i, j + 29));
                double r = 7 + 15 * hash(i + 5, j + 7);
                double h = 14 + 22 * hash(i + 11, j + 3);
                double ang = Math.atan2(z - cz, x - cx);
                double bulge = ang * 4 + i;
                double cc = ang * 9 + j;
                double rr = Math.hypot(x - cx, z - cz) / (r * (1 + 0.15 * Math.sin(bulge) + 0.08 * Math.sin(cc)));
                if (rr < 1.0) {
                    // the rock rises in seven flat steps towards its middle
                    int step = (int) (rr * 7);
                    // For h = 28, the middle (step 0) stands 28 high. At rr = 0.9, step 6 leaves
                    // 4.
                    top = Math.max(top, (int) (h * (1 - step / 7.0)));
                }
            }
        }
        // Where rocks overlap, the tallest wins. A result of 0 means no rock.
        return top;
    }

    /**
     * Gashes in the ground: where the wave is near zero the surface is cut down, up to 14
     * blocks deep.
     */
    static int canyon(int x, int z) {
        double ridge = Math.abs(Math.sin(x * 0.0105 + 2.2 * Math.sin(z * 0.0071)) + 0.35 * Math.sin(z * 0.013 + 1.3));
        // Depth is 14 where ridge is 0, 7 at 0.035, and 0 from 0.07 up.
        return ridge < 0.07 ? (int) Math.round((0.07 - ridge) / 0.07 * 14) : 0;
    }

    /**
     * The shape of the ground, pure - the test walks it without a world. Out past the flat circle
     * it gets rough: dunes, table rocks and canyons, blended in over {@link #BLEND} blocks.
     */
    static int height(int x, int z) {
        double dist = Math.hypot(x, z);
        if (dist < FLAT_R) {
            return GROUND;
        }
        // t rises from 0 at 360 to 1 at 410. At a distance of 385, t is 0.5, so half of the rough
        // height applies.
        double t = Math.min(1.0, (dist - FLAT_R) / BLEND);
        return GROUND + (int) Math.round(t * (dunes(x, z) + mesa(x, z) - canyon(x, z)));
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        // Outside the Imecka dimension nothing is placed.
        if (level.m_6018_().m_46472_() != Imecka.IMECKA) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(ctx.m_159777_());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                int colH = height(x, z);
                // Only columns at least 2 above GROUND that stand on a table rock get the bands.
                boolean canyonWall = colH - GROUND >= 2 && mesa(x, z) > 0;
                // ripple stripes on the surface, away from the middle
                boolean sandy = Math.hypot(x, z) > RIPPLES_FROM
                        && Math.floorMod((int) (100 * (dunes(x, z) * 3 + 0.015 * x)), 100) < 13;

                // Fills from y = 1 up to the surface. Nothing is placed at y = 0 or below.
                for (int y = 1; y <= colH; y++) {
                    BlockState state;
                    // table rocks are banded by level above the flat ground
                    if (canyonWall && y > GROUND) {
                        // y / 2 makes each band two blocks tall, and the four layers repeat every
                        // 8 blocks.
                        state = LAYERS[Math.floorMod(y / 2, LAYERS.length)];
                    } else if (y == colH) {
                        state = sandy ? Blocks.f_50062_.m_49966_() : Blocks.f_49992_.m_49966_();
                    } else if (y > colH - 3) {
                        // The two blocks under the surface use the non-sandy top block, and
                        // everything deeper uses the other one.
                        state = Blocks.f_49992_.m_49966_();
                    } else {
                        state = Blocks.f_50062_.m_49966_();
                    }
                    level.m_7731_(pos.m_122178_(x, y, z), state, 2);
                }
            }
        }
        return true;
    }

    /** Checks the shape; no world needed. Returns what is wrong. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();

        for (int[] green : new int[][]{{0, 0}, {128, 128}, {-140, 20}, {0, -149}}) {
            if (height(green[0], green[1]) != GROUND) {
                out.add("imecka land: the capital's ground is not flat at " + green[0] + "/" + green[1]);
            }
        }

        int jump = 0;
        for (int x = FLAT_R - 2; x < FLAT_R + BLEND + 2; x++) {
            jump = Math.max(jump, Math.abs(height(x + 1, 3) - height(x, 3)));
        }

        boolean mesas = false;
        boolean canyons = false;
        // Coarse steps of 7 and 13 sample a 4000-block square, and the loops stop as soon as both
        // rocks and canyons have been found.
        for (int x = -2000; x <= 2000 && !(mesas && canyons); x += 7) {
            for (int z = -2000; z <= 2000 && !(mesas && canyons); z += 13) {
                // Only rocks beyond 410 count, which is past the whole blend.
                mesas |= Math.hypot(x, z) > 410 && mesa(x, z) > 10;
                canyons |= canyon(x, z) > 6;
            }
        }
        if (!mesas || !canyons) {
            out.add("imecka land: no table rocks or no canyons in 2000 blocks round the middle");
        }

        if (hash(3, 4) != hash(3, 4) || hash(3, 4) < 0 || hash(3, 4) >= 1) {
            out.add("imecka land: the hash is not a pure 0..1 function");
        }
        return out;
    }
}
