package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <h2>A dry wasteland around a site</h2>
 * <p>Grass at the surface around a scene's site is turned into coarse dirt, sand or stone. The
 * pick depends on nothing but the position and the site, so dressing the same site a second time
 * gives the same picture.</p>
 */
public final class SceneDressing {

    /** Share of the grass that turns to coarse dirt. */
    static final double COARSE_DIRT = 0.10;

    /** Share of the grass that turns to sand. */
    static final double SAND = 0.05;

    /** A rare stone, so the floor is not all one texture. */
    static final double STONE = 0.02;

    private SceneDressing() {}

    /**
     * The stand-in for grass at this spot, or {@code null} where it stays grass. {@code roll} puts
     * every position on a line between 0 and 1, and each block owns its interval of it.
     */
    public static BlockState paprikaBlock(double roll) {
        // The bands are cumulative: a roll below 0.10 gets the COARSE_DIRT block, 0.10 up to 0.15
        // the SAND block, and 0.15 up to 0.17 the STONE block. Everything from 0.17 up, about 83%,
        // stays grass. Changing one share shifts every band after it.
        if (roll < COARSE_DIRT) return Blocks.f_50546_.m_49966_();
        if (roll < COARSE_DIRT + SAND) return Blocks.f_49992_.m_49966_();
        if (roll < COARSE_DIRT + SAND + STONE) return Blocks.f_50069_.m_49966_();
        return null;
    }

    /**
     * Dries the ground within {@code radius} of {@code centre}. Only grass blocks at the surface of
     * loaded chunks change; a plant standing on one goes with it, unless the grass becomes coarse
     * dirt.
     *
     * @return how many blocks changed, for the log.
     */
    public static int paprika(ServerLevel level, BlockPos centre, int radius) {
        int done = 0;
        long site = centre.m_121878_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // This keeps a disc rather than the square. A column counts only while dx² + dz² ≤
                // radius², so radius 0 touches just the centre column.
                if (dx * dx + dz * dz > radius * radius) continue;

                int x = centre.m_123341_() + dx;
                int z = centre.m_123343_() + dz;
                // Columns whose chunk lookup gives null are skipped, so dressing never reaches
                // past what is loaded.
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;

                int y = CrashSite.groundY(level, x, z);
                if (!level.m_8055_(at.m_122178_(x, y, z)).m_60713_(Blocks.f_50440_)) continue;

                // The roll depends only on x, z and the site's key. A second call therefore picks
                // the same again, finds the changed columns no longer grass, and changes nothing.
                BlockState next = paprikaBlock(roll(x, z, site));
                if (next == null) continue;
                // What grew on the grass goes with it.
                BlockState above = level.m_8055_(at.m_122178_(x, y + 1, z));
                // The plant above is cleared only when the new block is not the COARSE_DIRT one.
                // It is cleared before the ground beneath it changes.
                if (!above.m_60795_() && CrashSite.vegetation(above) && !next.m_60713_(Blocks.f_50546_)) {
                    level.m_7731_(at.m_122178_(x, y + 1, z), Blocks.f_50016_.m_49966_(), 18);
                }
                level.m_7731_(at.m_122178_(x, y, z), next, 18);
                done++;
            }
        }

        DMZSparking.LOGGER.info(
                "[Story] the site at {} dressed as a dry wasteland: {} blocks of dirt, sand and "
                        + "stone in radius {}.", centre, done, radius);
        return done;
    }

    /**
     * A position, nothing else, on a line: a hash of the column and the site's salt, read as 53 bits
     * of fraction so every block gets its own cut of 0-1. It gives the same answer when the site is
     * dressed a second time.
     */
    public static double roll(int x, int z, long seed) {
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL + seed;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The top 53 bits are scaled by 2^-53, so the result lies in [0, 1) and is never 1.0.
        return ((h >>> 11) & ((1L << 53) - 1)) * 0x1.0p-53;
    }
}
