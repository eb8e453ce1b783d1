package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainTags;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.LandingRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.common.Tags;

/**
 * Finds where a story stage may stand, on rings between a placement's lower and upper distance from
 * an anchor. The search reads the generator's heightmaps and biome noise only, on a background thread;
 * a winner is then checked against the real blocks by {@link #validate}.
 */
public final class StageSearch {

    private StageSearch() {
    }

    /** the distance between two rings of the walk */
    static final int RING_STEP = 48;
    /**
     * how far apart two candidates on a ring are held - in arc length, so a ring that has twice the
     * circumference has twice the count and the density per block stays the same out to the edge
     */
    static final int ARC_STEP = 48;
    /** a ring is never crossed in fewer directions than this, whatever its radius */
    static final int MIN_ANGLES = 16;
    /**
     * How many candidates one submission may examine. The walk is deterministic in the seed, so the
     * index it has reached is what a later submission resumes from.
     */
    static final int CANDIDATE_BUDGET = 6000;
    /** How many lesser-tier spots one search holds as substitutes for a first choice. */
    static final int FALLBACKS_HELD = 8;
    /** The height the biome noise is read at. */
    static final int BIOME_SAMPLE_Y = 128;
    /** the reach of the structure clearance, as reported when it refuses */
    static final int STRUCTURE_CLEARANCE = 48;

    // one low-priority daemon thread, so the search never holds up a tick or the shutdown
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        // This one thread runs the packets of every job, one at a time in the order they were
        // submitted.
        Thread t = new Thread(r, "DMZSparking-StageSearch");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /** the id of the rugged-wasteland scene biome */
    public static final String GIZARD = "gizard_rugged_wasteland";
    /** how many rings of columns the last-resort validation tries around the marker */
    static final int RELAXED_REACH = 8;

    /** the angle count on one ring - the arc-length rule, never below `MIN_ANGLES` */
    public static int anglesOn(int radius) {
        // For example, radius 48 gives 2π·48/48 ≈ 6.3, rounded to 6 and raised to 16; radius 480
        // gives about 62.8, so 63. Radius 0 gives 16.
        return Math.max(MIN_ANGLES, (int) Math.round(2.0 * Math.PI * radius / ARC_STEP));
    }

    /**
     * The seed of one search: the world seed with the stage and the attempt folded in, so two stages
     * and two attempts of the same stage walk differently.
     */
    public static long seedFor(long worldSeed, String stageId, int attempt) {
        // Attempt 0 makes the attempt term zero, so a first attempt's seed depends on the world
        // seed and the stage id alone. Two stage ids with the same hash code walk alike.
        return worldSeed ^ ((long) stageId.hashCode() * 0x9E3779B97F4A7C15L)
                ^ ((long) attempt * 0xBF58476D1CE4E5B5L);
    }

    /**
     * The result of one packet. exhausted is set both when the budget ran out and when the walk
     * ended with nothing; nextIndex is where the next packet resumes.
     */
    public record Outcome(Candidate best, int samples, int refusedBiome, int refusedWet,
                          int refusedSlope, int refusedNearStage, int refusedExcluded,
                          long millis, boolean exhausted, Map<String, Integer> biomesSeen,
                          long nextIndex, long total,
                          List<Fallback> fallbacks) {

        public boolean atEnd() {
            // A relaxed search's outcome always answers true here.
            return nextIndex >= total;
        }

        /** for the log: which surface biomes the samples actually fell on, busiest first */
        public String biomesSeenLine(int top) {
            StringBuilder s = new StringBuilder();
            // Busiest first; biomes with equal counts come in no set order.
            biomesSeen.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(top)
                    .forEach(e -> s.append(s.length() == 0 ? "" : ", ")
                            .append(e.getKey()).append(' ').append(e.getValue()));
            return s.toString();
        }
    }

    /** a place a stage may stand: the plains, or a modded plains-like biome that is neither cold nor mountainous */
    public static boolean stageBiome(Holder<Biome> biome) {
        if (biome.m_203565_(Biomes.f_48202_) || biome.m_203565_(Biomes.f_48176_)) {
            return true;
        }
        // A holder without a key counts as vanilla and is refused.
        boolean vanilla = biome.m_203543_().map(k -> "minecraft".equals(k.m_135782_().m_135827_())).orElse(true);
        if (vanilla) {
            return false;
        }
        return biome.m_203656_(MainTags.Biomes.IS_PLAINSLIKE) && !biome.m_203656_(Tags.Biomes.IS_SNOWY)
                && !biome.m_203656_(Tags.Biomes.IS_COLD_OVERWORLD) && !biome.m_203656_(Tags.Biomes.IS_MOUNTAIN);
    }

    /** A spot the search settled on: its column, its plane fit, its biome and the biome's tier. */
    public record Candidate(int x, int z, CrashSite.Fit fit, String biome, int tier) {
        long key() {
            return ChunkPos.m_45589_(x, z);
        }
    }

    /** A lesser-tier spot held as a substitute; the cursor keeps them across a reload. */
    public record Fallback(int x, int z, int tier, String biome) {

        /** whether the spot's chunk is among the excluded ones */
        boolean excludedBy(Set<Long> excluded) {
            // Block coordinates are shifted to chunk coordinates here, as at the search's
            // exclusion test.
            return excluded.contains(ChunkPos.m_45589_(x >> 4, z >> 4));
        }
    }

    /**
     * The biome ranking. Tier 1 is the one asked for; for the rugged wasteland tiers 2 and 3 are its
     * lesser neighbours; 0 is refused.
     */
    static int wantedTier(Holder<Biome> biome, String wanted) {
        if (GIZARD.equals(wanted)) {
            return gizardTier(biome);
        }
        return sceneBiome(biome, wanted) ? 1 : 0;
    }

    /**
     * Whether a spot of this tier is worth examining: a first choice always, a lesser one only while
     * the hand is not full or it beats the worst one held.
     */
    static boolean examines(int tier, List<Fallback> held) {
        // Tier 0 is never examined. The list is only read with a full hand, so it is never empty
        // there, and the strict "<" skips a spot of the worst held tier once the hand is full.
        return tier > 0 && (tier == 1 || held.size() < FALLBACKS_HELD
                || tier < held.get(held.size() - 1).tier());
    }

    /** The spots held, best first; a new one is placed after those of its tier and the worst falls out. */
    static List<Fallback> hold(List<Fallback> held, Fallback more) {
        List<Fallback> out = new ArrayList<>(held);
        int at = 0;
        // "<=" places the newcomer after every spot of its own tier. The walk goes outward ring by
        // ring, so within a tier the nearer spot stays first. The list passed in is not changed.
        while (at < out.size() && out.get(at).tier() <= more.tier()) {
            at++;
        }
        out.add(at, more);
        while (out.size() > FALLBACKS_HELD) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** The ticks to wait before the next packet: one second at least, and never shorter than the packet took. */
    public static long packetPauseTicks(long packetMillis) {
        // One tick is 50 ms, rounded up: 3000 ms gives (3000 + 49) / 50 = 60 ticks, and 400 ms
        // gives 8, raised to 20. A negative time counts as zero.
        return Math.max(20L, (Math.max(0L, packetMillis) + 49L) / 50L);
    }

    /**
     * Self-test of the held fallbacks, the cursor's round trip and the pause between packets; returns
     * what is wrong, empty when everything holds.
     */
    public static String fallbackProbe() {
        StringBuilder wrong = new StringBuilder();

        // a better tier goes in front, the nearer of a tier stays before the farther, the worst falls out
        List<Fallback> held = List.of();
        for (int i = 0; i < FALLBACKS_HELD; i++) {
            held = hold(held, new Fallback(i * 100, 0, 3, "minecraft:badlands"));
        }
        held = hold(held, new Fallback(5000, 0, 2, "minecraft:windswept_hills"));
        // Eight tier-3 spots at x 0 to 700 plus one tier-2 spot: the tier 2 leads, x 0 follows it,
        // and x 700 is dropped, leaving x 600 last.
        if (held.size() != FALLBACKS_HELD || held.get(0).tier() != 2 || held.get(1).x() != 0
                || held.get(held.size() - 1).x() != 600) {
            wrong.append("a better fallback does not lead the held ones, or the nearer of a tier does not stay before the farther; ");
        }

        // a full hand no longer examines spots that cannot beat its worst one
        if (!examines(1, held) || examines(3, held) || !examines(2, held) || examines(0, List.of())) {
            wrong.append("a full hand still examines worse fallbacks, or a first choice is not always examined; ");
        }
        List<Fallback> twos = List.of();
        for (int i = 0; i < FALLBACKS_HELD; i++) {
            twos = hold(twos, new Fallback(i, 0, 2, "minecraft:windswept_hills"));
        }
        if (examines(2, twos) || examines(3, twos) || !examines(1, twos)) {
            wrong.append("eight held fallbacks of tier 2 still let tier 2 or 3 through; ");
        }

        // the hand survives a save and a load
        Cursor kept = Cursor.START.withNext(48000L).withFallbacks(List.of(
                new Fallback(-1453, 874, 2, "minecraft:windswept_hills"),
                new Fallback(2200, -310, 3, "minecraft:badlands")));
        Cursor back = Cursor.load(kept.save());
        if (back.fallbacks().size() != 2 || back.fallbacks().get(0).x() != -1453
                || back.fallbacks().get(1).tier() != 3 || !"minecraft:windswept_hills".equals(back.fallbacks().get(0).biome())
                || back.next() != 48000L) {
            wrong.append("a cursor loses its fallbacks over a restart; ");
        }

        // a cursor saved without fallbacks reads as holding none
        CompoundTag older = Cursor.START.withNext(12000L).save();
        older.m_128473_("fallbacks");
        if (!Cursor.load(older).fallbacks().isEmpty() || Cursor.load(older).next() != 12000L
                || !Cursor.load(Cursor.START.save()).fallbacks().isEmpty()) {
            wrong.append("a cursor from before the held fallbacks does not read as one holding none; ");
        }

        // a held spot inside an excluded chunk is dropped
        if (!back.without(Set.of(ChunkPos.m_45589_(-91, 54))).fallbacks().equals(List.of(back.fallbacks().get(1)))) {
            wrong.append("a refused spot's neighbour stays among the held fallbacks; ");
        }

        // the cursor takes the packet's hand along with its index
        Outcome packet = new Outcome(null, 6000, 0, 0, 0, 0, 0, 400L, true, Map.of(),
                54000L, 54000L, List.of(back.fallbacks().get(1)));
        if (!back.plus(packet).fallbacks().equals(packet.fallbacks()) || back.plus(packet).next() != 54000L) {
            wrong.append("the cursor does not take the packet's fallbacks; ");
        }

        // the pause between two packets is a second at least and never shorter than the packet
        if (packetPauseTicks(0) != 20 || packetPauseTicks(400) != 20
                || packetPauseTicks(3000) != 60 || packetPauseTicks(-5) != 20) {
            wrong.append("the pause between two packets is not one second at least and never shorter than the packet; ");
        }
        return wrong.toString();
    }

    /** Whether the disc is under water: the centre or a rim point has water on it or lies at sea level. */
    static boolean wet(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights, int x, int z) {
        return wet(generator, randomState, heights, x, z, 18);
    }

    static boolean wet(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights, int x, int z,
                       int r) {
        // five points, not the whole disc: the centre and the rim
        int[][] points = {{0, 0}, {r, 0}, {-r, 0}, {0, r}, {0, -r}};
        for (int[] p : points) {
            int surface = generator.m_223221_(
                    x + p[0], z + p[1], Heightmap.Types.WORLD_SURFACE_WG, heights, randomState);
            int floor = generator.m_223221_(
                    x + p[0], z + p[1], Heightmap.Types.OCEAN_FLOOR_WG, heights, randomState);
            // A spot is wet when the two heightmaps differ, meaning something stands above the
            // ocean floor, or when its surface is at or below the generator's sea level.
            if (surface != floor || surface <= generator.m_6337_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The plane fit, read from the generator alone: the generated surface heights over the disc, one
     * below the surface heightmap.
     */
    static CrashSite.Fit fitFromGenerator(ChunkGenerator generator, RandomState randomState,
                                          LevelHeightAccessor heights, int x, int z) {
        return fitFromGenerator(generator, randomState, heights, x, z, 18);
    }

    static CrashSite.Fit fitFromGenerator(ChunkGenerator generator, RandomState randomState,
                                          LevelHeightAccessor heights, int x, int z, int r) {
        return fitFromGenerator(generator, randomState, heights, x, z, r, 0);
    }

    /** The plane fit with a slope tolerance; above zero the tolerant fit is used and the rim may differ more. */
    static CrashSite.Fit fitFromGenerator(ChunkGenerator generator, RandomState randomState,
                                          LevelHeightAccessor heights, int x, int z, int r,
                                          double tolerance) {
        // a rim point further than this from the centre's height refuses the spot at once
        int rimLimit = tolerance > 0 ? 15 : 5;
        int c = generator.m_223221_(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState);
        int[] rim = {
                generator.m_223221_(x + r, z, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState),
                generator.m_223221_(x - r, z, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState),
                generator.m_223221_(x, z + r, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState),
                generator.m_223221_(x, z - r, Heightmap.Types.WORLD_SURFACE_WG, heights, randomState)
        };
        for (int h : rim) {
            if (Math.abs(h - c) > rimLimit) {
                return null;
            }
        }
        List<int[]> pts = new ArrayList<>();
        // A 6-block grid clipped to the disc; for r = 18 that is 29 points. The rim points only
        // fall on this grid when r is a multiple of 6.
        for (int dx = -r; dx <= r; dx += 6) {
            for (int dz = -r; dz <= r; dz += 6) {
                if (dx * dx + dz * dz <= r * r) {
                    // One is taken off the heightmap value to read the top block itself.
                    pts.add(new int[]{dx, dz, generator.m_223221_(x + dx, z + dz,
                            Heightmap.Types.WORLD_SURFACE_WG, heights, randomState) - 1});
                }
            }
        }
        int[] dxs = new int[pts.size()];
        int[] dzs = new int[pts.size()];
        int[] ys = new int[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            dxs[i] = pts.get(i)[0];
            dzs[i] = pts.get(i)[1];
            ys[i] = pts.get(i)[2];
        }
        return tolerance > 0
                ? CrashSite.planeFitTolerant(dxs, dzs, ys, r, tolerance)
                : CrashSite.planeFit(dxs, dzs, ys, r);
    }

    // -------------------------------------------------------------------------- the job

    /**
     * One search's state. Each packet is submitted to the background thread; {@link #step} collects
     * its result. The server never waits on the worker.
     */
    public static final class Job {
        public enum Phase { SEARCHING, DONE, FAILED, PAUSED }

        final String stageId;
        final StoryEvent.Placement placement;
        final BlockPos anchor;
        final List<BlockPos> otherStages;
        final MinecraftServer server;
        final ServerLevel level;
        /** the chunks around refused winners, skipped by every later attempt */
        final Set<Long> excluded = new HashSet<>();
        /** when the search began for this stage, across all its attempts */
        final long startedMs = System.currentTimeMillis();
        /** the radius of the crater's disc */
        final int radius;
        /** the offset of a second crater that has to fit as well, or null */
        final BlockPos secondOffset;
        /** the scene biome wanted */
        final String biome;
        int attempt;
        Phase phase = Phase.SEARCHING;
        Future<Outcome> future;
        Outcome outcome;
        /** the candidate of the finished search */
        Candidate winner;
        /** the generator samples over all packets, for the report */
        int generatorSamples;
        /** how many winners validation refused */
        int rejectedWinners;
        /** why the last refused winner was refused */
        String lastRejection = "";
        /** the resumable cursor, or null for a search that is not resumed */
        Cursor cursor;
        /** the index the packet in flight started at */
        long packetFrom;
        int packets;
        /** when a paused search may be submitted again */
        long resumeAt;
        /** the slope tolerance; 0 for the strict fit */
        final double tolerance;
        /** whether the slope-blind last-resort search runs instead of the ranked one */
        final boolean relaxed;

        Job(ServerLevel level, String stageId, StoryEvent.Placement placement, BlockPos anchor,
            List<BlockPos> otherStages, int radius, BlockPos secondOffset) {
            // A job without a scene biome uses "plains", which sceneBiome hands to stageBiome.
            this(level, stageId, placement, anchor, otherStages, radius, secondOffset, "plains");
        }

        Job(ServerLevel level, String stageId, StoryEvent.Placement placement, BlockPos anchor,
            List<BlockPos> otherStages, int radius, BlockPos secondOffset, String biome) {
            this(level, stageId, placement, anchor, otherStages, radius, secondOffset, biome, 0);
        }

        Job(ServerLevel level, String stageId, StoryEvent.Placement placement, BlockPos anchor,
            List<BlockPos> otherStages, int radius, BlockPos secondOffset, String biome,
            double tolerance) {
            this(level, stageId, placement, anchor, otherStages, radius, secondOffset, biome,
                    tolerance, null);
        }

        Job(ServerLevel level, String stageId, StoryEvent.Placement placement, BlockPos anchor,
            List<BlockPos> otherStages, int radius, BlockPos secondOffset, String biome,
            double tolerance, Cursor cursor) {
            this(level, stageId, placement, anchor, otherStages, radius, secondOffset, biome,
                    tolerance, cursor, false);
        }

        Job(ServerLevel level, String stageId, StoryEvent.Placement placement, BlockPos anchor,
            List<BlockPos> otherStages, int radius, BlockPos secondOffset, String biome,
            double tolerance, Cursor cursor, boolean relaxed) {
            this.relaxed = relaxed;
            this.cursor = cursor;
            this.tolerance = tolerance;
            this.biome = biome;
            this.level = level;
            this.server = level.m_7654_();
            this.stageId = stageId;
            this.placement = placement;
            this.anchor = anchor;
            // A fixed copy, since the worker reads it while the caller may change its own list.
            this.otherStages = List.copyOf(otherStages);
            this.radius = radius;
            this.secondOffset = secondOffset;
            // submit() reads every field set above, so it has to stay the last statement of the
            // constructor; an assignment moved below it would reach the worker as null or zero.
            submit();
        }

        void submit() {
            ChunkGenerator generator = level.m_7726_().m_8481_();
            RandomState randomState = level.m_7726_().m_214994_();
            LevelHeightAccessor heights = level;
            // With a cursor the seed always uses attempt 0. Every packet and every retry after a
            // refusal then walks the same order, so the saved index keeps its meaning, and refused
            // areas are avoided through the excluded chunks instead. Without a cursor each attempt
            // gets a new seed and starts again from index 0.
            long seed = seedFor(level.m_7328_(), stageId, cursor == null ? attempt : 0);
            // The worker gets a copy taken now, because refused() keeps adding to the live set on
            // the server thread; chunks excluded after this point only count from the next submit.
            Set<Long> excludedNow = Set.copyOf(excluded);
            long from = cursor == null ? 0 : cursor.next();
            List<Fallback> held = cursor == null ? List.of() : cursor.fallbacks();
            this.packetFrom = from;
            this.phase = Phase.SEARCHING;
            // The relaxed search ignores the index, the held fallbacks, the biome and the
            // tolerance.
            this.future = WORKER.submit(() -> relaxed
                    ? searchRelaxed(generator, randomState, heights, seed, placement,
                            anchor, otherStages, excludedNow, radius, secondOffset)
                    : search(generator, randomState, heights, seed, placement,
                            anchor, otherStages, excludedNow, radius, secondOffset, biome,
                            tolerance, from, held));
        }

        /** Holds the next packet until the given game time. */
        public void pause(long at) {
            this.resumeAt = at;
            this.phase = Phase.PAUSED;
        }

        /** Submit the next packet if the hold has come due. Returns whether anything was submitted. */
        public boolean resumeIfDue(long now) {
            // Only a paused job is submitted again; a searching one already has a packet in
            // flight.
            if (phase == Phase.PAUSED && now >= resumeAt) {
                submit();
                return true;
            }
            return false;
        }

        public int packets() {
            return packets;
        }

        public long startedMs() {
            return startedMs;
        }

        public Phase phase() {
            return phase;
        }

        public boolean belongsTo(MinecraftServer current) {
            return server == current;
        }

        /** What the search has cost, for the admin's report. */
        public String report() {
            return "generator samples " + generatorSamples
                    + "; rejected winners " + rejectedWinners
                    + "; validation chunks loaded 0 (none are ever requested)"
                    + "; search duration " + (System.currentTimeMillis() - startedMs) + " ms"
                    + "; packets " + packets
                    + "; attempts " + (attempt + 1)
                    + (outcome == null ? "" : "; last attempt refused - biome " + outcome.refusedBiome()
                            + ", wet " + outcome.refusedWet() + ", slope " + outcome.refusedSlope()
                            + ", near a stage " + outcome.refusedNearStage()
                            + ", excluded " + outcome.refusedExcluded()
                            + (outcome.exhausted() ? " (budget exhausted)" : "")
                            + "; biomes seen: " + outcome.biomesSeenLine(8))
                    + (lastRejection.isEmpty() ? "" : "; last rejection: " + lastRejection);
        }

        /**
         * A winner failed validation: the 5x5 chunks around it are excluded from every later attempt and
         * the search is submitted again.
         */
        public void refused(String why, BlockPos centre) {
            rejectedWinners++;
            lastRejection = why;
            // Arithmetic shifts floor: block -1453 is chunk -91 and block 874 is chunk 54. The 5x5
            // square covers 80 blocks a side around the winner's chunk.
            int cx = centre.m_123341_() >> 4;
            int cz = centre.m_123343_() >> 4;
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    excluded.add(ChunkPos.m_45589_(cx + dx, cz + dz));
                }
            }
            if (cursor != null) {
                // Held fallbacks inside the new exclusion are dropped, so the next packet cannot
                // fall back on them.
                cursor = cursor.without(excluded);
            }
            attempt++;
            submit();
        }

        public Candidate winner() {
            return winner;
        }

        public Cursor cursor() {
            return cursor;
        }

        public long packetFrom() {
            return packetFrom;
        }

        public Outcome outcome() {
            return outcome;
        }

        public StoryEvent.Placement placement() {
            return placement;
        }
    }

    // -------------------------------------------------------------------------- the search

    /** kicks off a search; poll {@link #step} until the job is DONE or FAILED */
    public static Job start(ServerLevel level, String stageId, StoryEvent.Placement placement,
                            BlockPos anchor, List<BlockPos> otherStages) {
        // Radius 18 matches the default of wet, fitFromGenerator, discLoaded and validate.
        return new Job(level, stageId, placement, anchor, otherStages, 18, null);
    }

    /** A slope-blind last-resort search that keeps the flattest dry spot it meets. */
    public static Job startRelaxed(ServerLevel level, String stageId, StoryEvent.Placement placement,
                                   BlockPos anchor, List<BlockPos> otherStages, int radius,
                                   BlockPos secondOffset) {
        return new Job(level, stageId, placement, anchor, otherStages, radius, secondOffset,
                "plains", 0, null, true);
    }

    /** A search with its own disc radius and, if not null, a second crater that has to fit as well. */
    public static Job start(ServerLevel level, String stageId, StoryEvent.Placement placement,
                            BlockPos anchor, List<BlockPos> otherStages, int radius,
                            BlockPos secondOffset) {
        return new Job(level, stageId, placement, anchor, otherStages, radius, secondOffset);
    }

    public static Job start(ServerLevel level, String stageId, StoryEvent.Placement placement,
                            BlockPos anchor, List<BlockPos> otherStages, int radius,
                            String biome, double tolerance, Cursor cursor) {
        return new Job(level, stageId, placement, anchor, otherStages, radius, null, biome,
                tolerance, cursor);
    }

    /** The set-piece's biome - otherwise the crater's stage biome. */
    public static boolean sceneBiome(Holder<Biome> biome, String wanted) {
        if ("rocky".equals(wanted)) {
            return biome.m_203656_(MainTags.Biomes.IS_ROCKYBIOME);
        }
        if (GIZARD.equals(wanted)) {
            return gizardTier(biome) > 0;
        }
        if ("paprika_open_wasteland".equals(wanted)) {
            return paprikaBiome(biome);
        }
        return stageBiome(biome);
    }

    /**
     * The rugged wasteland's rank of a biome. Tier 1: the rocky biome. Tier 2: high or wasteland
     * ground. Tier 3: badlands. Tier 0: no.
     */
    public static int gizardTier(Holder<Biome> biome) {
        if (biome.m_203656_(MainTags.Biomes.IS_ROCKYBIOME)) {
            return 1;
        }
        String key = biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("");
        int byName = gizardTierOf(key);
        // A vanilla biome missing from the table is tier 0 outright; the tags are read only for
        // other namespaces. A biome without a key reads as "" and goes on to the tags.
        if (byName > 0 || key.startsWith("minecraft:")) {
            return byName;
        }
        // A modded biome missing from the table: read it by its tags. Not snowed, not cold.
        boolean cold = biome.m_203656_(Tags.Biomes.IS_SNOWY) || biome.m_203656_(Tags.Biomes.IS_COLD_OVERWORLD);
        if (!cold && (biome.m_203656_(Tags.Biomes.IS_PEAK) || biome.m_203656_(Tags.Biomes.IS_WASTELAND))) {
            return 2;
        }
        if (biome.m_203656_(BiomeTags.f_207607_)) {
            return 3;
        }
        return 0;
    }

    /** The same ranking by biome id alone. */
    public static int gizardTierOf(String key) {
        return switch (key) {
            case "dragonminez:rocky" -> 1;
            case "minecraft:stony_peaks", "minecraft:windswept_hills",
                    "minecraft:windswept_gravelly_hills" -> 2;
            case "minecraft:badlands", "minecraft:wooded_badlands",
                    "minecraft:eroded_badlands" -> 3;
            default -> 0;
        };
    }

    /**
     * The open wasteland's biome: two vanilla forests, any stage biome, or a modded forest that is
     * neither cold nor mountainous.
     */
    public static boolean paprikaBiome(Holder<Biome> b) {
        if (b.m_203565_(Biomes.f_48157_) || b.m_203565_(Biomes.f_48158_)) {
            return true;
        }
        // A stage biome passes before the vanilla test, so the keys stageBiome accepts count here
        // as well.
        if (stageBiome(b)) {
            return true;
        }
        boolean vanilla = b.m_203543_().map(k -> "minecraft".equals(k.m_135782_().m_135827_())).orElse(true);
        if (vanilla) {
            return false;
        }
        return b.m_203656_(BiomeTags.f_215816_) && !b.m_203656_(Tags.Biomes.IS_SNOWY)
                && !b.m_203656_(Tags.Biomes.IS_COLD_OVERWORLD) && !b.m_203656_(Tags.Biomes.IS_MOUNTAIN);
    }

    // -------------------------------------------------------------------------- what the search needs

    static Outcome search(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                          long seed, StoryEvent.Placement placement, BlockPos anchor, List<BlockPos> otherStages,
                          Set<Long> excluded) {
        return search(generator, randomState, heights, seed, placement, anchor, otherStages,
                excluded, 18, null);
    }

    /** the version a saved cursor has to carry to be read back */
    public static final int CURSOR_VERSION = 1;

    /**
     * Where the walk is, and how it got there: the next index, the running totals, and the held
     * fallbacks.
     *
     * @param next    the index of the next candidate to examine
     * @param samples the candidates examined over all packets
     * @param biomes  surface biome -> samples, for the report
     */
    public record Cursor(int version, long next, long samples,
                         long refusedBiome, long refusedWet, long refusedSlope,
                         long refusedNear, long refusedExcluded, boolean exhausted,
                         Map<String, Integer> biomes,
                         List<Fallback> fallbacks)
    {

        /** a cursor at the start of the walk */
        public static final Cursor START = new Cursor(CURSOR_VERSION, 0, 0, 0, 0, 0, 0, 0, false,
                Map.of(), List.of());

        /**
         * @return the saved cursor, or {@link #START} if the tag is missing or of another version
         */
        public static Cursor load(CompoundTag t) {
            // Any other version, or no tag at all, restarts the walk from the beginning, so
            // raising CURSOR_VERSION discards every saved search.
            if (t == null || t.m_128451_("version") != CURSOR_VERSION) {
                return START;
            }
            Map<String, Integer> biomes = new HashMap<>();
            CompoundTag bt = t.m_128469_("biomes");
            for (String k : bt.m_128431_()) {
                biomes.put(k, bt.m_128451_(k));
            }
            List<Fallback> fallbacks = new ArrayList<>();
            ListTag ft = t.m_128437_("fallbacks", 10 /* TAG_COMPOUND */);
            // A saved list longer than FALLBACKS_HELD is cut back to that length on load.
            for (int i = 0; i < ft.size() && fallbacks.size() < FALLBACKS_HELD; i++) {
                CompoundTag f = ft.m_128728_(i);
                fallbacks.add(new Fallback(f.m_128451_("x"), f.m_128451_("z"),
                        f.m_128451_("tier"), f.m_128461_("biome")));
            }
            return new Cursor(CURSOR_VERSION, t.m_128454_("next"), t.m_128454_("samples"),
                    t.m_128454_("refusedBiome"), t.m_128454_("refusedWet"),
                    t.m_128454_("refusedSlope"), t.m_128454_("refusedNear"),
                    t.m_128454_("refusedExcluded"), t.m_128471_("exhausted"),
                    biomes, List.copyOf(fallbacks));
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("version", version);
            t.m_128356_("next", next);
            t.m_128356_("samples", samples);
            t.m_128356_("refusedBiome", refusedBiome);
            t.m_128356_("refusedWet", refusedWet);
            t.m_128356_("refusedSlope", refusedSlope);
            t.m_128356_("refusedNear", refusedNear);
            t.m_128356_("refusedExcluded", refusedExcluded);
            t.m_128379_("exhausted", exhausted);
            CompoundTag bt = new CompoundTag();
            for (Map.Entry<String, Integer> e : biomes.entrySet()) {
                bt.m_128405_(e.getKey(), e.getValue());
            }
            t.m_128365_("biomes", bt);
            // Nothing is written for an empty hand; load reads a missing list as none, which the
            // probe checks.
            if (!fallbacks.isEmpty()) {
                ListTag ft = new ListTag();
                for (Fallback fb : fallbacks) {
                    CompoundTag f = new CompoundTag();
                    f.m_128405_("x", fb.x());
                    f.m_128405_("z", fb.z());
                    f.m_128405_("tier", fb.tier());
                    f.m_128359_("biome", fb.biome());
                    ft.add(f);
                }
                t.m_128365_("fallbacks", ft);
            }
            return t;
        }

        public boolean mayContinue() {
            return !exhausted;
        }

        public String biomesLine(int top) {
            StringBuilder s = new StringBuilder();
            biomes.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(top)
                    .forEach(e -> s.append(s.length() == 0 ? "" : ", ")
                            .append(e.getKey()).append(' ').append(e.getValue()));
            return s.toString();
        }

        /** Adds a finished packet's counts and biomes, and takes its index and its held fallbacks. */
        public Cursor plus(Outcome o) {
            Map<String, Integer> all = new HashMap<>(biomes);
            for (Map.Entry<String, Integer> e : o.biomesSeen().entrySet()) {
                all.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            // The index only moves forward, and the exhausted flag is kept from this cursor, not
            // taken from the packet; only exhaust() sets it. The held fallbacks are replaced by
            // the packet's, not merged with them.
            return new Cursor(version,
                    Math.max(next, o.nextIndex()),
                    samples + o.samples(),
                    refusedBiome + o.refusedBiome(), refusedWet + o.refusedWet(),
                    refusedSlope + o.refusedSlope(), refusedNear + o.refusedNearStage(),
                    refusedExcluded + o.refusedExcluded(), exhausted, all,
                    List.copyOf(o.fallbacks()));
        }

        public Cursor withFallbacks(List<Fallback> held) {
            return new Cursor(version, next, samples, refusedBiome, refusedWet, refusedSlope,
                    refusedNear, refusedExcluded, exhausted, biomes, List.copyOf(held));
        }

        /** The held fallbacks without those inside the excluded chunks. */
        public Cursor without(Set<Long> excludedChunks) {
            return withFallbacks(fallbacks.stream().filter(f -> !f.excludedBy(excludedChunks)).toList());
        }

        public Cursor withNext(long next) {
            return new Cursor(version, next, samples, refusedBiome, refusedWet, refusedSlope,
                    refusedNear, refusedExcluded, exhausted, biomes, fallbacks);
        }

        public Cursor exhaust() {
            return new Cursor(version, next, samples, refusedBiome, refusedWet, refusedSlope,
                    refusedNear, refusedExcluded, true, biomes, fallbacks);
        }
    }

    /** One sample of the walk: its ring, its place on the ring, and the ring's angle count. */
    public record Sample(int dist, int angle, int angles) {
    }

    /**
     * The first double of a Random seeded with the search seed, times 2π: one rotation in [0, 2π)
     * for the whole walk, the same in every packet of it.
     */
    public static double jitterOf(long seed) {
        return new Random(seed).nextDouble() * Math.PI * 2;
    }

    /**
     * Rings run from min outward in steps of RING_STEP while they stay within max, so max itself
     * is only a ring when the gap is a multiple of 48. For 480 to 576 that is 63 + 69 + 75 = 207;
     * a min above max gives 0.
     */
    public static long totalSamples(int min, int max) {
        long n = 0;
        for (int d = min; d <= max; d += RING_STEP) {
            n += anglesOn(d);
        }
        return n;
    }

    /**
     * Maps a flat index to its ring. With min 480 and max 576, index 100 lies past the 63 of the
     * first ring, so it is Sample(528, 37, 69). Null once the index reaches the total.
     */
    public static Sample sampleAt(int min, int max, long index) {
        long i = index;
        for (int d = min; d <= max; d += RING_STEP) {
            int n = anglesOn(d);
            if (i < n) {
                return new Sample(d, (int) i, n);
            }
            i -= n;
        }
        return null;
    }

    /**
     * The point has Y 0; only X and Z carry meaning.
     */
    public static BlockPos samplePoint(BlockPos anchor, long seed, int min, int max, long index) {
        Sample s = sampleAt(min, max, index);
        if (s == null) {
            return null;
        }
        double angle = jitterOf(seed)
                + (s.angle() + s.dist() / RING_STEP * 0.37) * (2.0 * Math.PI / s.angles());
        return new BlockPos(
                (int) Math.floor(anchor.m_123341_() + Math.cos(angle) * s.dist()), 0,
                (int) Math.floor(anchor.m_123343_() + Math.sin(angle) * s.dist()));
    }

    /** The 1-based band a distance falls in; beyond the last maximum it is the last band. */
    public static int bandOf(int dist, int[] bandMaxes) {
        // With maxes {100, 300}, 50 gives 1, 200 gives 2 and 500 gives 2 as well. An empty array
        // gives 0.
        for (int i = 0; i < bandMaxes.length; i++) {
            if (dist <= bandMaxes[i]) {
                return i + 1;
            }
        }
        return bandMaxes.length;
    }

    static Outcome search(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                           long seed, StoryEvent.Placement placement, BlockPos anchor,
                           List<BlockPos> otherStages, Set<Long> excluded, int radius,
                           BlockPos secondOffset) {
        return search(generator, randomState, heights, seed, placement, anchor, otherStages,
                excluded, radius, secondOffset, "plains", 0);
    }

    /** Searches with no cursor - from the first index, holding nothing. */
    static Outcome search(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                          long seed, StoryEvent.Placement placement, BlockPos anchor,
                          List<BlockPos> otherStages, Set<Long> excluded, int radius,
                          BlockPos secondOffset, String wantedBiome, double tolerance) {
        return search(generator, randomState, heights, seed, placement, anchor, otherStages,
                excluded, radius, secondOffset, wantedBiome, tolerance, 0, List.of());
    }

    static Outcome search(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                          long seed, StoryEvent.Placement placement, BlockPos anchor,
                          List<BlockPos> otherStages, Set<Long> excluded, int radius,
                          BlockPos secondOffset,
                          String wantedBiome, double tolerance,
                          long fromIndex, List<Fallback> held) {
        long started = System.currentTimeMillis();
        BiomeSource biomes = generator.m_62218_();
        // seed-derived jitter so different seeds don't yield the same site
        double jitter = jitterOf(seed);
        int samples = 0;
        int refusedBiome = 0, refusedWet = 0, refusedSlope = 0, refusedNear = 0, refusedExcluded = 0;
        List<Fallback> kept = new ArrayList<>(held);
        Map<String, Integer> seen = new HashMap<>();
        long total = totalSamples(placement.minDistance(), placement.maxDistance());
        // resume where the last packet stopped: the walk is deterministic in the seed
        long index = Math.max(0, fromIndex);
        while (index < total) {
            // The budget is checked before a sample is taken, so one packet examines at most
            // CANDIDATE_BUDGET candidates and the index it returns is the first one not examined.
            if (samples >= CANDIDATE_BUDGET) {
                // Here exhausted is true while nextIndex is still below total.
                return new Outcome(null, samples, refusedBiome, refusedWet, refusedSlope,
                        refusedNear, refusedExcluded, System.currentTimeMillis() - started,
                        true, seen, index, total, kept);
            }

            Sample s = sampleAt(placement.minDistance(), placement.maxDistance(), index);
            // The index moves on before any refusal, so the index returned with a winner is one
            // past it; a resubmission after that winner is refused resumes beyond it instead of
            // finding it again.
            index++;
            int dist = s.dist();
            // each ring is turned a little against the one inside it
            double angle = jitter + (s.angle() + (dist / RING_STEP) * 0.37) * (2.0 * Math.PI / s.angles());
            int x = (int) Math.floor(anchor.m_123341_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(anchor.m_123343_() + Math.sin(angle) * dist);
            samples++;

            if (excluded.contains(ChunkPos.m_45589_(x >> 4, z >> 4))) {
                refusedExcluded++;
                continue;
            }
            Holder<Biome> biome = biomes.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(BIOME_SAMPLE_Y),
                    QuartPos.m_175400_(z), randomState.m_224579_());

            // Every sample that is not excluded is counted here, refused or not; a biome without a
            // key counts as "?".
            seen.merge(biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("?"), 1, Integer::sum);
            int tier = wantedTier(biome, wantedBiome);
            if (!examines(tier, kept)) {
                // This also counts lesser-tier spots skipped because the hand is full.
                refusedBiome++;
                continue;
            }
            if (wet(generator, randomState, heights, x, z, radius)) {
                refusedWet++;
                continue;
            }
            // generator-derived plane fit (mirrors CrashSite.fit but reading noise, not blocks).
            CrashSite.Fit fit = fitFromGenerator(generator, randomState, heights, x, z, radius, tolerance);
            if (fit == null || !fit.fitForCrater()) {
                refusedSlope++;
                continue;
            }
            // the second crater has to stand in the scene biome, dry and flat as well
            if (secondOffset != null) {
                int x2 = x + secondOffset.m_123341_();
                int z2 = z + secondOffset.m_123343_();
                Holder<Biome> biome2 = biomes.m_203407_(QuartPos.m_175400_(x2), QuartPos.m_175400_(BIOME_SAMPLE_Y),
                        QuartPos.m_175400_(z2), randomState.m_224579_());
                // The second crater only needs the scene biome at any tier, not the tier of the
                // first.
                if (!sceneBiome(biome2, wantedBiome)) {
                    refusedBiome++;
                    continue;
                }
                if (wet(generator, randomState, heights, x2, z2, radius)) {
                    refusedWet++;
                    continue;
                }
                CrashSite.Fit fit2 = fitFromGenerator(generator, randomState, heights, x2, z2, radius, tolerance);
                if (fit2 == null || !fit2.fitForCrater()) {
                    refusedSlope++;
                    continue;
                }
            }
            boolean near = false;
            for (BlockPos other : otherStages) {
                long dx = other.m_123341_() - x, dz = other.m_123343_() - z;
                // The squares are taken in long so that large coordinates and clearances cannot
                // overflow an int.
                if (dx * dx + dz * dz < (long) placement.stageClearance() * placement.stageClearance()) {
                    near = true;
                    break;
                }
            }
            if (near) {
                refusedNear++;
                continue;
            }
            // a first choice ends the search; a lesser tier is held as a substitute
            String biomeKey = biome.m_203543_().map(k -> k.m_135782_().toString()).orElse("?");
            if (tier == 1) {
                return new Outcome(new Candidate(x, z, fit, biomeKey, tier),
                        samples, refusedBiome, refusedWet, refusedSlope, refusedNear, refusedExcluded,
                        System.currentTimeMillis() - started, false, seen,
                        index, total, kept);
            }
            // A held spot has passed every test above, the distance to the other stages included.
            kept = hold(kept, new Fallback(x, z, tier, biomeKey));
        }

        // the walk is done without a first choice: take the best held spot that still fits
        while (!kept.isEmpty()) {
            Fallback best = kept.remove(0);
            if (best.excludedBy(excluded)) {
                continue;
            }
            CrashSite.Fit f = fitFromGenerator(generator, randomState, heights, best.x(), best.z(), radius, tolerance);
            if (f != null && f.fitForCrater()) {
                return new Outcome(new Candidate(best.x(), best.z(), f, best.biome(), best.tier()), samples,
                        refusedBiome, refusedWet, refusedSlope, refusedNear, refusedExcluded,
                        System.currentTimeMillis() - started, false, seen, index, total, kept);
            }
        }
        // best is null both here and when the budget runs out; nextIndex against total, as in
        // atEnd, tells a finished walk from one that only needs another packet.
        return new Outcome(null, samples, refusedBiome, refusedWet, refusedSlope,
                refusedNear, refusedExcluded, System.currentTimeMillis() - started, true, seen, index, total, kept);
    }

    // -------------------------- relaxed: the walk without the biome and the slope limit

    /**
     * The same walk without the biome test and without the slope limit: every dry spot clear of the
     * other stages is scored by its plane fit, and the best one is kept.
     */
    static Outcome searchRelaxed(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                                  long seed, StoryEvent.Placement placement, BlockPos anchor,
                                  List<BlockPos> otherStages, Set<Long> excluded, int radius,
                                  BlockPos secondOffset) {
        long started = System.currentTimeMillis();
        double jitter = jitterOf(seed);
        int samples = 0, refusedWet = 0, refusedSlope = 0, refusedNear = 0, refusedExcluded = 0;
        long total = totalSamples(placement.minDistance(), placement.maxDistance());

        Candidate best = null;
        double bestScore = Double.MAX_VALUE;

        for (long index = 0; index < total && samples < CANDIDATE_BUDGET; index++) {
            Sample s = sampleAt(placement.minDistance(), placement.maxDistance(), index);
            int dist = s.dist();
            double angle = jitter + (s.angle() + (dist / RING_STEP) * 0.37) * (2.0 * Math.PI / s.angles());
            int x = (int) Math.floor(anchor.m_123341_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(anchor.m_123343_() + Math.sin(angle) * dist);
            samples++;

            if (excluded.contains(ChunkPos.m_45589_(x >> 4, z >> 4))) {
                refusedExcluded++;
                continue;
            }
            boolean near = false;
            for (BlockPos other : otherStages) {
                long dx = other.m_123341_() - x, dz = other.m_123343_() - z;
                // Every stage is checked; one within the clearance is enough to refuse.
                near |= dx * dx + dz * dz < (long) placement.stageClearance() * placement.stageClearance();
            }
            if (near) {
                refusedNear++;
                continue;
            }
            if (wet(generator, randomState, heights, x, z, radius)) {
                refusedWet++;
                continue;
            }
            if (secondOffset != null
                    && wet(generator, randomState, heights, x + secondOffset.m_123341_(), z + secondOffset.m_123343_(), radius)) {
                refusedWet++;
                continue;
            }
            // The strict fit is used whatever the job's tolerance; only a null fit is refused, and
            // fitForCrater is not asked.
            CrashSite.Fit a = fitFromGenerator(generator, randomState, heights, x, z, radius);
            CrashSite.Fit b = secondOffset == null ? a
                    : fitFromGenerator(generator, randomState, heights, x + secondOffset.m_123341_(),
                    z + secondOffset.m_123343_(), radius);
            if (a == null || b == null) {
                refusedSlope++;
                continue;
            }
            // The candidate keeps only the first crater's fit, but the score counts both.
            double score = relaxedScore(a.residual() + (secondOffset == null ? 0 : b.residual()),
                    a.rise() + (secondOffset == null ? 0 : b.rise()));
            if (score < bestScore) {
                bestScore = score;
                best = new Candidate(x, z, a, "any (last resort)", 1);
            }
        }
        // The relaxed walk always starts at index 0 and reports total as its next index, so its
        // outcome is always at the end; it holds no fallbacks and counts no biome refusals.
        return new Outcome(best, samples, 0, refusedWet, refusedSlope, refusedNear, refusedExcluded,
                System.currentTimeMillis() - started, best == null,
                Map.of(), total, total, List.of());
    }

    /** The residual, rounded to tenths, decides; the rise only breaks ties. */
    static double relaxedScore(double residual, double rise) {
        // For example, residual 1.23 with rise 4 scores 12 * 1000 + 4 = 12004, and residual 1.18
        // with rise 30 scores 12030, so the first wins. A rise of 1000 or more would outweigh a
        // tenth of residual.
        return Math.round(residual * 10.0) * 1000.0 + rise;
    }

    /** A checked ground position and its plane fit. */
    public record Validated(BlockPos ground, CrashSite.Fit fit) {
    }

    /**
     * Tries the columns ring by ring around the marker for a standable, natural spot whose plane can
     * be read; when none holds, reports the first column read.
     */
    public static Validated validateRelaxed(ServerLevel level, int x, int z, int radius, StringBuilder why) {
        String first = null;
        for (int r = 0; r <= RELAXED_REACH; r++) {
            for (int[] d : LandingRule.ring(r)) {
                int cx = x + d[0], cz = z + d[1];
                // only a column whose whole disc is loaded is read
                if (!discLoaded(level, new BlockPos(cx, 0, cz), radius + 1)) {
                    continue;
                }
                int y = CrashSite.groundY(level, cx, cz);
                BlockPos ground = new BlockPos(cx, y, cz);
                BlockState under = level.m_8055_(ground);
                BlockState feet = level.m_8055_(ground.m_7494_());
                BlockState head = level.m_8055_(ground.m_6630_(2));
                // The same bounds as validate: room for the crater above the ground and at least a
                // block above the bottom of the world.
                boolean inBuild = y > level.m_141937_() + 1 && y < level.m_151558_() - radius - 2;
                boolean boxFree = feet.m_60812_(level, ground.m_7494_()).m_83281_()
                        && head.m_60812_(level, ground.m_6630_(2)).m_83281_();
                boolean fluid = !feet.m_60819_().m_76178_() || !head.m_60819_().m_76178_();
                boolean carries = under.m_60819_().m_76178_()
                        && LandingRule.groundCarries(!under.m_60812_(level, ground).m_83281_(),
                        under.m_204336_(BlockTags.f_13035_) || under.m_204336_(BlockTags.f_13106_));
                boolean hazard = under.m_60713_(Blocks.f_50450_) || under.m_204336_(BlockTags.f_13076_)
                        || under.m_204336_(BlockTags.f_13087_);
                boolean standable = LandingRule.standable(boxFree, fluid, carries, hazard, inBuild);
                BlockPos built = standable ? CrashSite.firstUnnatural(level, ground, radius) : null;
                // The fit is only read for a standable column with nothing built in the bowl, and
                // whether it suits a crater is not asked, so the first readable column wins.
                CrashSite.Fit f = (standable && built == null) ? CrashSite.fit(level, cx, cz, radius) : null;
                String line = String.format(Locale.ROOT,
                        "marker %d %d | column %+d %+d | below %s | feet %s | head %s | target Y %d | onGround n/a (a crater, no entity)"
                                + " | rule -> standable=%s, build in the bowl=%s, plane=%s",
                        x, z, d[0], d[1],
                        under.m_60734_(), feet.m_60734_(), head.m_60734_(),
                        y + 1, standable,
                        built == null ? "none" : level.m_8055_(built).m_60734_() + " at " + built.m_123344_(),
                        f == null ? "-" : String.format(Locale.ROOT, "rise %.1f residual %.1f", f.rise(), f.residual()));
                // The first column read is kept, so the report has something to show when no
                // column holds.
                if (first == null) {
                    first = line;
                }
                if (f != null) {
                    why.append("last resort: ").append(line);
                    return new Validated(ground, f);
                }
            }
        }
        why.append("last resort: no column within ").append(RELAXED_REACH)
                .append(" holds; first read ").append(first == null ? "- (disc not loaded)" : first);
        return null;
    }

    /**
     * Takes a finished packet's result into the job: the counts, the cursor and, when there is one,
     * the winner. Returns the winner once the job is done, otherwise null.
     */
    public static Candidate step(Job job) {
        // Only a SEARCHING job with a finished future is read, so a paused, done or failed job is
        // left alone and each packet's result is counted once.
        if (job.phase == Job.Phase.SEARCHING && job.future != null && job.future.isDone()) {
            try {
                job.outcome = job.future.get();
            } catch (Exception failure) {
                // Any failure of the background call, a cancellation included, ends the job;
                // nothing is retried here.
                DMZSparking.LOGGER.warn("[Story] the site search of {} failed in the background: {}", job.stageId,
                        failure.toString());
                job.phase = Job.Phase.FAILED;
                return null;
            }
            job.generatorSamples += job.outcome.samples();
            job.packets++;
            if (job.cursor != null) {
                job.cursor = job.cursor.plus(job.outcome);
            }
            // A packet that stopped on its budget ends here as FAILED as well; whether to pause
            // and submit again is left to the caller, from the cursor and the outcome.
            if (job.outcome.best() == null) {
                job.phase = Job.Phase.FAILED;
                return null;
            }
            job.winner = job.outcome.best();
            job.phase = Job.Phase.DONE;
            return job.winner;
        }
        return null;
    }

    /** Whether every chunk under the disc around the centre is loaded. */
    public static boolean discLoaded(ServerLevel level, BlockPos centre) {
        return discLoaded(level, centre, 18);
    }

    public static boolean discLoaded(ServerLevel level, BlockPos centre, int r) {
        // Chunk ranges come from arithmetic shifts, which floor negative coordinates: r = 18
        // around x = 0 spans chunks -2 to 1, four per axis, 16 in all.
        for (int cx = (centre.m_123341_() - r) >> 4; cx <= (centre.m_123341_() + r) >> 4; cx++) {
            for (int cz = (centre.m_123343_() - r) >> 4; cz <= (centre.m_123343_() + r) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }
    // ------------------------------------- the gate

    /**
     * Checks a candidate against the real blocks: the height, dry and solid ground, the real plane
     * fit, natural ground in the bowl, the structure clearance and the distance to the other stages.
     *
     * @return the ground and its fit, or null with the reason appended to {@code why}
     */
    public static Validated validate(ServerLevel level, int x, int z,
                                     StoryEvent.Placement placement, List<BlockPos> otherStages,
                                     StringBuilder why) {
        return validate(level, x, z, placement, otherStages, why, 18);
    }

    public static Validated validate(ServerLevel level, int x, int z,
                                     StoryEvent.Placement placement, List<BlockPos> otherStages,
                                     StringBuilder why,
                                     int radius) {
        return validate(level, x, z, placement, otherStages, why, radius, 0);
    }

    public static Validated validate(ServerLevel level, int x, int z,
                                     StoryEvent.Placement placement, List<BlockPos> otherStages,
                                     StringBuilder why,
                                     int radius, double tolerance) {
        int y = CrashSite.groundY(level, x, z) + 1;
        // y is the first block above the ground; the upper bound leaves radius + 2 blocks below
        // the top of the build height for the crater.
        if (y <= level.m_141937_() + 1 || y >= level.m_151558_() - radius - 2) {
            why.append("height ").append(y);
            return null;
        }
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockState under = level.m_8055_(ground);
        // Refused when the ground block holds fluid or is air, or when the block above it holds
        // fluid.
        if (!under.m_60819_().m_76178_() || under.m_60795_()
                || !level.m_8055_(ground.m_7494_()).m_60819_().m_76178_()) {
            why.append("wet or hollow ground at ").append(ground);
            return null;
        }
        CrashSite.Fit real = CrashSite.fit(level, x, z, radius, tolerance);
        if (real == null || !real.fitForCrater()) {
            why.append("real plane ").append(real == null ? "unreadable"
                    : String.format(Locale.ROOT, "rise %.1f residual %.1f", real.rise(), real.residual()));
            return null;
        }
        BlockPos built = CrashSite.firstUnnatural(level, ground, radius);
        if (built != null) {
            why.append("not natural ground: ").append(level.m_8055_(built).m_60734_())
                    .append(" at ").append(built);
            return null;
        }
        StructureClearance.Result clearance = StructureClearance.check(level, List.of(ground),
                StageSite.ownGround(placement.anchor()));
        if (clearance.verdict() != StructureClearance.Verdict.CLEAR) {
            why.append(clearance.verdict() == StructureClearance.Verdict.BLOCKED
                    ? "a structure on the surface (" + clearance.what() + ") within "
                    + STRUCTURE_CLEARANCE + " of " + ground + ", chunk " + clearance.at()
                    : clearance.missing() + " clearance chunk(s) not there within "
                    + STRUCTURE_CLEARANCE + " of " + ground);
            return null;
        }
        for (BlockPos other : otherStages) {
            // Compared as squares, so no square root is taken.
            if (other.m_123331_(ground) < (double) placement.stageClearance() * placement.stageClearance()) {
                why.append("another stage within ").append(placement.stageClearance()).append(" of ").append(ground);
                return null;
            }
        }
        return new Validated(ground, real);
    }

    /** Cancels every job's background work and marks it failed. */
    public static void shutdownJobs(Collection<Job> jobs) {
        for (Job job : jobs) {
            if (job.future != null) {
                job.future.cancel(true);
            }
            // Marking the job FAILED keeps step from reading the cancelled future.
            job.phase = Job.Phase.FAILED;
        }
    }
}
