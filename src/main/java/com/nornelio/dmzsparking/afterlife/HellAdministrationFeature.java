/*
 * Places, during world generation in the Otherworld only, the part of the administration building,
 * the quarters and the connecting ways that falls inside the current chunk, with the buildings
 * widened by MARGIN on every side. For each site it first asks HellSiteRecord whether the site is
 * free and skips it when it is not or when judging fails. It then writes blocks, and for the
 * administration it also spawns the gatekeepers. Block states come from a table built once per
 * Part when the class loads. The result is true when any block or guard was placed.
 */
package com.nornelio.dmzsparking.afterlife;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Legt in der Otherworld die Verwaltung, die Viertel und die Wege an, jeweils nur den Teil, der in den Chunk samt
 * Rand fällt.
 */
public final class HellAdministrationFeature extends Feature<NoneFeatureConfiguration> {

    /** Rand um den Chunk, in dem noch gebaut wird. */
    static final int MARGIN = 8;

    /** Ein Blockstate je Teil, einmal vorab erzeugt. */
    private static final BlockState[] STATES = new BlockState[HellAdministration.Part.values().length];

    static {
        // Fills STATES by ordinal, so state(part) is a plain array read. This block comes after
        // the STATES assignment and runs after it, so every dmz registry lookup happens here, at
        // class load.
        for (HellAdministration.Part p : HellAdministration.Part.values()) {
            STATES[p.ordinal()] = make(p);
        }
    }

    public HellAdministrationFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    /**
     * Returns false outside the Otherworld without touching anything. Otherwise the summed count
     * of blocks and guards from the three steps decides the result.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        ServerLevel server = level.m_6018_();
        if (!HellSiteRecord.isOtherworld(server)) {
            return false;
        }
        // The working area is the chunk grown by MARGIN on each side. For chunk (0, 0), which
        // covers x 0..15, x runs from -8 to 23, and z likewise. Areas of neighbouring chunks
        // overlap by 16 blocks, and place skips positions whose state already matches.
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        int minX = chunk.m_45604_() - MARGIN;
        int maxX = chunk.m_45608_() + MARGIN;
        int minZ = chunk.m_45605_() - MARGIN;
        int maxZ = chunk.m_45609_() + MARGIN;

        int written = 0;

        /* Verwaltung bei (0, -600), samt Torwächtern. */
        HellSiteRecord.Decision administration = decision(context, server, chunk,
                HellSiteRecord.ADMINISTRATION, minX, maxX, minZ, maxZ);
        // Null means the administration square misses the area, is not free, or could not be
        // judged.
        if (administration != null) {
            long start = System.nanoTime();
            int n = place(level, 0, -600,
                    administration.floor(), minX, maxX, minZ, maxZ, 2);
            // Guards are added to n, so both the log line and the return value include them.
            n += gatekeepers(level, server, chunk, administration.floor());
            DMZSparking.LOGGER.info("[Hell] administration: chunk {} {} laid, {} blocks in {} ms.",
                    chunk.f_45578_, chunk.f_45579_, n, (System.nanoTime() - start) / 1_000_000L);
            written += n;
        }

        /* Jedes Viertel, dessen Ort frei ist. */
        for (HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            HellSiteRecord.Decision d = decision(context, server, chunk,
                    HellSiteRecord.site(q), minX, maxX, minZ, maxZ);
            if (d == null) continue;
            long start = System.nanoTime();
            int n = HellQuarters.place(level, q, q.anchorX, q.anchorZ, d.floor(), HellBlood.source(),
                    2, minX, maxX, minZ, maxZ);
            DMZSparking.LOGGER.info("[Hell] {}: chunk {} {} laid, {} blocks in {} ms.",
                    q.id, chunk.f_45578_, chunk.f_45579_, n, (System.nanoTime() - start) / 1_000_000L);
            written += n;
        }

        // Ways use the bare chunk without MARGIN and are laid after all buildings.
        written += ways(context, server, chunk);

        return written > 0;
    }

    /**
     * Legt die Wege in diesem Chunk, zu jedem Viertel, dessen Ort und der der Verwaltung frei sind.
     */
    private static int ways(FeaturePlaceContext<NoneFeatureConfiguration> context, ServerLevel server, ChunkPos chunk) {
        int minX = chunk.m_45604_();
        int maxX = chunk.m_45608_();
        int minZ = chunk.m_45605_();
        int maxZ = chunk.m_45609_();
        List<HellQuarters.Quarter> laid = new ArrayList<>();
        for (HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            if (!HellWays.touches(q, minX, maxX, minZ, maxZ)) continue;
            // A way needs both its quarter and the administration to be free. free() judges the
            // whole site regardless of the area, so a way piece can be laid in a chunk that
            // touches neither building. The administration is judged again for each quarter whose
            // way touches the chunk.
            if (!free(context, server, chunk, HellSiteRecord.ADMINISTRATION)) continue;
            if (!free(context, server, chunk, HellSiteRecord.site(q))) continue;
            laid.add(q);
        }
        return HellWays.lay(context.m_159774_(), laid, 0, 0, minX, maxX, minZ, maxZ, 2);
    }

    /**
     * Ob der Ort bebaut werden darf, unabhängig davon, ob er diesen Chunk berührt.
     */
    private static boolean free(FeaturePlaceContext<NoneFeatureConfiguration> context, ServerLevel server,
                                ChunkPos chunk, HellSiteRecord.Site site) {
        // With the full int range as area, touches holds for any site, so only the freedom check
        // decides.
        return decision(context, server, chunk, site, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE) != null;
    }

    /**
     * Die Entscheidung für den Ort, wenn er den Bereich berührt und frei ist, sonst null. Scheitert das Urteil, bleibt
     * der Ort aus.
     */
    private static HellSiteRecord.Decision decision(FeaturePlaceContext<NoneFeatureConfiguration> context,
                                                    ServerLevel server, ChunkPos chunk, HellSiteRecord.Site site,
                                                    int minX, int maxX, int minZ, int maxZ) {
        // The square test comes first, so a site away from the area is never judged.
        if (!touches(site, minX, maxX, minZ, maxZ)) return null;
        try {
            HellSiteRecord.Decision d = HellSiteRecord.of(server, context.m_159775_(),
                    server.m_7726_().m_214994_(), site);
            // A Decision that is not free becomes null, the same as a miss.
            return d.free() ? d : null;
        } catch (RuntimeException e) {
            // Any RuntimeException while judging is logged with the site key and chunk and then
            // swallowed. The caller sees null and places nothing for this site, and the other
            // sites go on.
            DMZSparking.LOGGER.error("[Hell] the {} site could not be judged at chunk {} - left out.",
                    site.key(), chunk, e);
            return null;
        }
    }

    /**
     * Stellt die Torwächter vor der Verwaltung auf, deren Platz in diesem Chunk liegt: der erste ist Goz, die übrigen
     * Mez.
     */
    private static int gatekeepers(WorldGenLevel level, ServerLevel server, ChunkPos chunk, int floor) {
        int set = 0;
        for (int i = 0; i < HellQuarters.GATEKEEPERS.length; i++) {
            // Gate positions are offsets from the administration centre (0, -600). Only positions
            // inside the bare chunk, without MARGIN, are used, so each position falls in exactly
            // one chunk and only that chunk's pass creates its guard.
            int x = 0 + HellQuarters.GATEKEEPERS[i][0];
            int z = -600 + HellQuarters.GATEKEEPERS[i][1];
            if (x < chunk.m_45604_() || x > chunk.m_45608_()) continue;
            if (z < chunk.m_45605_() || z > chunk.m_45609_()) continue;
            // Index 0 takes the Goz entity type and every later index the Mez type. The created
            // entity is cast to HellGuard.
            HellGuard guard = (HellGuard) ((EntityType<?>) (i == 0 ? HellFigures.GOZ : HellFigures.MEZ)
                    .get()).m_20615_(server);
            // When creating the entity yields null, that slot is skipped.
            if (guard == null) continue;
            // The guard stands in the middle of its block, one above floor, with all three angles
            // set to zero.
            guard.m_7678_(x + 0.5, floor + 1, z + 0.5, 0.0F, 0.0F);
            guard.m_5616_(0.0F);
            guard.m_5618_(0.0F);
            // Only guards the level accepts are counted and logged.
            if (level.m_7967_(guard)) {
                set++;
                DMZSparking.LOGGER.info("[Hell] {} stands at the gate, {} {} {}.",
                        guard.kind().name, x, floor + 1, z);
            }
        }
        return set;
    }

    /** Ob das Quadrat des Ortes den Bereich schneidet. */
    static boolean touches(HellSiteRecord.Site site, int minX, int maxX, int minZ, int maxZ) {
        // Squares are inclusive. A site at x 100 with half 10 covers 90..110, so an area with minX
        // 111 misses it and one with minX 110 touches it.
        int h = site.half();
        return maxX >= site.x() - h && minX <= site.x() + h
                && maxZ >= site.z() - h && minZ <= site.z() + h;
    }

    /**
     * Baut die Verwaltung um (tx, tz) auf dem Boden floor, soweit sie im Bereich liegt, und füllt darunter Luft und
     * ersetzbare Blöcke mit Fundament auf.
     *
     * @return die Zahl der gesetzten Blöcke
     */
    static int place(LevelAccessor level, int tx, int tz, int floor,
                     int minX, int maxX, int minZ, int maxZ, int flags) {
        // The building is a fixed 49-block square, tx-24..tx+24 on both axes, intersected with the
        // area. For tz -600 and a chunk area of z -616..-585, the whole area lies inside
        // -624..-576, so all of it is visited.
        int half = 24;
        int written = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both ends are clamped to the level's height limits, so a floor near either limit writes
        // nothing outside the world.
        int topY = Math.min(HellAdministration.TOP, level.m_151558_() - 1);
        int bottomY = Math.max(level.m_141937_(), floor - HellAdministration.FOUNDATION_DEPTH);

        for (int x = Math.max(minX, tx - half); x <= Math.min(maxX, tx + half); x++) {
            for (int z = Math.max(minZ, tz - half); z <= Math.min(maxZ, tz + half); z++) {
                /* Das Gebäude; nur was abweicht wird gesetzt. */
                for (int y = Math.max(floor, level.m_141937_()); y <= topY; y++) {
                    // x and z are passed relative to the centre, y as an absolute height with
                    // floor as reference.
                    HellAdministration.Part part = HellAdministration.part(x - tx, y, z - tz, floor);
                    // KEEP leaves whatever is there; FOUNDATION is written only by the downward
                    // loop below.
                    if (part == HellAdministration.Part.KEEP || part == HellAdministration.Part.FOUNDATION) {
                        continue;
                    }
                    BlockState want = state(part);
                    // pos is moved first and then reused by the write, so the order of these two
                    // calls matters. Equal states are neither written nor counted.
                    if (!level.m_8055_(pos.m_122178_(x, y, z)).equals(want)) {
                        level.m_7731_(pos, want, flags);
                        written++;
                    }
                }

                /* Fundament nach unten, bis ein fester Block erreicht ist. */
                BlockState foundation = state(HellAdministration.Part.FOUNDATION);
                // Goes from just below floor down to at most FOUNDATION_DEPTH blocks. Blocks
                // already in the foundation state are stepped over, so a later pass continues
                // below an earlier fill; BRICK shares that state and is passed over too. The first
                // block that is neither air nor replaceable ends the column.
                for (int y = floor - 1; y >= bottomY; y--) {
                    BlockState here = level.m_8055_(pos.m_122178_(x, y, z));
                    if (here.equals(foundation)) continue;
                    if (here.m_60795_() || here.m_247087_()) {
                        level.m_7731_(pos, foundation, flags);
                        written++;
                    } else break;
                }
            }
        }
        return written;
    }

    static BlockState state(HellAdministration.Part part) {
        return STATES[part.ordinal()];
    }

    /**
     * The switch expression over the enum has no default, so every Part must have a case here or
     * the class does not compile. Several parts share a state: KEEP and AIR, PAVING and PARAPET,
     * FOUNDATION and BRICK, BLOOD and WATER.
     */
    private static BlockState make(HellAdministration.Part part) {
        return switch (part) {
            case KEEP, AIR -> Blocks.f_50016_.m_49966_();
            case FOUNDATION -> Blocks.f_50735_.m_49966_();
            case PLINTH -> Blocks.f_50472_.m_49966_();
            case PAVING, PARAPET -> Blocks.f_50714_.m_49966_();
            case WALL -> Blocks.f_50333_.m_49966_();
            case PILLAR -> Blocks.f_50504_.m_49966_();
            case BEAM_X -> Blocks.f_220835_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
            case BEAM_Z -> Blocks.f_220835_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
            case ROOF -> Blocks.f_50292_.m_49966_();
            case GLASS -> Blocks.f_50058_.m_49966_();
            case LIGHT -> Blocks.f_50141_.m_49966_();
            case LANTERN -> Blocks.f_50681_.m_49966_();
            // Same block as LANTERN, with one boolean property set to true.
            case HANGING_LANTERN -> Blocks.f_50681_.m_49966_()
                    .m_61124_(LanternBlock.f_153459_, true);
            case CHAIN -> Blocks.f_50184_.m_49966_();
            case CARPET -> Blocks.f_50350_.m_49966_();
            case COUNTER -> Blocks.f_220865_.m_49966_();
            case COUNTER_TOP -> Blocks.f_50650_.m_49966_();
            case CORE -> Blocks.f_50283_.m_49966_();
            case STAIR_NORTH -> stair(Direction.NORTH);
            case STAIR_EAST -> stair(Direction.EAST);
            case STAIR_SOUTH -> stair(Direction.SOUTH);
            case STAIR_WEST -> stair(Direction.WEST);
            /* Blöcke aus Dragon Minez, mit Vanilla-Ersatz. */
            case HELL_STONE -> dmz("hell_stone", Blocks.f_50734_);
            case HELL_DEEPSTONE -> dmz("hell_deepstone", Blocks.f_50730_);
            case BRICK -> Blocks.f_50735_.m_49966_();
            // BARS_X and BARS_Z each set a different pair of connection properties to true.
            case BARS_X -> Blocks.f_50183_.m_49966_()
                    .m_61124_(IronBarsBlock.f_52310_, true)
                    .m_61124_(IronBarsBlock.f_52312_, true);
            case BARS_Z -> Blocks.f_50183_.m_49966_()
                    .m_61124_(IronBarsBlock.f_52309_, true)
                    .m_61124_(IronBarsBlock.f_52311_, true);
            case BONE -> Blocks.f_50453_.m_49966_();
            case BLOOD, WATER -> Blocks.f_49990_.m_49966_();
            case AZALEA -> Blocks.f_152471_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            case BIRCH_POST -> Blocks.f_50006_.m_49966_();
            case ICE -> Blocks.f_50126_.m_49966_();
            case PACKED_ICE -> Blocks.f_50354_.m_49966_();
            case BLUE_ICE -> Blocks.f_50568_.m_49966_();
            case SNOW -> Blocks.f_50127_.m_49966_();
            case SOUL_LANTERN -> Blocks.f_50682_.m_49966_();
            case SOUL_GLASS -> Blocks.f_50204_.m_49966_();
            case IRON -> Blocks.f_50075_.m_49966_();
            case COPPER -> Blocks.f_152578_.m_49966_();
            case SLAB -> Blocks.f_50405_.m_49966_();
            case TRUNK -> Blocks.f_220832_.m_49966_();
            case BRANCH_X -> Blocks.f_220832_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
            case BRANCH_Z -> Blocks.f_220832_.m_49966_()
                    .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z);
            case LEAVES -> Blocks.f_152470_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
            case COCOON -> Blocks.f_50046_.m_49966_();
            case GRASS -> Blocks.f_50440_.m_49966_();
            case MOSS -> Blocks.f_152544_.m_49966_();
            case AMARYLLIS -> dmz("amaryllis_flower", Blocks.f_50116_);
            case MARIGOLD -> dmz("marigold_flower", Blocks.f_50117_);
            case CHRYSANTHEMUM -> dmz("chrysanthemum_flower", Blocks.f_50120_);
            case POPPY -> Blocks.f_50112_.m_49966_();
            case DANDELION -> Blocks.f_50111_.m_49966_();
        };
    }

    /** Der Block aus Dragon Minez, oder der Ersatz, wenn er fehlt. */
    private static BlockState dmz(String id, Block fallback) {
        // An unknown id, or a lookup answered with the block that KEEP and AIR map to, falls back.
        // The result is the chosen block's default state.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dragonminez", id));
        return (block == null || block == Blocks.f_50016_ ? fallback : block).m_49966_();
    }

    private static BlockState stair(Direction rises) {
        // Only the facing property changes from the default state.
        return Blocks.f_50284_.m_49966_().m_61124_(StairBlock.f_56841_, rises);
    }
}
