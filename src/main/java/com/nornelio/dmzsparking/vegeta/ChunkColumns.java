package com.nornelio.dmzsparking.vegeta;

import java.util.Arrays;

import net.minecraft.world.level.levelgen.NoiseChunk;

/** Computes one chunk's column floors and surfaces in a single batched
 *  noise pass, with an empty beardifier and no blending. */
final class ChunkColumns {

    /** Beard-free NoiseChunk that exposes its interpolated block state. */
    private static final class Batch extends NoiseChunk {

        Batch(
                int cells,
                net.minecraft.world.level.levelgen.RandomState random,
                int x0,
                int z0,
                net.minecraft.world.level.levelgen.NoiseSettings ns,
                net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings,
                net.minecraft.world.level.levelgen.Aquifer.FluidPicker fluid
        ) {
            super(
                    cells,
                    random,
                    x0,
                    z0,
                    ns,
                    new net.minecraft.world.level.levelgen.Beardifier(
                            new it.unimi.dsi.fastutil.objects.ObjectArrayList().iterator(),
                            new it.unimi.dsi.fastutil.objects.ObjectArrayList().iterator()
                    ),
                    settings,
                    fluid,
                    net.minecraft.world.level.levelgen.blending.Blender.m_190153_()
            );
        }

        net.minecraft.world.level.block.state.BlockState state() {
            return m_209247_();
        }
    }

    /** Lava below y -54 (or below sea level, if that is lower), the
     *  settings' default fluid up to sea level everywhere else. */
    static net.minecraft.world.level.levelgen.Aquifer.FluidPicker fluidPicker(
            net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings
    ) {
        net.minecraft.world.level.levelgen.Aquifer.FluidStatus lava =
                new net.minecraft.world.level.levelgen.Aquifer.FluidStatus(
                        -54, net.minecraft.world.level.block.Blocks.f_49991_.m_49966_());
        int sea = settings.f_64444_();
        net.minecraft.world.level.levelgen.Aquifer.FluidStatus water =
                new net.minecraft.world.level.levelgen.Aquifer.FluidStatus(
                        sea, settings.f_64441_());
        // The picker reads only y. With sea level 63 lava fills y below -54; with sea level -60 it
        // fills only y below -60.
        return (x, y, z) -> y < Math.min(-54, sea) ? lava : water;
    }

    /** One chunk's columns as {@code [floor₀, surface₀, floor₁, ...]}
     *  indexed {@code ((z&15)<<4)|(x&15)}: {@code floor} is the topmost
     *  solid block (the level's min Y - 1 if there is none), {@code surface}
     *  the topmost non-air block, never below {@code floor}. The scan runs
     *  top down, cell by cell, and stops looking at a column once its floor
     *  is found. */
    static int[] chunk(
            net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> holder,
            net.minecraft.world.level.levelgen.Aquifer.FluidPicker fluid,
            net.minecraft.world.level.levelgen.RandomState random,
            net.minecraft.world.level.LevelHeightAccessor height,
            int cx,
            int cz
    ) {
        net.minecraft.world.level.levelgen.NoiseGeneratorSettings settings = holder.m_203334_();
        net.minecraft.world.level.levelgen.NoiseSettings ns =
                settings.f_64439_().m_224530_(height);
        int cellH = ns.m_189212_();
        int cellW = ns.m_189213_();
        int minY = ns.f_158688_();
        int minCellY = net.minecraft.util.Mth.m_14042_(minY, cellH);
        int cellCountY = net.minecraft.util.Mth.m_14042_(ns.f_64508_(), cellH);
        // Integer division. With a cell width of 4 the chunk is 4 cells across. A width that does
        // not divide 16 leaves the last columns unvisited, and they come out with floor and
        // surface both at min Y - 1.
        int cells = 16 / cellW; // cells across the chunk
        int x0 = cx * 16;
        int z0 = cz * 16;

        int[] floor = new int[256];
        int[] surface = new int[256];
        // Integer.MIN_VALUE means "not found yet". The scan and the packing below both test for
        // it, so it must never be a reachable block height.
        Arrays.fill(floor, Integer.MIN_VALUE);
        Arrays.fill(surface, Integer.MIN_VALUE);

        Batch nc = new Batch(cells, random, x0, z0, ns, settings, fluid);
        nc.m_188791_();
        for (int cellX = 0; cellX < cells; cellX++) {
            nc.m_188749_(cellX);
            for (int cellZ = 0; cellZ < cells; cellZ++) {
                // Cells, and the blocks within them, are walked from the top down. That way the
                // first non-air block met is the surface and the first solid one is the floor.
                for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                    nc.m_188810_(cellY, cellZ);
                    for (int yIn = cellH - 1; yIn >= 0; yIn--) {
                        // Example: minCellY -8, cell height 8, cellY 0 and yIn 7 give y = -57.
                        int y = (minCellY + cellY) * cellH + yIn;
                        nc.m_209191_(y, (double) yIn / cellH);
                        for (int xIn = 0; xIn < cellW; xIn++) {
                            int x = x0 + cellX * cellW + xIn;
                            nc.m_209230_(x, (double) xIn / cellW);
                            for (int zIn = 0; zIn < cellW; zIn++) {
                                int z = z0 + cellZ * cellW + zIn;
                                nc.m_209241_(z, (double) zIn / cellW);
                                // The low four bits pick the column, so x0 and z0 must be chunk
                                // aligned to fill 256 distinct slots. The &15 also maps negative
                                // coordinates into 0..15.
                                int i = (z & 15) << 4 | (x & 15);
                                // A finished column skips only the state read. The interpolation
                                // calls above still run for every block of the chunk.
                                if (floor[i] != Integer.MIN_VALUE) {
                                    continue; // floor already found
                                }
                                net.minecraft.world.level.block.state.BlockState st =
                                        nc.state();
                                if (st == null) {
                                    st = settings.f_64440_(); // default block
                                }
                                // This is tested before the floor, so a solid block met first sets
                                // surface and floor to the same y.
                                if (surface[i] == Integer.MIN_VALUE
                                        && !st.m_60795_()) {
                                    surface[i] = y;
                                }
                                if (st.m_280555_()) {
                                    floor[i] = y;
                                }
                            }
                        }
                    }
                }
            }
            nc.m_188804_();
        }
        nc.m_209248_();

        int[] out = new int[512];
        int min = height.m_141937_();
        for (int i = 0; i < 256; i++) {
            // A column with no solid block gets min Y - 1. Math.max then lifts a surface that was
            // never found to that same value.
            int f = floor[i] == Integer.MIN_VALUE ? min - 1 : floor[i];
            out[i * 2] = f;
            out[i * 2 + 1] = Math.max(surface[i], f);
        }
        return out;
    }

}
