package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Arrival;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds the Origin maps chunk by chunk, around the players and around wanted spots, within a
 * budget per tick.
 *
 * <p>A built chunk is remembered in chunk NBT, so after a restart it is not built again.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OriginBuilder {

    /** How many build steps one tick may take at most. */
    private static final int PER_PASS = 24;

    /** How much of a tick the builder may take at most. */
    private static final long TICK_BUDGET_NANOS = 15_000_000L;

    /** A chunk which does not build after this many tries is no longer retried. */
    private static final int MAX_TRIES = 3;

    /** The chunk-NBT key: a built chunk notes its dimension here, so it is not built again after a restart. */
    static final String MARK = "dmzsparking_origin";

    /** Per dimension the chunks known as built. */
    private static final Map<ResourceKey<Level>, Set<Long>> BUILT = new ConcurrentHashMap<>();

    /** How many times a chunk already failed this run, per chunk - after MAX_TRIES it is no more retried. */
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();

    /** Spots that must be built around besides the players' surroundings, per owner. */
    private static final Map<String, Wanted> WANTED = new ConcurrentHashMap<>();

    record Wanted(ResourceKey<Level> dimension, BlockPos spot, int radius) {}

    /** Build timings per map, logged once a second and once when the map is complete. */
    private static final class Meter {
        /** When the first chunk of this map was built. */
        long firstNanos;
        /** Time spent building in the current second. */
        long secondNanos;
        long secondStartNanos;
        /** The longest single tick in the current second. */
        long longestNanos;
        long totalNanos;
        int secondChunks;
        /** Set once the completion has been logged. */
        boolean completeTold;
    }

    private static final Map<ResourceKey<Level>, Meter> METERS = new ConcurrentHashMap<>();

    private OriginBuilder() {
    }

    static void want(String who, ResourceKey<Level> dimension, BlockPos spot, int radius) {
        // Each owner holds one spot. A later call with the same owner replaces the earlier one.
        WANTED.put(who, new Wanted(dimension, spot, radius));
    }

    static void forget(String who) {
        WANTED.remove(who);
    }

    /** Asks for the disc around a traveller's spot to be built. */
    public static void wantFor(UUID traveller, OriginWorld world, BlockPos spot, int radius) {
        // The "pod:" prefix keeps traveller owners apart from any other owner key.
        want("pod:" + traveller, world.dimension(), spot, radius);
    }

    public static void forgetFor(UUID traveller) {
        forget("pod:" + traveller);
    }

    /** Whether every covered chunk within the radius around the spot is built. */
    public static boolean ready(ServerLevel level, OriginWorld world, BlockPos spot, int radius) {
        // An unknown dimension counts as nothing built. Chunks the map does not cover are ignored,
        // so a disc with no covered chunk is ready at once.
        Set<Long> built = BUILT.getOrDefault(level.m_46472_(), Set.of());
        for (ChunkPos chunk : Arrival.discChunks(List.of(spot), radius)) {
            if (world.covers(chunk.f_45578_, chunk.f_45579_) && !built.contains(chunk.m_45588_())) return false;
        }
        return true;
    }

    /** Remembers chunks that were marked as built in their saved data. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkDataEvent.Load event) {
        CompoundTag data = event.getData();
        // Type 8 is the NBT string type. A chunk without the string mark is left unknown.
        if (!data.m_128425_(MARK, 8)) return;

        // An id that does not parse leaves the chunk unmarked, and it will be built again.
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(MARK));
        if (id == null) return;

        // The dimension comes from the stored mark, not from the level of the event.
        built(ResourceKey.m_135785_(Registries.f_256858_, id)).add(event.getChunk().m_7697_().m_45588_());
    }

    @SubscribeEvent
    public static void onChunkSave(ChunkDataEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        Set<Long> built = BUILT.get(level.m_46472_());
        if (built == null || !built.contains(event.getChunk().m_7697_().m_45588_())) return;

        // The dimension id is stored so onChunkLoad can turn it back into the key.
        event.getData().m_128359_(MARK, level.m_46472_().m_135782_().toString());
    }

    /** After a server stop all our data are cleared. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // PROGRESS is cleared too, so a half-built chunk starts over. BUILT fills again from the
        // marks as chunks load.
        BUILT.clear();
        FAILURES.clear();
        PROGRESS.clear();
        WANTED.clear();
        METERS.clear();
        SPLIT.clear();
        TEMPLATE_TOLD.clear();
    }

    private static Set<Long> built(ResourceKey<Level> dimension) {
        return BUILT.computeIfAbsent(dimension, key -> ConcurrentHashMap.newKeySet());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Building happens only once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;

        OriginWorld world = mapOf(level.m_46472_());
        if (world == null || !world.ready()) return;

        long start = System.nanoTime();
        long deadline = start + TICK_BUDGET_NANOS;
        int budget = PER_PASS;

        // Build out to one chunk beyond the view distance.
        int range = level.m_7654_().m_6846_().m_11312_() + 1;

        for (ServerPlayer player : level.m_6907_()) {
            budget = around(level, world, player.m_146902_(), range, budget, deadline);
        }

        // Wanted spots get what is left of the budget.
        for (Wanted wanted : WANTED.values()) {
            if (budget <= 0) break;
            if (!wanted.dimension().equals(level.m_46472_())) continue;

            // The wanted radius is in blocks. Shifting by 4 gives chunks, plus one more ring: a
            // radius of 40 builds out to ring 3.
            budget = around(level, world, new ChunkPos(wanted.spot()), (wanted.radius() >> 4) + 1, budget, deadline);
        }

        // PER_PASS minus what is left is the number of steps taken this tick, and measure counts
        // them as chunks.
        measure(level, world, PER_PASS - budget, System.nanoTime() - start);
    }

    /**
     * Counts the chunks built and logs the time spent once a second, and once when the whole map
     * is built.
     */
    private static void measure(ServerLevel level, OriginWorld world, int chunks, long nanos) {
        Meter meter = METERS.computeIfAbsent(level.m_46472_(), key -> new Meter());

        if (chunks > 0) {
            if (meter.firstNanos == 0L) meter.firstNanos = System.nanoTime();
            if (meter.secondStartNanos == 0L) meter.secondStartNanos = System.nanoTime();

            meter.secondChunks += chunks;
            meter.secondNanos += nanos;
            meter.totalNanos += nanos;
            meter.longestNanos = Math.max(meter.longestNanos, nanos);
        }

        // The one-second window opens only at a tick that built something, and closes after
        // logging. Idle ticks log nothing.
        if (meter.secondStartNanos != 0L && System.nanoTime() - meter.secondStartNanos >= 1_000_000_000L) {
            DMZSparking.LOGGER.info("[Origin] {}: {} chunks built in the last second, {} ms spent building,"
                            + " longest tick {} ms; {} of {} chunks known as built this session.",
                    world.id(), meter.secondChunks, meter.secondNanos / 1_000_000L,
                    meter.longestNanos / 1_000_000L,
                    built(level.m_46472_()).size(), world.chunkCount());

            meter.secondChunks = 0;
            meter.secondNanos = 0L;
            meter.secondStartNanos = 0L;
            meter.longestNanos = 0L;
        }

        // Chunks read from saved marks also count toward completion. firstNanos keeps the message
        // to sessions that built at least one chunk here.
        if (!meter.completeTold && meter.firstNanos != 0L
                && built(level.m_46472_()).size() >= world.chunkCount()) {
            meter.completeTold = true;
            DMZSparking.LOGGER.info("[Origin] {}: the whole map stands - {} chunks;"
                            + " {} s from the first chunk, {} ms of it spent building.",
                    world.id(), world.chunkCount(),
                    (System.nanoTime() - meter.firstNanos) / 1_000_000_000L,
                    meter.totalNanos / 1_000_000L);
        }
    }

    /** Builds around the centre and returns the budget left. */
    private static int around(ServerLevel level, OriginWorld world, ChunkPos centre,
                              int range, int budget, long deadline) {
        Set<Long> built = built(level.m_46472_());

        // Ring by ring outwards from the centre.
        for (int ring = 0; ring <= range && mayBuild(budget, deadline); ring++) {
            for (int dx = -ring; dx <= ring && mayBuild(budget, deadline); dx++) {
                for (int dz = -ring; dz <= ring && mayBuild(budget, deadline); dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;

                    ChunkPos pos = new ChunkPos(centre.f_45578_ + dx, centre.f_45579_ + dz);
                    if (!world.covers(pos.f_45578_, pos.f_45579_)) continue;
                    if (built.contains(pos.m_45588_())) continue;
                    if (gaveUp(level, pos)) continue;

                    LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
                    if (chunk == null) continue; // Not loaded; left for a later tick.

                    // A chunk may take several steps; an unfinished one goes on in a later tick.
                    Step step = Step.PENDING;

                    // The budget counts steps, not chunks, so a banded chunk can use several. If
                    // the budget runs out while the step is PENDING, its Progress stays in
                    // PROGRESS and the chunk goes on from that band in a later tick.
                    while (mayBuild(budget, deadline)) {
                        step = buildStep(level, world, pos, chunk);
                        budget--;

                        if (step != Step.PENDING) break;
                    }

                    // Only DONE chunks join BUILT. A FAILED chunk stays out and is tried again on
                    // later ticks until gaveUp stops it.
                    if (step == Step.DONE) {
                        // The mark is written by onChunkSave only for chunks in BUILT. Adding the
                        // chunk here is what makes it survive a restart.
                        built.add(pos.m_45588_());
                        chunk.m_8092_(true);
                        Islanders.chunkBuilt(level, world, pos);
                    }
                }
            }
        }

        return budget;
    }

    /**
     * The first step of a tick is always allowed; after that only while budget and time are left.
     */
    private static boolean mayBuild(int budget, long deadline) {
        // The budget is shared by all around calls in one tick. Any call that still sees the full
        // PER_PASS may take one step even after the deadline, so a slow tick still makes progress.
        // Otherwise budget only drops to 0, never below.
        return budget == PER_PASS
                || budget > 0 && System.nanoTime() < deadline;
    }

    /** The outcome of one build step. */
    enum Step {
        /** The chunk has steps left. */
        PENDING,
        DONE,
        /** The chunk failed this time and is not marked as built. */
        FAILED
    }

    /**
     * next indexes into the world's bands. The two flags collect results across all steps of one
     * chunk.
     */
    private static final class Progress {
        int next;
        boolean anyPlaced;
        boolean anyFailed;
    }

    /** The next band per (dimension, chunk) between steps. */
    private static final Map<String, Progress> PROGRESS = new ConcurrentHashMap<>();

    /** Places the next band of a chunk, or the chunk's part of the template. */
    private static Step buildStep(ServerLevel level, OriginWorld world, ChunkPos pos, LevelChunk chunk) {
        // A template world places its whole chunk in one step, so it never returns PENDING.
        if (world.template() != null) {
            return templateStep(level, world, pos, chunk);
        }

        // The key is the dimension id, "@" and the chunk position. PROGRESS, FAILURES and gaveUp
        // must all build it the same way, or counts and progress would not line up.
        String key = level.m_46472_().m_135782_() + "@" + pos;
        Progress progress = PROGRESS.computeIfAbsent(key, k -> new Progress());
        int[] bands = world.bands();

        // One slice is placed per step. Bands without a slice are skipped inside the same step and
        // cost no budget. After the last band the step falls through and finishes the chunk at
        // once. With no bands at all the chunk is DONE without a relight.
        while (progress.next < bands.length) {
            int band = bands[progress.next++];
            ResourceLocation name = world.slice(pos.f_45578_, pos.f_45579_, band);

            Optional<StructureTemplate> template = level.m_215082_().m_230407_(name);
            if (template.isEmpty()) continue; // No slice for this band.

            try {
                BlockPos at = new BlockPos(pos.m_45604_(), band, pos.m_45605_());

                boolean placed = template.get().m_230328_(level, at, at,
                        new StructurePlaceSettings()
                                .m_74379_(Rotation.NONE)
                                .m_74392_(true),
                        level.m_213780_(), 2);

                if (placed) {
                    progress.anyPlaced = true;
                } else {
                    progress.anyFailed = true;

                    DMZSparking.LOGGER.warn("[Origin] {} was not placed (placeInWorld false).", name);
                }
            } catch (Throwable failure) {
                progress.anyFailed = true;

                DMZSparking.LOGGER.error("[Origin] {} failed.", name, failure);
            }

            if (progress.next < bands.length) return Step.PENDING;
        }

        // Progress is dropped before the outcome is known. A failed chunk therefore starts again
        // from the first band when it is retried.
        PROGRESS.remove(key);

        boolean anyFailed = progress.anyFailed;
        // A relight happens whenever anything was placed, even if another band failed.
        if (progress.anyPlaced) relight(level, chunk);

        // A chunk with a failed band is not marked as built.
        if (anyFailed) {
            // FAILURES is only cleared when the server stops. Once a chunk reaches MAX_TRIES,
            // gaveUp skips it for the rest of the run, and since it is never added to BUILT it
            // gets no mark.
            int n = FAILURES.merge(key, 1, Integer::sum);
            if (n >= MAX_TRIES) {
                DMZSparking.LOGGER.error("[Origin] chunk {} of {} failed {} times -"
                        + " left for the next start, never marked as built.", pos, world.id(), n);
            }
            return Step.FAILED;
        }

        return Step.DONE;
    }

    /** One block of the template, already decoded, with its block entity data if it has any. */
    private record Placed(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private static final Map<ResourceKey<Level>, Map<Long, List<Placed>>> SPLIT = new ConcurrentHashMap<>();

    /** The worlds whose missing template was already logged. */
    private static final Set<String> TEMPLATE_TOLD = ConcurrentHashMap.newKeySet();

    /** Whether the world's template is absent on this server; logged once per world. */
    public static boolean templateMissing(MinecraftServer server, OriginWorld world) {
        ResourceLocation id = world.template();
        if (id == null) return false;

        boolean missing = server.m_236738_().m_230407_(id).isEmpty();
        // add returns true only the first time, which keeps the error to one line per world.
        if (missing && TEMPLATE_TOLD.add(world.id())) {
            DMZSparking.LOGGER.error("[Origin] {}: DragonMineZ' template {} is not on this server - nothing"
                    + " is built, nobody is sent there.", world.id(), id);
        }
        return missing;
    }

    /** The template cut into chunks - read once per dimension. */
    private static Map<Long, List<Placed>> split(ServerLevel level, OriginWorld world) {
        Map<Long, List<Placed>> known = SPLIT.get(level.m_46472_());
        if (known != null) return known;

        // Going through templateMissing logs a missing template only once.
        Optional<StructureTemplate> template = templateMissing(level.m_7654_(), world)
                ? Optional.empty() : level.m_215082_().m_230407_(world.template());

        // A missing template is not cached, so it is checked again on each call. templateMissing
        // logs it only once.
        if (template.isEmpty()) return null;

        CompoundTag saved = template.get().m_74618_(new CompoundTag());

        // With several palettes, the first one is used.
        ListTag palette = saved.m_128425_("palettes", 9)
                ? saved.m_128437_("palettes", 9).m_128744_(0)
                : saved.m_128437_("palette", 10);

        // One decode per palette entry, not one per block.
        HolderLookup<Block> blocks = level.m_246945_(Registries.f_256747_);

        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = NbtUtils.m_247651_(blocks, palette.m_128728_(i));
        }

        BlockPos origin = world.templateOrigin();
        Map<Long, List<Placed>> out = new HashMap<>();
        int count = 0;
        int entities = 0;

        for (Tag entry : saved.m_128437_("blocks", 10)) {
            CompoundTag block = (CompoundTag) entry;
            int state = block.m_128451_("state");
            // A block whose palette index lies outside the palette is dropped.
            if (state < 0 || state >= states.length) continue;

            // Air is skipped, except for the one air block that is placed on purpose.
            if (states[state].m_60795_() && !states[state].m_60713_(Blocks.f_50627_)) continue;

            ListTag posTag = block.m_128437_("pos", 3);
            BlockPos at = origin.m_7918_(posTag.m_128763_(0), posTag.m_128763_(1), posTag.m_128763_(2));

            CompoundTag nbt = block.m_128425_("nbt", 10) ? block.m_128469_("nbt") : null;
            entities += nbt == null ? 0 : 1;

            // Shifting by 4 floors, so negative coordinates land in the right chunk: x = -1 gives
            // chunk -1, not 0.
            out.computeIfAbsent(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4), k -> new ArrayList<>())
                    .add(new Placed(at, states[state], nbt));
            count++;
        }

        // The map is cached per dimension until the server stops. Later calls never read the
        // template again.
        Map<Long, List<Placed>> fixed = Map.copyOf(out);
        SPLIT.put(level.m_46472_(), fixed);

        DMZSparking.LOGGER.info("[Origin] {}: DragonMineZ' template {} read - {} blocks with {} block"
                        + " entities in {} chunks, its corner at {}.",
                world.id(), world.template(), count, entities, fixed.size(), origin.m_123344_());

        return fixed;
    }

    /** Places the template's blocks of exactly this chunk, with their block entity data. */
    private static Step templateStep(ServerLevel level, OriginWorld world, ChunkPos pos, LevelChunk chunk) {
        Map<Long, List<Placed>> split = split(level, world);
        // This FAILED is not counted in FAILURES, so gaveUp never stops retrying these chunks.
        // They are tried again on every tick.
        if (split == null) return Step.FAILED; // already logged by templateMissing

        String key = level.m_46472_().m_135782_() + "@" + pos;
        boolean failed = false;

        // The core is filled first, the template's blocks go over it.
        fillCore(world.fill(), pos, chunk);

        for (Placed placed : split.getOrDefault(pos.m_45588_(), List.<Placed>of())) {
            try {
                // 18: sent to clients, no shape updates of the neighbours.
                level.m_7731_(placed.pos(), placed.state(), 18);

                if (placed.nbt() != null) {
                    BlockEntity entity = level.m_7702_(placed.pos());
                    if (entity != null) {
                        // The saved data gets the block's real coordinates.
                        CompoundTag data = placed.nbt().m_6426_();
                        data.m_128405_("x", placed.pos().m_123341_());
                        data.m_128405_("y", placed.pos().m_123342_());
                        data.m_128405_("z", placed.pos().m_123343_());

                        entity.m_142466_(data);
                        entity.m_6596_();
                    }
                }
            } catch (Throwable failure) {
                failed = true;
                DMZSparking.LOGGER.error("[Origin] {}: block {} at {} failed.",
                        world.id(), placed.state(), placed.pos().m_123344_(), failure);
            }
        }

        relight(level, chunk);

        if (failed) {
            int n = FAILURES.merge(key, 1, Integer::sum);
            if (n >= MAX_TRIES) {
                DMZSparking.LOGGER.error("[Origin] chunk {} of {} failed {} times -"
                        + " left for the next start, never marked as built.", pos, world.id(), n);
            }
            return Step.FAILED;
        }
        return Step.DONE;
    }

    /** Fills the air inside the world's core shape with its fill block. */
    private static void fillCore(OriginWorld.Fill fill, ChunkPos pos, LevelChunk chunk) {
        if (fill == null) return;

        // fromY is inclusive and toY exclusive. A layer with a negative half is left empty.
        for (int y = fill.fromY(); y < fill.toY(); y++) {
            int half = fill.halfAt(y);
            if (half < 0) continue;

            int index = chunk.m_151564_(y);
            // Heights outside the chunk's sections are skipped.
            if (index < 0 || index >= chunk.m_7103_().length) continue;

            LevelChunkSection section = chunk.m_183278_(index);

            for (int lx = 0; lx < 16; lx++) {
                int x = pos.m_45604_() + lx;
                // The core is a square centred on x = 0, z = 0. With half 20 it spans x from -20
                // to 20, 41 blocks.
                if (Math.abs(x) > half) continue;

                for (int lz = 0; lz < 16; lz++) {
                    int z = pos.m_45605_() + lz;
                    if (Math.abs(z) > half) continue;

                    // Written straight into the section, without block updates.
                    if (section.m_62982_(lx, y & 15, lz).m_60795_()) {
                        section.m_62991_(lx, y & 15, lz, fill.block(), false);
                    }
                }
            }
        }
        chunk.m_8092_(true);
    }

    /** Whether this chunk already failed MAX_TRIES times. */
    private static boolean gaveUp(ServerLevel level, ChunkPos pos) {
        return FAILURES.getOrDefault(level.m_46472_().m_135782_() + "@" + pos, 0) >= MAX_TRIES;
    }

    /** Relights the chunk, then sends it to the players within 32 chunks. */
    private static void relight(ServerLevel level, LevelChunk chunk) {
        ThreadedLevelLightEngine light = level.m_7726_().m_7827_();
        // The light flag is cleared first and set again only when relighting has finished.
        chunk.m_8094_(false);

        light.m_9353_(chunk, false)

                .thenAccept(done -> level.m_7654_().execute(() -> {

                    try {
                        chunk.m_8094_(true);

                        var packet = new ClientboundLevelChunkWithLightPacket(chunk, light, null, null);

                        for (ServerPlayer player : level.m_6907_()) {
                            if (player.m_146902_().m_45594_(chunk.m_7697_()) <= 32) {
                                player.f_8906_.m_9829_(packet);
                            }
                        }
                    } catch (Throwable failure) {
                        DMZSparking.LOGGER.error("[Origin] sending chunk {} failed.", chunk.m_7697_(), failure);
                    }
                }));
    }

    /** The map built in this dimension, or null. */
    public static OriginWorld mapOf(ResourceKey<Level> dimension) {
        for (OriginWorld world : OriginWorld.MAPS) {
            if (world.dimension().equals(dimension)) return world;
        }
        return null;
    }

    static OriginWorld worldOf(ResourceKey<Level> dimension) {
        for (OriginWorld world : OriginWorld.ALL) {
            if (world.dimension().equals(dimension)) return world;
        }
        return null;
    }
}
