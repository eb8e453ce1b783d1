package com.nornelio.dmzsparking.story;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Checks that the area around one or more centres is free of generated
 * surface structures, judging by the structure references of each chunk.
 */
public final class StructureClearance {

    /** Radius in blocks around each centre that has to be clear. */
    public static final int CLEARANCE = 48;

    /**
     * Ticket that keeps the checked chunks loaded, below the level that would
     * complete them to {@code FULL}.
     */
    private static final TicketType<String> TICKET =
            TicketType.m_9462_("dmzsparking_clearance", String::compareTo);

    private StructureClearance() {
    }

    /** The outcome of a clearance check. */
    public enum Verdict { CLEAR, PENDING, BLOCKED }

    /**
     * at and what describe the blocking structure. For CLEAR and PENDING, at is null. missing
     * counts the unavailable chunks met before the verdict.
     */
    public record Result(Verdict verdict, ChunkPos at, String what, int missing) {
    }

    /**
     * Whether structures of this generation step block a clearance: surface
     * structures and top-layer modifications do, everything else does not.
     */
    public static boolean counts(final GenerationStep.Decoration step) {
        // The self-test pins these two steps. Underground structures and strongholds must never
        // block.
        return step == GenerationStep.Decoration.SURFACE_STRUCTURES
                || step == GenerationStep.Decoration.TOP_LAYER_MODIFICATION;
    }

    /** The chunks within {@link #CLEARANCE} blocks of the centres. */
    public static List<ChunkPos> chunks(final List<BlockPos> centres) {
        return Arrival.discChunks(centres, CLEARANCE);
    }

    /**
     * Returns the first reason not to paste, in the order of the chunks.
     * A chunk without references yet only counts as missing; a blocking
     * structure wins over missing chunks.
     *
     * @param chunkReference the structures referenced in a chunk with their
     *        generation step; an empty map is a chunk that holds none,
     *        {@code null} is a chunk that is not available yet.
     */
    public static Result judge(final List<ChunkPos> chunks, final Function<ChunkPos, Map<String, GenerationStep.Decoration>> chunkReference) {
        return judge(chunks, chunkReference, Set.of());
    }

    /**
     * @param own structures that never block, such as the ones the stage
     *        itself places.
     */
    public static Result judge(final List<ChunkPos> chunks, final Function<ChunkPos, Map<String, GenerationStep.Decoration>> chunkReference, final Set<String> own) {
        // An empty chunk list gives CLEAR with missing 0.
        int missing = 0;
        for (final ChunkPos chunk : chunks) {
            final Map<String, GenerationStep.Decoration> references = chunkReference.apply(chunk);
            // An unavailable chunk only delays the verdict. The scan goes on so a blocking
            // structure elsewhere is still reported.
            if (references == null) {
                missing++;
                continue;
            }
            for (final var entry : references.entrySet()) {
                if (counts(entry.getValue()) && !own.contains(entry.getKey())) {
                    // The first counting structure ends the scan. Its missing value covers only
                    // the chunks scanned before it.
                    return new Result(Verdict.BLOCKED, chunk, entry.getKey(), missing);
                }
            }
        }
        // Any missing chunk keeps the result PENDING, never CLEAR. For example, 169 chunks with
        // one unavailable give PENDING with missing 1.
        return new Result(missing > 0 ? Verdict.PENDING : Verdict.CLEAR, null, "", missing);
    }

    public static Result check(final ServerLevel level, final List<BlockPos> centres) {
        return judge(chunks(centres), chunk -> referencesAt(level, chunk));
    }

    /** Checks the full clearance disc, ignoring the given own structures. */
    public static Result check(final ServerLevel level, final List<BlockPos> centres, final Set<String> own) {
        return judge(chunks(centres), chunk -> referencesAt(level, chunk), own);
    }

    /** Checks the chunks within the given radius instead of {@link #CLEARANCE}. */
    public static Result checkWithin(final ServerLevel level, final List<BlockPos> centres, final int radius) {
        return judge(Arrival.discChunks(centres, radius),
                chunk -> referencesAt(level, chunk));
    }

    private static Map<String, GenerationStep.Decoration> referencesAt(final ServerLevel level, final ChunkPos pos) {
        final ChunkAccess chunk = level.m_6522_(pos.f_45578_, pos.f_45579_,
                ChunkStatus.f_62316_, false);
        // Null becomes a missing chunk in judge, so the verdict waits instead of passing.
        if (chunk == null) {
            return null;
        }
        // Insertion order decides which structure judge reports first in a chunk.
        final Map<String, GenerationStep.Decoration> out = new java.util.LinkedHashMap<>();
        final net.minecraft.core.Registry<Structure> registry = level.m_9598_()
                .m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        for (final Structure structure : chunk.m_62769_().keySet()) {
            final ResourceLocation id = registry.m_7981_(structure);
            // A structure without a registry id is keyed by its toString, so it cannot match a
            // registry id listed as own.
            out.put(id == null ? structure.toString() : id.toString(), structure.m_226619_());
        }
        return out;
    }

    /**
     * The ticket distance for the checked status, relative to the level of a
     * {@code FULL} chunk.
     */
    static int ticketDistance() {
        // The self-test requires this to be negative, keeping held chunks short of FULL.
        return ChunkLevel.m_287154_(FullChunkStatus.FULL)
                - ChunkLevel.m_287141_(ChunkStatus.f_62316_);
    }

    /**
     * Tickets are keyed by stageId through String::compareTo, so each stage holds its chunks
     * separately.
     */
    static void hold(final ServerLevel level, final String stageId, final List<ChunkPos> chunks) {
        final int distance = ticketDistance();
        for (final ChunkPos chunk : chunks) {
            level.m_7726_().m_8387_(TICKET, chunk, distance, stageId);
        }
    }

    /**
     * Needs the same stageId, chunks and distance as hold, or the held tickets stay in place.
     */
    static void release(final ServerLevel level, final String stageId, final List<ChunkPos> chunks) {
        final int distance = ticketDistance();
        for (final ChunkPos chunk : chunks) {
            level.m_7726_().m_8438_(TICKET, chunk, distance, stageId);
        }
    }

    /**
     * Checks the clearance rules without a world and returns a complaint for
     * each rule that fails.
     */
    public static List<String> selfTest() {
        final List<String> complaints = new java.util.ArrayList<>();

        final BlockPos[] centres = {
                new BlockPos(8, 70, 8),
                new BlockPos(15, 70, 8),
                new BlockPos(16, 70, 8),
                new BlockPos(15, 70, 15),
                new BlockPos(0, 70, 0),
                new BlockPos(-1, 70, -1),        // negative coordinates round down to their chunk
                new BlockPos(-130, 70, 457),
                new BlockPos(-504, 63, -217),
        };

        for (final BlockPos centre : centres) {
            final List<ChunkPos> set = chunks(List.of(centre));

            final Set<ChunkPos> seen = new HashSet<>(set);
            if (seen.size() != set.size() || set.size() != 49) {
                complaints.add("the clearance set at " + centre.m_123344_()
                        + " has " + set.size() + " chunks, 49 expected, without repeats");
                continue;
            }

            // The set must match the chunks of the blocks within CLEARANCE on each axis.
            final Set<ChunkPos> needed = new HashSet<>();
            for (int dx = -CLEARANCE; dx <= CLEARANCE; dx++) {
                for (int dz = -CLEARANCE; dz <= CLEARANCE; dz++) {
                    // The shift rounds down to the chunk, so a block at -33 lands in chunk -3, not
                    // -2.
                    needed.add(new ChunkPos(
                            (centre.m_123341_() + dx) >> 4,
                            (centre.m_123343_() + dz) >> 4));
                }
            }
            if (!seen.equals(needed)) {
                complaints.add("the clearance set at " + centre.m_123344_()
                        + " is not exactly the chunks within " + CLEARANCE + " blocks");
            }
        }

        // Two craters is the union of two discs, each chunk once, never two.
        final List<ChunkPos> two = chunks(List.of(new BlockPos(0, 70, 0), new BlockPos(30, 70, 0)));
        if (two.size() != new HashSet<>(two).size()
                || !two.containsAll(chunks(List.of(new BlockPos(30, 70, 0))))) {
            complaints.add("the clearance of two craters is not the union of both, each chunk once");
        }

        // The verdict depends only on the structures found and the missing chunks.
        final List<ChunkPos> set = chunks(List.of(new BlockPos(15, 70, 15)));
        final ChunkPos corner = set.get(set.size() - 1);
        final ChunkPos edge = set.get(6);

        final Map<ChunkPos, Map<String, GenerationStep.Decoration>> world = new java.util.LinkedHashMap<>();
        for (final ChunkPos chunk : set) {
            world.put(chunk, Map.of());
        }
        // Each scenario copies the empty world and changes a single chunk, so the verdict depends
        // only on that chunk.
        final Map<ChunkPos, Map<String, GenerationStep.Decoration>> house = new java.util.LinkedHashMap<>(world);
        house.put(corner, Map.of("dragonminez:goku_house",
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION));
        final Map<ChunkPos, Map<String, GenerationStep.Decoration>> village = new java.util.LinkedHashMap<>(world);
        village.put(edge, Map.of("dragonminez:village_ajissa",
                GenerationStep.Decoration.SURFACE_STRUCTURES));
        // An underground structure must not block.
        final Map<ChunkPos, Map<String, GenerationStep.Decoration>> mine = new java.util.LinkedHashMap<>(world);
        mine.put(corner, Map.of("minecraft:mineshaft",
                GenerationStep.Decoration.UNDERGROUND_STRUCTURES));
        final Map<ChunkPos, Map<String, GenerationStep.Decoration>> gap = new java.util.LinkedHashMap<>(world);
        // Removing the chunk makes world lookup return null, which judge counts as missing.
        gap.remove(corner);

        final Result clear = judge(set, world::get);
        final Result blockedCorner = judge(set, house::get);
        final Result blockedEdge = judge(set, village::get);
        final Result underground = judge(set, mine::get);
        final Result pending = judge(set, gap::get);

        // A missing chunk must not hide a blocking structure found elsewhere.
        final Map<ChunkPos, Map<String, GenerationStep.Decoration>> gapHouse = new java.util.LinkedHashMap<>(gap);
        gapHouse.put(edge, Map.of("dragonminez:saiyan_crater",
                GenerationStep.Decoration.TOP_LAYER_MODIFICATION));
        final Result blockedEarly = judge(set, gapHouse::get);

        if (clear.verdict() != Verdict.CLEAR
                || blockedCorner.verdict() != Verdict.BLOCKED
                || !corner.equals(blockedCorner.at())
                || !"dragonminez:goku_house".equals(blockedCorner.what())
                || blockedEdge.verdict() != Verdict.BLOCKED
                || underground.verdict() != Verdict.CLEAR
                || pending.verdict() != Verdict.PENDING || pending.missing() != 1
                || blockedEarly.verdict() != Verdict.BLOCKED) {
            complaints.add("the clearance verdict drifts: a top-layer house in the corner chunk"
                    + " or a surface village at the edge must block, an underground structure"
                    + " must not, a missing chunk must keep it pending, never clear");
        }

        if (!counts(GenerationStep.Decoration.TOP_LAYER_MODIFICATION)
                || !counts(GenerationStep.Decoration.SURFACE_STRUCTURES)
                || counts(GenerationStep.Decoration.UNDERGROUND_STRUCTURES)
                || counts(GenerationStep.Decoration.STRONGHOLDS)) {
            complaints.add("the counted steps are not exactly surface structures and top-layer modification");
        }

        // A distance of zero or more would bring the checked chunks to FULL.
        if (ticketDistance() >= 0) {
            complaints.add("the clearance ticket would load chunks to FULL or beyond (distance "
                    + ticketDistance() + ")");
        }

        // The stage's own landmark is not a blocker, another structure is,
        // and so is the landmark when it is not listed as the stage's own.
        final List<ChunkPos> one = List.of(new ChunkPos(0, 0));
        final Set<String> own = Set.of("dmzsparking:paprika_wasteland");
        if (judge(one, c -> Map.of("dmzsparking:paprika_wasteland",
                        GenerationStep.Decoration.TOP_LAYER_MODIFICATION), own).verdict() != Verdict.CLEAR
                || judge(one, c -> Map.of("dragonminez:goku_house",
                        GenerationStep.Decoration.TOP_LAYER_MODIFICATION), own).verdict() != Verdict.BLOCKED
                || judge(one, c -> Map.of("dmzsparking:paprika_wasteland",
                        GenerationStep.Decoration.TOP_LAYER_MODIFICATION)).verdict() != Verdict.BLOCKED) {
            complaints.add("structure clearance: a stage's own landmark blocks it, or lets another structure or another stage through");
        }

        return complaints;
    }
}
