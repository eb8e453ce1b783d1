/*
 * A world-generation feature that runs only in the Vegeta dimension and hands each chunk to
 * FelslandForms.decorate, reporting success when decorate returns non-null. It supplies two
 * adapters. WorldSite gives the rock density at a column and decides whether a rectangle is free
 * of the valley, of structure starts in the covered chunks and of far ways. WorldLand finds ground
 * and water per column, caching each column for one call, and sets blocks only where the existing
 * state gives way. A failure while working out far ways rejects the rectangle and is logged the
 * first time only.
 */
package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Places the rock forms of the badlands and crags in the Vegeta dimension, chunk by chunk.
 */
public final class FelslandFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Biome keys tested in density; badlands is checked first and wins.
     */
    static final ResourceKey<Biome> BADLANDS = ResourceKey.m_135785_(Registries.f_256952_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_badlands"));
    static final ResourceKey<Biome> CRAGS = ResourceKey.m_135785_(Registries.f_256952_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_crags"));

    /** A failure to work out the far ways is logged only once. */
    private static volatile boolean reported;

    /** How far below the surface a column is searched for ground. */
    static final int SCAN = 48;

    /**
     * Block states by material number; place uses its material argument directly as an index, so
     * it must be 0 to 6.
     */
    private static final BlockState[] STATES = {
            Blocks.f_50016_.m_49966_(),
            Blocks.f_50352_.m_49966_(),
            Blocks.f_50301_.m_49966_(),
            Blocks.f_50299_.m_49966_(),
            Blocks.f_50293_.m_49966_(),
            Blocks.f_50287_.m_49966_(),
            Blocks.f_50546_.m_49966_()
    };

    public FelslandFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        // In any other dimension nothing is placed and false is returned.
        if (level.m_6018_().m_46472_() != VegetaWorldgen.VEGETA) return false;
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        VegetaGround valley = VegetaGround.get();
        // A new WorldLand is made per call, so its column cache lasts for one chunk's decoration
        // only.
        return FelslandForms.decorate(level.m_7328_(), chunk.f_45578_, chunk.f_45579_,
                new WorldSite(level, valley, context.m_159775_()), new WorldLand(level)) != null;
    }

    /**
     * How densely rock forms stand at a column: 2 in the badlands, 1 in the crags where the valley
     * regions give sector 3 with code 5, else 0.
     */
    static int density(Holder<Biome> biome, VegetaGround valley, int x, int z) {
        if (biome.m_203565_(BADLANDS)) return FelslandForms.DENSE;
        // Crags count only when valley regions are available and the column has sector 3 with the
        // CRAGS code.
        if (biome.m_203565_(CRAGS) && valley != null) {
            var c = valley.regions().column(x, z);
            if (c.sector() == 3 && c.code() == VegetaRegions.CRAGS) return FelslandForms.SPARSE;
        }
        return FelslandForms.NONE;
    }

    /** What the world tells a form about where it may stand. */
    private record WorldSite(WorldGenLevel level, VegetaGround valley, ChunkGenerator generator)
            implements FelslandForms.Site {

        @Override
        public int density(int x, int z) {
            // The biome is looked up at the worldgen surface height of the column.
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            return FelslandFeature.density(level.m_204166_(new BlockPos(x, y, z)), valley, x, z);
        }

        @Override
        public boolean free(int x0, int z0, int x1, int z1) {
            // The valley first.
            if (!FelslandSites.clearOfValley(valley, SliceCells.cells(), RoadClearance.columns(),
                    x0, z0, x1, z1)) return false;
            // Any structure started in the covered chunks keeps the form out.
            for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
                for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                    ChunkAccess c = level.m_6325_(cx, cz);
                    for (Map.Entry<Structure, LongSet> e : c.m_62769_().entrySet())
                        if (!e.getValue().isEmpty()) return false;
                }
            // Then the far ways, with a margin of three blocks around the form.
            List<FarRoadRules.Route> ways;
            try {
                // Routes are asked for over the rectangle widened by 3 on each side, so x 10 to 20
                // queries 7 to 23.
                ways = FarRoadNetwork.of(level.m_6018_(), generator).routes(
                        x0 - 3, z0 - 3, x1 + 3, z1 + 3);
            } catch (RuntimeException e) {
                // Every failure returns false; only the first one is logged.
                if (!reported) {
                    reported = true;
                    DMZSparking.LOGGER.error(
                            "[Vegeta] far ways could not be worked out for a rock form at {} {} - left out.",
                            x0, z0, e);
                }
                return false;
            }
            return FelslandSites.clearOfFarWays(ways, x0, z0, x1, z1);
        }
    }

    /** Column access to the world, with the columns cached per attempt. */
    private static final class WorldLand implements FelslandForms.Land {

        private final WorldGenLevel level;
        /**
         * Keys pack x high and z low like regionKey; values are {ground y, 1 if a fluid was met
         * else 0}.
         */
        private final Map<Long, int[]> columns = new HashMap<>();
        private final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        WorldLand(WorldGenLevel level) {
            this.level = level;
        }

        private int[] column(int x, int z) {
            return columns.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), k -> {
                // The scan starts one below the heightmap value and goes down to at most SCAN
                // blocks or the minimum build height, without inspecting bottom itself. With top
                // 100, y 100 to 53 is checked, and 52 is returned when nothing solid is found.
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                int bottom = Math.max(level.m_141937_(), top - SCAN);
                for (int y = top; y > bottom; y--) {
                    BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                    // A fluid ends the scan before the solidity tests, so water is reported at the
                    // fluid's height.
                    if (!s.m_60819_().m_76178_()) return new int[]{y, 1};
                    // Air, leaves, logs, replaceable and non-solid blocks are looked through.
                    if (s.m_60795_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                            || s.m_247087_() || !s.m_280555_()) continue;
                    // The first block that none of the look-through tests matches counts as
                    // ground, with no water.
                    return new int[]{y, 0};
                }
                return new int[]{bottom, 0};
            });
        }

        @Override
        public int ground(int x, int z) {
            return column(x, z)[0];
        }

        @Override
        public boolean water(int x, int z) {
            return column(x, z)[1] != 0;
        }

        @Override
        public boolean place(int x, int y, int z, int material, boolean inGround) {
            BlockState s = level.m_8055_(p.m_122178_(x, y, z));
            // Fluids, log blocks and the other listed states are never replaced, whether in ground
            // or above it.
            if (!s.m_60819_().m_76178_() || s.m_60713_(Blocks.f_50752_) || s.m_204336_(BlockTags.f_13106_)
                    || s.m_155947_()) return false;
            // Above ground only air, replaceable blocks and leaves give way.
            if (!inGround && !s.m_60795_() && !s.m_247087_()
                    && !s.m_204336_(BlockTags.f_13035_)) return false;
            // Returns whatever m_7731_ reports, so decorate learns whether the block was actually
            // set.
            return level.m_7731_(p, STATES[material], 2);
        }
    }
}
