package com.nornelio.dmzsparking.tuffle;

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
 * The ground of Tuffle: one flat square block in the middle, sunken craters, plain ground out to
 * a wavy edge and a raised plateau beyond it.
 */
public final class TuffleLand extends Feature<NoneFeatureConfiguration> {

    /**
     * Craters and the flat square sit below this level, and the plateau sits above it, so "above
     * GROUND" means plateau.
     */
    static final int GROUND = 63;
    static final int UNDER = GROUND - 3;
    static final int CRATER_FLOOR = GROUND - 23;
    /** Half the side of the flat square in the middle. */
    static final int CITY_HALF = 190;

    public TuffleLand() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    /** Where the plateau starts on a given row: a wavy line that bends east further south. */
    static double edge(int z) {
        // south stays 0 north of z = -20, so the edge bends only further south. At z = 80, south =
        // 100 and the edge moves about 100 blocks east.
        double south = Math.max(0, z + 20);
        // Away from that bend the edge stays within 142 ± 9.
        return 142.0 + 6.0 * Math.sin(z * 0.07) + 3.0 * Math.sin(z * 0.19) + south * south / 100.0;
    }

    /** Plateau height: above the old ground, with a slight wave. */
    static int plateau(int x, int z) {
        // The cast truncates toward zero, so the wave adds -2 to 2, and the top is about 78 to 82.
        return GROUND + 17 + (int) (2.0 * Math.sin(x * 0.2) * Math.cos(z * 0.15));
    }

    /** cx, cz, radius. */
    private static final int[][] CRATERS = {{112, 40, 24}, {-30, 168, 16}};

    static boolean crater(int x, int z) {
        for (int[] c : CRATERS) {
            if (Math.hypot(x - c[0], z - c[1]) < c[2]) {
                return true;
            }
        }
        return false;
    }

    /** The geometry alone, so it can be tested. Craters take precedence over the flat square. */
    static int height(int x, int z) {
        if (crater(x, z)) {
            return CRATER_FLOOR;
        }
        // Strict bounds make the square span -189 to 189; x = -190 is already plain ground.
        if (Math.abs(x) < CITY_HALF && Math.abs(z) < CITY_HALF) {
            return UNDER;
        }
        // The plateau can only appear outside the square, because the square is checked first.
        return x >= edge(z) ? plateau(x, z) : GROUND;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        // The feature places nothing, and reports false, in any world other than Tuffle.
        if (level.m_6018_().m_46472_() != Tuffle.TUFFLE) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                int top = height(x, z);
                boolean high = top > GROUND;
                // Cracks are the thin winding bands where the two warped sines nearly cancel.
                boolean crack = Math.abs(Math.sin(x * 0.043 + 1.6 * Math.sin(z * 0.031))
                        + Math.sin(z * 0.051 + 1.4 * Math.sin(x * 0.037))) < 0.045;

                BlockState surface;
                if (high) {
                    surface = Math.sin(x * 0.05) * Math.cos(z * 0.04) > 0.1
                            ? Blocks.f_50440_.m_49966_() : Blocks.f_50471_.m_49966_();
                } else if (crack) {
                    surface = Blocks.f_50299_.m_49966_();
                } else if (z > 130.0 + 12.0 * Math.sin(x * 0.04)) {
                    surface = Blocks.f_50440_.m_49966_();
                } else {
                    surface = Blocks.f_49992_.m_49966_();
                }
                // Columns are filled from y = 1 up to the top, and y = 0 is left untouched.
                for (int y = 1; y <= top; y++) {
                    // On the plateau, everything above the old ground level is one fill material.
                    BlockState s = y == top ? surface
                            : high && y > GROUND ? Blocks.f_50287_.m_49966_() : Blocks.f_50062_.m_49966_();
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.m_7731_(at.m_122178_(x, y, z), s, 2);
                }
            }
        }
        return true;
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (height(112, 40) != CRATER_FLOOR || height(0, 0) != UNDER
                || height(CITY_HALF - 1, -(CITY_HALF - 1)) != UNDER
                || height(-CITY_HALF, 0) != GROUND
                || height(400, -100) <= GROUND || height(CITY_HALF + 5, 400) != GROUND) {
            out.add("tuffle land: the ground under the templates, west of them or on the plateau has the wrong height");
        }
        return out;
    }
}
