package com.nornelio.dmzsparking.m2;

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
 * The ground of M-2: plates of Worley cells with seam lines between them. Inside the city's
 * square round the middle the ground sits lower, at UNDER; everywhere else at GROUND.
 */
public final class M2Land extends Feature<NoneFeatureConfiguration> {
    public M2Land() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    static final int GROUND = 63;
    static final int UNDER = 60;
    static final int CITY_HALF = 170;
    static final int CELL = 52;

    /**
     * Result lies in [0, 1). The long constants keep the mixing free of int overflow.
     */
    static double hash(int a, int b) {
        long h = a * 374761393L + b * 668265263L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / 16777216.0D;
    }

    /** Gap between the nearest and second-nearest cell centers (Worley F2 - F1); small near the seams. */
    static double seam(int x, int z) {
        // floorDiv maps negative coordinates to the right cell.
        int gx = Math.floorDiv(x, CELL), gz = Math.floorDiv(z, CELL);
        double best = Double.MAX_VALUE, second = Double.MAX_VALUE;
        for (int cx = gx - 1; cx <= gx + 1; cx++) for (int cz = gz - 1; cz <= gz + 1; cz++) {
            // Each cell's point stays inside its own cell because both offsets lie in [0, 1).
            double px = (cx + hash(cx, cz)) * CELL, pz = (cz + hash(cx + 9, cz + 3)) * CELL;
            double d = Math.hypot(x - px, z - pz);
            // A new nearest point demotes the old nearest to second, so second is always the
            // next-nearest seen so far.
            if (d < best) { second = best; best = d; }
            else if (d < second) second = d;
        }
        // Zero on a line equidistant from two points; never negative.
        return second - best;
    }

    /** Surface height: UNDER inside the city's square, GROUND outside it. */
    static int height(int x, int z) {
        // Strict comparison, so the lower square spans -169 to 169 and x = 170 is already GROUND.
        return Math.abs(x) < CITY_HALF && Math.abs(z) < CITY_HALF ? UNDER : GROUND;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        if (level.m_6018_().m_46472_() != M2.M2) return false;
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                int top = height(x, z);
                double s = seam(x, z);
                // The band threshold 7 ± 5 varies between 2 and 12. Only plates whose cell hash
                // exceeds 0.6 get bands, and those plates also fall in the > 0.5 branch away from
                // the bands.
                BlockState surface = s < 2.2D ? Blocks.f_50387_.m_49966_() // the seams' lines
                        : s < 7.0D + 5.0D * Math.sin(x * 0.17D) * Math.cos(z * 0.21D)
                                && hash(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL)) > 0.6D
                                ? Blocks.f_152544_.m_49966_() // wavy bands along the seams on some plates
                        : hash(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL)) > 0.5D
                                ? Blocks.f_50281_.m_49966_() : Blocks.f_50470_.m_49966_();
                for (int y = 1; y <= top; y++) {
                    // Everything below the surface block is one fill block.
                    BlockState fill = y == top ? surface : Blocks.f_50069_.m_49966_();
                    level.m_7731_(at.m_122178_(x, y, z), fill, 2);
                }
            }
        }
        return true;
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Lower ground inside the city's square, GROUND outside it.
        if (height(0, 0) != UNDER || height(CITY_HALF - 1, -CITY_HALF + 1) != UNDER
                || height(CITY_HALF, 0) != GROUND || height(0, -400) != GROUND)
            out.add("m-2 land: the ground under the city's templates or round them has the wrong height");
        // There are seams: within 300 blocks outside the city at least one plate border passes.
        boolean seams = false;
        // Walks z = 311 from x = 200 to 500 in steps of 3 until one seam point is found.
        for (int x = CITY_HALF + 30; x <= CITY_HALF + 330 && !seams; x += 3)
            seams = seam(x, 311) < 2.2D;
        if (!seams) out.add("m-2 land: no seam between the plates in 300 blocks");
        return out;
    }
}
