package com.nornelio.dmzsparking.vegeta;

import java.util.concurrent.ConcurrentHashMap;

/** Coarse terrain for the far road plan, read from the noise router's
 *  final density: per column the ground height and whether it counts as
 *  wet, packed as {@code (ground + 64) << 1 | wet}. Lattice columns are
 *  kept in the {@link FarRoadStore}, other columns in a bounded map. */
final class CoarseTerrain implements FarRoadPlan.Coarse {

    /** Lattice spacing and step of the downward solidity scan. */
    static final int STRIDE = 16;

    /** How far below the water line ground must lie to count as wet. */
    static final int WET_MARGIN = 2;

    /** How far above sea level ground may lie and still be checked for a
     *  water biome. */
    static final int RIVER_BANK = 1;

    /** Size at which the off-lattice cache is cleared. */
    static final int LOOSE_MAX = 100_000;

    // Biomes that make a dry column read as wet.
    private static final net.minecraft.resources.ResourceLocation SEA =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "dmzsparking", "vegeta_sea");

    private static final net.minecraft.resources.ResourceLocation RIVER =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "dmzsparking", "vegeta_river");

    private final net.minecraft.world.level.levelgen.DensityFunction density;

    private final net.minecraft.world.level.biome.BiomeSource biomes;

    private final net.minecraft.world.level.levelgen.RandomState random;

    private final int seaLevel;

    private final int minY;

    private final int maxY;

    private final FarRoadStore store;

    /** Cache of off-lattice columns. */
    private final java.util.Map<Long, Short> loose =
            new ConcurrentHashMap<>();

    CoarseTerrain(
            net.minecraft.world.level.levelgen.RandomState random,
            net.minecraft.world.level.biome.BiomeSource biomes,
            int seaLevel,
            int minY,
            int maxY,
            FarRoadStore store
    ) {
        density = random.m_224578_().f_209391_();
        this.random = random;
        this.biomes = biomes;
        this.seaLevel = seaLevel;
        this.minY = minY;
        this.maxY = maxY;
        this.store = store;
    }

    @Override
    public int height(int x, int z) {
        // Example: a packed 269 is ground 134 - 64 = 70, wet.
        return (value(x, z) >> 1) - 64;
    }

    @Override
    public boolean wet(int x, int z) {
        return (value(x, z) & 1) != 0;
    }

    @Override
    public int sea() {
        return seaLevel;
    }

    private short value(int x, int z) {
        // Only multiples of 16 on both axes use the store. For them x / STRIDE is exact, so -32
        // maps to -2.
        boolean onLattice = (x & 15) == 0 && (z & 15) == 0;
        if (onLattice) {
            short v = store.lattice(x / STRIDE, z / STRIDE);
            // -1 is read as nothing stored yet for this lattice point.
            if (v != -1) {
                return v;
            }
        } else {
            // x fills the high 32 bits and masked z the low 32, so a negative z cannot spill into
            // x.
            Short v = loose.get((long) x << 32 | (z & 0xFFFFFFFFL));
            if (v != null) {
                return v;
            }
        }
        short v = compute(x, z);
        if (onLattice) {
            store.lattice(x / STRIDE, z / STRIDE, v);
        } else {
            // The size check and the put are separate steps, so concurrent callers can push the
            // map slightly past LOOSE_MAX before it is emptied.
            if (loose.size() > LOOSE_MAX) {
                loose.clear();
            }
            loose.put((long) x << 32 | (z & 0xFFFFFFFFL), v);
        }
        return v;
    }

    private boolean solid(int x, int y, int z) {
        return density.m_207386_(
                new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(x, y, z)) > 0.0;
    }

    /** Ground height and wet flag of one column, packed. */
    private short compute(int x, int z) {
        int hi = maxY - 1;
        int lo = Integer.MIN_VALUE;
        // Probes run every 16 blocks from maxY - 16 down. hi starts at maxY - 1, which is never
        // probed. Example: maxY 320 and a solid probe at 304 leave 305..319 to the search below.
        for (int y = maxY - STRIDE; y >= minY; y -= STRIDE) {
            if (solid(x, y, z)) {
                lo = y;
                break;
            }
            hi = y;
        }
        int ground;
        if (lo == Integer.MIN_VALUE) {
            ground = minY - 1;
        } else {
            // Narrow down to the top solid block between the last open and
            // the first solid probe.
            while (hi - lo > 1) {
                // lo stays solid and hi open until they touch, so ground is a solid block under an
                // open one. With several layers between two probes it may be the top of any of
                // them.
                int mid = (hi + lo) >> 1;
                if (solid(x, mid, z)) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            ground = lo;
        }
        // With sea level 63 and margin 2, ground at 59 or lower is wet.
        boolean wet = ground < seaLevel - 1 - WET_MARGIN;
        if (wet) {
            // Look for solid ground above the found one, from just over sea
            // level down, and climb to its top.
            for (int y = seaLevel + 1; y > ground + 1; y -= 2) {
                if (solid(x, y, z)) {
                    int top = y;
                    for (int k = 0; k < 16 && solid(x, top + 1, z); k++) {
                        top++;
                    }
                    ground = top;
                    wet = ground < seaLevel - 1 - WET_MARGIN;
                    break;
                }
            }
        }
        // Only ground up to one block above sea level reaches the biome lookup.
        if (!wet && ground <= seaLevel + RIVER_BANK) {
            // Dry ground near sea level still counts as wet in a water biome.
            net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> b = biomes.m_203407_(
                    net.minecraft.core.QuartPos.m_175400_(x),
                    net.minecraft.core.QuartPos.m_175400_(ground),
                    net.minecraft.core.QuartPos.m_175400_(z),
                    random.m_224579_()
            );
            wet = b.m_203373_(SEA) || b.m_203373_(RIVER);
        }
        // The + binds before the <<. Ground is clamped at -64 so the packed value never goes
        // negative at the low end; lower ground reads back as -64.
        return (short) (Math.max(ground, -64) + 64 << 1 | (wet ? 1 : 0));
    }
}
