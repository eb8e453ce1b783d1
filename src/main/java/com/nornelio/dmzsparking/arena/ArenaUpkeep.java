/*
 * Keeps the tournament arena structure up to date, chunk by chunk, in the one dimension compared
 * against Level.f_46428_. Chunk loads whose stored revision differs from
 * FlatJigsawStructure.revision(ARENA), and any footprint passed to repair, are put on a FIFO
 * queue, with a key set so each chunk waits at most once. At the end of each tick, up to four
 * queued chunks get the arena's first valid start placed, clipped to that chunk, and are then
 * recorded in the per-level Revisions data. Once a batch has gone quiet for SETTLE_TICKS, NPC
 * duplicates are swept and one summary is logged. All queue and batch state is static and is
 * cleared when the server stops.
 */
package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.NpcDuplicates;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Re-places the tournament arena structure in chunks whose recorded revision is out of date.
 *
 * <p>Each chunk is marked with the structure revision last placed into it. A loading chunk
 * that references the arena but carries no current mark is queued and processed a few
 * chunks per tick.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArenaUpkeep {

    /**
     * The same id is used both to look up the Structure and to ask for the current revision, so
     * the two always refer to one structure.
     */
    private static final ResourceLocation ARENA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "tournament_arena");

    /** Chunks processed per tick. */
    private static final int CHUNKS_PER_TICK = 4;

    /** Quiet ticks before a repair is reported as finished (3 seconds). */
    private static final int SETTLE_TICKS = 60;

    /**
     * Chunks placed since the last report; while nonzero, the tick handler keeps running after the
     * queue empties so that the settle countdown can finish.
     */
    private static int brought;
    /**
     * Time spent only inside the tick processing loops, summed across ticks and reported in
     * milliseconds.
     */
    private static long nanos;
    /**
     * Consecutive empty-queue ticks in which nothing was placed; any placement resets it.
     */
    private static int quiet;
    /**
     * Set by the last repair call that queued something; empty makes the report read as a revision
     * upgrade rather than a repair.
     */
    private static String reason = "";

    private static final Queue<ChunkPos> PENDING = new ArrayDeque<>();
    /**
     * Holds the m_45588_ key of every entry in PENDING, so the two must always be changed
     * together.
     */
    private static final Set<Long> QUEUED = new HashSet<>();

    private ArenaUpkeep() {}

    /** Per-chunk record of the structure revision last placed into it. */
    public static final class Revisions extends SavedData {
        private static final String NAME = "dmzsparking_arena_revisions";
        private final Map<Long, String> built = new HashMap<>();

        public static Revisions of(ServerLevel level) {
            return level.m_8895_().m_164861_(
                    Revisions::load, Revisions::new, NAME);
        }

        private static Revisions load(CompoundTag tag) {
            Revisions state = new Revisions();
            // Keys that do not parse as a long are dropped here, so they are not written back at
            // the next save.
            for (String key : tag.m_128431_()) {
                try {
                    state.built.put(Long.parseLong(key), tag.m_128461_(key));
                } catch (NumberFormatException ignored) {
                    // unknown key, skip
                }
            }
            return state;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Writes each key with Long.toString, which is the form load parses.
            built.forEach((chunk, revision) -> tag.m_128359_(Long.toString(chunk), revision));
            return tag;
        }

        private boolean current(long chunk, String revision) {
            // A chunk with no entry gives equals(null), which is false, so unmarked chunks count
            // as out of date.
            return revision.equals(built.get(chunk));
        }

        private void mark(long chunk, String revision) {
            built.put(chunk, revision);
            m_77762_();
        }
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load incoming) {
        // Client-side loads and loads from any other dimension are ignored.
        if (!(incoming.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }

        Structure structure = arena(level);
        if (structure == null) {
            return;
        }

        ChunkAccess chunk = incoming.getChunk();
        // Only chunks referencing the arena are of interest.
        if (chunk.m_213649_(structure).isEmpty()) {
            return;
        }

        // An empty revision means no revision is known, and then nothing is queued.
        String revision = FlatJigsawStructure.revision(ARENA);
        if (revision.isEmpty() || Revisions.of(level).current(chunk.m_7697_().m_45588_(), revision)) {
            return;
        }

        // A repeated load before the chunk is processed adds nothing, because the key is already
        // present.
        if (QUEUED.add(chunk.m_7697_().m_45588_())) {
            PENDING.add(chunk.m_7697_());
        }
    }

    /**
     * Queues all chunks covered by the footprint for repair.
     */
    public static void repair(ServerLevel level, BoundingBox footprint, String why) {
        if (level == null || footprint == null || level.m_46472_() != Level.f_46428_) {
            return;
        }

        int queued = 0;
        // Shifting by 4 floors block coordinates to chunk coordinates, negatives included: X from
        // -1 to 31 gives chunks -1 to 1. The box's Y range is ignored, and chunks that are not
        // loaded are queued as well.
        for (int x = footprint.m_162395_() >> 4; x <= footprint.m_162399_() >> 4; x++) {
            for (int z = footprint.m_162398_() >> 4; z <= footprint.m_162401_() >> 4; z++) {
                ChunkPos pos = new ChunkPos(x, z);
                if (QUEUED.add(pos.m_45588_())) {
                    PENDING.add(pos);
                    queued++;
                }
            }
        }

        // Re-queuing only chunks that are already waiting keeps the earlier reason; a null why is
        // stored as empty.
        if (queued > 0) {
            reason = why == null ? "" : why;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        // Returns early when there is nothing queued and no batch is waiting to be reported.
        if (incoming.phase != TickEvent.Phase.END
                || !(incoming.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_
                || PENDING.isEmpty() && brought == 0) {
            return;
        }

        Structure structure = arena(level);
        String revision = FlatJigsawStructure.revision(ARENA);
        if (structure == null || revision.isEmpty()) {
            PENDING.clear();
            QUEUED.clear();
            return;
        }

        Revisions revisions = Revisions.of(level);
        long began = System.nanoTime();
        int done = 0;

        // Every polled entry uses up budget, including chunks that get skipped.
        for (int i = 0; i < CHUNKS_PER_TICK && !PENDING.isEmpty(); i++) {
            ChunkPos pos = PENDING.poll();
            // The key is removed before the attempt, so a skip or a failure lets a later load or
            // repair queue the chunk again.
            QUEUED.remove(pos.m_45588_());

            // Only chunks that are already loaded.
            if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                // The chunk is dropped unmarked; its next load queues it again through
                // chunkLoaded.
                continue;
            }

            try {
                StructureStart start = startIn(level, pos, structure);
                if (start == null) {
                    // No valid start here; nothing to place.
                    continue;
                }

                // The box covers only this chunk's X and Z columns over the level's full height,
                // so each chunk of the arena is placed by its own queue entry.
                start.m_226850_(level, level.m_215010_(),
                        level.m_7726_().m_8481_(),
                        level.m_213780_(),
                        new BoundingBox(pos.m_45604_(), level.m_141937_(), pos.m_45605_(),
                                pos.m_45608_(), level.m_151558_(), pos.m_45609_()),
                        pos);

                // The mark is written only after placement has returned without an exception.
                revisions.mark(pos.m_45588_(), revision);
                done++;
            } catch (Exception e) {
                // Left unmarked, so the chunk is queued again the next time it loads.
                DMZSparking.LOGGER.error(
                        "[Arena] Chunk {}, {} could not be brought up to revision {}.",
                        pos.f_45578_, pos.f_45579_, revision, e);
            }
        }

        brought += done;
        nanos += System.nanoTime() - began;

        // Any placement restarts the settle countdown.
        if (done > 0) {
            quiet = 0;
            return;
        }

        // Once the queue has stayed empty for a while, finish the batch: sweep NPC
        // duplicates and report.
        if (brought > 0 && PENDING.isEmpty() && ++quiet >= SETTLE_TICKS) {
            NpcDuplicates.sweep(level);

            if (reason.isEmpty()) {
                DMZSparking.LOGGER.info(
                        "[Arena] {} chunks brought up to revision {} in {} ms.",
                        brought, revision, nanos / 1_000_000);
            } else {
                DMZSparking.LOGGER.info(
                        "[Arena] {} chunks repaired after {} in {} ms.",
                        brought, reason, nanos / 1_000_000);
            }
            brought = 0;
            nanos = 0L;
            quiet = 0;
            reason = "";
        }
    }

    /**
     * First valid start of the structure referenced from this chunk, or null.
     */
    private static StructureStart startIn(ServerLevel level, ChunkPos pos, Structure structure) {
        // Returns the first start whose m_73603_ is true; null when none is, which tells the
        // caller to skip the chunk.
        for (StructureStart start : level.m_215010_()
                .m_220504_(SectionPos.m_123196_(pos, 0), structure)) {
            if (start.m_73603_()) {
                return start;
            }
        }
        return null;
    }

    private static Structure arena(ServerLevel level) {
        // Callers treat a null result as the arena being absent and stop.
        return level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(ARENA);
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent incoming) {
        // These fields are static, so without this reset they would carry into the next server
        // started in the same process.
        PENDING.clear();
        QUEUED.clear();
        brought = 0;
        nanos = 0L;
        quiet = 0;
        reason = "";
    }
}
