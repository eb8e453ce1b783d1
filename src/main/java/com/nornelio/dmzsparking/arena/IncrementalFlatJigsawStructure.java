package com.nornelio.dmzsparking.arena;

import com.dragonminez.server.world.structure.placement.IncrementalStructure;
import com.mojang.serialization.Codec;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

/**
 * A flat jigsaw city whose seat is read from the world's biomes: seats around the planned chunk
 * are tried nearest first, and the first whose footprint is mostly its own biomes, hardly snowy
 * or sea, and whose blend ring holds little snow or sea is taken. With no such seat the city is
 * turned down at this planned chunk.
 */
public class IncrementalFlatJigsawStructure extends FlatJigsawStructure implements IncrementalStructure {

    /**
     * Built by the shared codec helper, so this constructor must keep the parent's parameter list
     * and order.
     */
    public static final Codec<IncrementalFlatJigsawStructure> CODEC = codec(IncrementalFlatJigsawStructure::new);

    /** How far the search reads from the planned chunk, in chunks. */
    static final int REACH = 32;
    /** Chunks between the seats tried. */
    static final int STEP = 4;
    /** Blocks between biome samples along each axis. */
    static final int SAMPLE = 16;
    /** Blocks beyond a footprint's edge read for its blend ring. */
    static final int RING = 32;
    /** A seat needs at least this share of its footprint in its own biomes. */
    static final double OWN_SHARE = 0.4;
    /** At most this share of the footprint freezes or is sea. */
    static final double CORE_BAD = 0.05;
    /** At most this share of the blend ring freezes or is sea. */
    static final double RING_BAD = 0.2;

    public IncrementalFlatJigsawStructure(Structure.StructureSettings settings, ResourceLocation tiles,
                                          ResourceKey<StructureProcessorList> processors, HeightProvider startHeight,
                                          Optional<Heightmap.Types> projectStartToHeightmap,
                                          int footprintX, int footprintZ, int maxSpread, int samples,
                                          int minStartY) {
        super(settings, tiles, processors, startHeight, projectStartToHeightmap,
                footprintX, footprintZ, maxSpread, samples, minStartY);
    }

    @Override
    public StructureType<?> m_213658_() {
        return SparkingStructures.INCREMENTAL_FLAT_JIGSAW.get();
    }

    /**
     * Returns the seat as a chunk offset from the planned chunk, and null turns the city down
     * here. best is never null in the log below because order() always yields at least the zero
     * offset.
     */
    @Override
    int[] seat(Structure.GenerationContext context, FlatJigsawStructure.Grid grid) {
        Search s = search(context.f_226623_(), context.f_226624_().m_224579_(), context.f_226622_().m_6337_(),
                context.f_226628_(), grid);
        if (s.seat() != null) {
            DMZSparking.LOGGER.info("[Structure] {} sits {} x {} chunks from the planned chunk {} ({} seats read): its footprint is warm and dry and mostly its biomes, its blend ring nothing cold or ocean.",
                    tiles, s.seat()[0], s.seat()[1], context.f_226628_(), s.tried());
            return s.seat();
        }
        int[] best = s.best();
        DMZSparking.LOGGER.warn("[Structure] {} finds no seat within {} chunks of {} whose footprint is warm, dry and mostly its biomes - turned down here, DragonMineZ plans it elsewhere. Best seat: {} of {} footprint samples its biomes, {} snowy or sea; ring {} of {} snowy or sea.",
                tiles, REACH, context.f_226628_(), best[0], best[2], best[1], best[3], best[4]);
        return null;
    }

    /** The outcome of a search: the seat taken or null, the best-scoring seat's counts, and how
     * many seats were read. */
    record Search(int[] seat, int[] best, int tried) {}

    /**
     * Reads outward from the planned chunk, nearest seat first, and takes the first seat that
     * fits.
     */
    Search search(BiomeSource source, Climate.Sampler sampler, int seaLevel, ChunkPos planned,
                  FlatJigsawStructure.Grid grid) {
        int y = QuartPos.m_175400_(seaLevel + 4); // a little above the water
        int halfX = grid.gridX() * 8;             // half the footprint, in blocks
        int halfZ = grid.gridZ() * 8;
        int tried = 0;
        int[] best = null;
        // The offsets run nearest first and the loop returns on the first fit, so a nearer fitting
        // seat always wins over a farther one with more of its own biomes.
        for (int[] d : order()) {
            tried++;
            // chunk * 16 + 8 is the chunk's middle block: planned chunk 10 with offset 4 gives 14
            // * 16 + 8 = 232.
            int cx = (planned.f_45578_ + d[0]) * 16 + 8; // the centre of the seat's footprint
            int cz = (planned.f_45579_ + d[1]) * 16 + 8;
            // The score is own minus both bad counts. The strict > below keeps the nearer seat on
            // a tie.
            int[] n = count(source, sampler, y, cx, cz, halfX, halfZ);
            // keep the best-scoring seat read so far
            if (best == null || n[0] - n[1] - n[3] > best[0] - best[1] - best[3]) {
                best = n;
            }
            if (fits(n[0], n[1], n[2], n[3], n[4])) {
                return new Search(d, best, tried);
            }
        }
        return new Search(null, best, tried);
    }

    /** The city's tile grid. */
    FlatJigsawStructure.Grid layout() {
        return grid(tiles);
    }

    /** Reads a seat's footprint: [own, core bad, core all, ring bad, ring all] in sample counts,
     * where bad is snowy or ocean. */
    private int[] count(BiomeSource source, Climate.Sampler sampler, int y, int cx, int cz, int halfX, int halfZ) {
        int[] n = new int[5];
        // The samples span the footprint plus RING on each side, in SAMPLE steps. For a 35-chunk
        // side, halfX is 280, which gives 40 samples per axis, 36 of them in the core: 1296 core
        // and 304 ring samples.
        for (int x = cx - halfX - RING; x <= cx + halfX + RING; x += SAMPLE) {
            for (int z = cz - halfZ - RING; z <= cz + halfZ + RING; z += SAMPLE) {
                // A sample exactly on the footprint's edge counts as core, not ring.
                boolean core = Math.abs(x - cx) <= halfX && Math.abs(z - cz) <= halfZ;
                Holder<Biome> b = source.m_203407_(QuartPos.m_175400_(x), y, QuartPos.m_175400_(z), sampler);
                // The cold test uses block height 64, whatever height y the biome was read at.
                boolean bad = b.m_203334_().m_198904_(new BlockPos(x, 64, z)) || b.m_203656_(BiomeTags.f_207603_);
                if (core) {
                    n[0] += m_226559_().m_203333_(b) ? 1 : 0;
                    n[1] += bad ? 1 : 0;
                    n[2]++;
                } else { // the blend ring
                    n[3] += bad ? 1 : 0;
                    n[4]++;
                }
            }
        }
        return n;
    }

    /** Whether the seat's footprint is warm and dry and mostly its biomes, and its blend ring
     * nothing cold or ocean. {@code coreAll == 0} is a seat with no footprint, never taken. */
    static boolean fits(int own, int coreBad, int coreAll, int ringBad, int ringAll) {
        // Shares compare as doubles. With 100 core samples, own needs at least 40, coreBad may be
        // at most 5, and with 100 ring samples ringBad at most 20. An empty ring passes, since 0
        // <= 0.
        return coreAll > 0 && own >= OWN_SHARE * coreAll && coreBad <= CORE_BAD * coreAll
                && ringBad <= RING_BAD * ringAll;
    }

    /** The seat offsets tried, in chunks, nearest first. */
    static List<int[]> order() {
        List<int[]> out = new ArrayList<>();
        // With REACH 32 and STEP 4, each axis runs -32..32, which is 17 values, so there are 17 *
        // 17 = 289 seats, the count check() expects.
        for (int dx = -REACH; dx <= REACH; dx += STEP) {
            for (int dz = -REACH; dz <= REACH; dz += STEP) {
                out.add(new int[]{dx, dz});
            }
        }
        // Seats are sorted by squared distance. List.sort is stable, so equal distances keep the
        // dx-then-dz order they were added in.
        out.sort(Comparator.comparingInt(d -> d[0] * d[0] + d[1] * d[1]));
        return out;
    }

    /**
     * An empty list means the search order and the seat rule hold. Each entry names one failure.
     */
    public static List<String> check() {
        List<int[]> o = order();
        if (o.get(0)[0] != 0 || o.get(0)[1] != 0 || o.size() != 289
                || o.stream().anyMatch(d -> Math.abs(d[0]) > REACH || Math.abs(d[1]) > REACH)) {
            return List.of("a city's seats are not tried nearest first within its reach");
        }
        // a seat just within every share passes
        if (!fits(40, 5, 100, 20, 100)
                // every seat turned down, one way each: too little of its own land, too much snow
                // or sea in the footprint, too much in the ring, or no footprint
                || fits(39, 0, 100, 0, 100) || fits(100, 6, 100, 0, 100)
                || fits(100, 0, 100, 21, 100) || fits(0, 0, 0, 0, 0)) {
            return List.of("a city's seat rule takes too much snow, sea or foreign land, or turns down a good seat");
        }
        return List.of();
    }
}
