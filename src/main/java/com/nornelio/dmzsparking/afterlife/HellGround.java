package com.nornelio.dmzsparking.afterlife;

import java.util.Arrays;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The ground of Hell for a site.
 *
 * <p>Hell has no template and no overworld surface, so the surface is picked from
 * what is generated: the median of nine columns around the anchor, so one mountain
 * or one pond does not decide the floor for the whole site.
 */
final class HellGround {

    /** The spacing of the nine probes around the anchor, in blocks. */
    static final int SPREAD = 20;

    private HellGround() {}

    /** The floor the site stands on: the median of the nine columns' tops. */
    static int ground(LevelHeightAccessor height, ChunkGenerator generator, RandomState random,
                      int anchorX, int anchorZ) {
        // Three offsets per axis (-SPREAD, 0, +SPREAD) give the nine probes that fill this array.
        int[] found = new int[9];
        int i = 0;
        for (int dx = -SPREAD; dx <= SPREAD; dx += SPREAD) {
            for (int dz = -SPREAD; dz <= SPREAD; dz += SPREAD) {
                NoiseColumn column = generator.m_214184_(anchorX + dx, anchorZ + dz, height, random);
                // The scan never goes below y=-64, even if the level reaches deeper.
                found[i++] = top(column, Math.max(height.m_141937_(), HellRules.WORLD_BOTTOM));
            }
        }
        return median(found);
    }

    /** The highest non-air block at or below y=91, or -14 if there is none above the bottom. */
    private static int top(NoiseColumn column, int bottom) {
        // Scans down from y=91; the bottom row itself is never tested.
        for (int y = HellAdministration.CLEAR_TOP; y > bottom; y--) {
            if (!column.m_183556_(y).m_60795_()) return y;
        }
        return -14;
    }

    /** The middle of nine is unmoved by any single outlier, by construction. */
    static int median(int[] values) {
        // Works on a copy, so the caller's array keeps its order.
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        // For nine values this is index 4. For example, tops {12,14,15,15,16,17,17,18,80} give 16;
        // the 80 has no effect.
        return sorted[sorted.length / 2];
    }
}
