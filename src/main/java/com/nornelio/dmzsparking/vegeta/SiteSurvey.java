/*
 * Runs a test survey of generated Vegeta places on the server and lets a player be placed at one
 * that was measured. The command tree from node() starts a Run that lists the kinds to visit. On
 * each server tick step() takes the next kind, finds its nearest structure start, holds tickets on
 * the chunks it covers, waits until they are present, and then measure() compares every element
 * template with the world to build one PASS/FAIL line. Only one Run lives in the static field run
 * at a time, and each path that ends a site or a run hands its tickets back first. Measured sites
 * go to LAST, where show() finds them later.
 */
package com.nornelio.dmzsparking.vegeta;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.command.CommandWords;
import com.nornelio.dmzsparking.testbau.TestbauBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The place gauge ("Platzvermessung").
 *
 * A test command that finds the nearest Vegeta place of each asked kind (or of all
 * kinds), waits until its chunks are loaded and measures it: per place one line in
 * the chat, every number in the log. 'show' puts the player at a measured place.
 *
 * The survey does one step per server tick.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SiteSurvey {
    /**
     * Only static members; no instances are made.
     */
    private SiteSurvey() {}

    /**
     * A private ticket type whose values are Strings ordered by compareTo. Adding in step() and
     * removing in release() both use this type, level 0 and TICKET_ID, so each removal matches the
     * ticket that was added.
     */
    private static final TicketType<String> TICKET = TicketType.m_9462_("dmzsparking_site_survey", String::compareTo);
    /**
     * The one ticket value every chunk hold uses; keeping it constant lets release() undo each add
     * with identical arguments.
     */
    private static final String TICKET_ID = "survey";

    /** Search radius around the given start, in chunks. */
    static final int RADIUS = 100;
    /** Waits for the place's chunks to load: 3600 ticks = 180 s. */
    static final int LOAD_LIMIT = 3600;
    /** The height difference between neighbouring columns that counts as a step. */
    static final int STEP = 3;

    /**
     * The survey in progress, or null. refusal() keeps it to one at a time; finish(), stop(), the
     * error path and both stop events set it back to null.
     */
    private static Run run;

    /** The last measured place of each kind, so it can be shown. Server thread only. */
    private static final SurveyMemory<Site> LAST = new SurveyMemory<>();

    /**
     * One found place: its kind, its start chunk, the structure start's box, the first stage-1
     * VegetaSiteGround piece (which carries the parts and doors), and the structure whose biome
     * set is checked.
     */
    record Site(String kind, ChunkPos start, BoundingBox box, VegetaSiteGround ground, Structure structure) {}

    /**
     * Mutable state of one survey, touched only from the command and tick handlers.
     */
    private static final class Run {
        final ServerLevel level;
        final CommandSourceStack source;
        final BlockPos from;
        /**
         * Polled once per search, in the order the command gave.
         */
        final Deque<String> kinds = new ArrayDeque<>();
        /**
         * One line per kind in insertion order; a later verdict for the same kind replaces the
         * earlier one.
         */
        final Map<String, String> verdicts = new LinkedHashMap<>();
        /**
         * Only sites that reached measurement; kinds that only got a verdict are not here.
         */
        final Map<String, Site> measured = new LinkedHashMap<>();
        final Set<Long> held = new HashSet<>(); // chunks carrying OUR ticket, so that stop() gives every one back
        /**
         * The place being loaded or measured, null between places.
         */
        Site site;
        /**
         * Ticks spent waiting for the current place's chunks; reset for each search.
         */
        int waited;

        Run(ServerLevel level, CommandSourceStack source, BlockPos from) {
            this.level = level;
            this.source = source;
            this.from = from;
        }
    }

    // --- the command words (the report names are internal) ---

    /** Report kind -> command word. */
    static final Map<String, String> KIND_WORDS = Map.of(
            "dorf", "village", "weiler", "hamlet", "aussenposten", "outpost",
            "landeplatz", "landing", "trainingslager", "training_camp",
            "technikweiler", "tech_hamlet");

    static final List<String> VIEWS = List.of("door", "overview", "top");

    /**
     * Falls back to the kind itself when the map has no word, so an unmapped kind still gets a
     * literal; checkWords reports such kinds.
     */
    static String word(String kind) {
        return KIND_WORDS.getOrDefault(kind, kind);
    }

    /**
     * Whether every survey kind has its command word, every word is accepted by
     * CommandWords, and no word stands for two things (another kind or a view).
     */
    public static List<String> checkWords() {
        // One message per problem; an empty list means every word passes.
        List<String> wrong = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String kind : SitePlan.KINDS) {
            String w = KIND_WORDS.get(kind);
            if (w == null) {
                wrong.add("survey kind '" + kind + "' has no command word");
                continue;
            }
            // seen.add returns false when an earlier kind already took this word, so of two kinds
            // sharing a word only the second is reported. A word equal to a view word is rejected
            // too, because show takes a kind word followed by a view word.
            if (!seen.add(w) || VIEWS.contains(w)) {
                wrong.add("the command word '" + w + "' stands for more than one thing");
            }
            // Each word is judged inside the full command text it will appear in.
            String why = CommandWords.judge("test sites survey " + w);
            if (why != null) wrong.add("survey kind '" + kind + "': " + why);
        }
        // Each kind was looked up above, so a size differing from the kind count is reported as
        // words for kinds the plan lacks.
        if (KIND_WORDS.size() != SitePlan.KINDS.length) {
            wrong.add("command words for kinds the plan does not have: " + KIND_WORDS.keySet());
        }
        return wrong;
    }

    // --- the commands ---

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Builds "sites" with the branches "survey" (all kinds in plan order), "survey <word>"
        // (one kind), "show <word> <view>" and "stop". Each lambda captures the loop variable
        // kind, which is a fresh final value per iteration, so each literal starts or shows its
        // own kind.
        var survey = Commands.<CommandSourceStack>m_82127_("survey")
                .executes(c -> start(c.getSource(), List.of(SitePlan.KINDS)));
        var show = Commands.<CommandSourceStack>m_82127_("show");
        for (String kind : SitePlan.KINDS) {
            survey.then(Commands.<CommandSourceStack>m_82127_(word(kind))
                    .executes(c -> start(c.getSource(), List.of(kind))));
            // A separate literal node for show, because the survey node with the same word has its
            // own executes and parent.
            var k = Commands.<CommandSourceStack>m_82127_(word(kind));
            for (String view : VIEWS) {
                k.then(Commands.<CommandSourceStack>m_82127_(view)
                        .executes(c -> show(c.getSource(), kind, view)));
            }
            show.then(k);
        }
        return Commands.<CommandSourceStack>m_82127_("sites")
                .then(survey)
                .then(show)
                .then(Commands.<CommandSourceStack>m_82127_("stop").executes(c -> stop(c.getSource())));
    }

    /**
     * Returns null when a survey may start, otherwise the message to send. A run left from another
     * server instance is dropped first; the static field outlives a server in the same process and
     * would otherwise block every later start.
     */
    private static String refusal(MinecraftServer server, ServerLevel level) {
        if (run != null && run.level.m_7654_() != server) run = null;
        // Only in a world whose name begins with "test", in any case.
        String world = server.m_129910_().m_5462_();
        // Case-insensitive prefix: "TestWorld" and "test_a" pass, "MyTest" does not. The checks go
        // in order: world name, missing Vegeta level, running survey.
        boolean test = world != null && world.toLowerCase(Locale.ROOT).startsWith("test");
        return !test ? "Only in a world whose name begins with 'Test'."
                : level == null ? "No Vegeta in this world."
                        : run != null ? "A survey is going on ('... sites stop')."
                                : null;
    }

    private static int start(CommandSourceStack source, List<String> kinds) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        String refusal = refusal(server, level);
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        // Searches from the caller's block only when the caller is in the Vegeta level; from any
        // other level it uses a fixed position, since another level's coordinates mean nothing
        // here.
        BlockPos from = source.m_81372_() == level ? BlockPos.m_274446_(source.m_81371_()) : BlockPos.f_121853_;
        Run r = new Run(level, source, from);
        r.kinds.addAll(kinds);
        // Nothing is searched yet; the first tick after this does the first search.
        run = r;
        DMZSparking.LOGGER.info("[SiteSurvey] world seed {}, searching from {} {} within {} chunks: {}",
                level.m_7328_(), from.m_123341_(), from.m_123343_(), RADIUS,
                kinds.stream().map(SiteSurvey::word).toList());
        source.m_288197_(() -> Component.m_237113_("Survey of " + kinds.size() + " kind(s) started from "
                + from.m_123341_() + " " + from.m_123343_()
                + "; one line per place here, every number in the log ([SiteSurvey])."), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        if (run == null) {
            source.m_81352_(Component.m_237113_("No survey."));
            return 0;
        }
        // Tickets go back before the run is dropped, because afterwards nothing would still
        // reference the held set.
        release(run);
        run = null;
        source.m_288197_(() -> Component.m_237113_("Survey stopped; every chunk ticket given back."), false);
        return 1;
    }

    // --- the engine ---

    /** One step of the running survey per server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // A local copy lets the error path release and report on the failing run even after
        // finish() or the catch clears run.
        Run r = run;
        // The tick event fires in both phases; acting on END only gives one step per tick.
        if (r == null || event.phase != TickEvent.Phase.END) return;
        // Any runtime failure ends the survey: tickets back, run cleared, caller told, so a broken
        // place cannot make every later tick throw again.
        try {
            step(r);
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.error("[SiteSurvey] stopped by an error", e);
            release(r);
            run = null;
            r.source.m_81352_(Component.m_237113_("Survey stopped by an error - see the log."));
        }
    }

    /** A world leaving the server takes its cargo along: no run, no memory, no tickets. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Tickets are given back while the level still exists, and the memory is cleared so no
        // Site of this server stays reachable.
        if (run != null) {
            release(run);
            run = null;
        }
        LAST.forget();
    }

    /** The next server starts without a run or a memory. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Repeats the reset in case stopping did not run, so a new server in the same process
        // starts clean.
        run = null;
        LAST.forget();
    }

    /**
     * A two-phase state machine. With no current site it takes the next kind: an empty queue ends
     * the run, a failed search leaves site null so the next tick moves on, and a found site gets
     * its tickets and returns, so loading gets at least one tick. With a site it waits for its
     * chunks and then measures. Each tick does at most one search or one measurement.
     */
    private static void step(Run r) {
        if (r.site == null) {
            String kind = r.kinds.poll();
            if (kind == null) {
                finish(r);
                return;
            }
            r.site = find(r, kind);
            r.waited = 0;
            if (r.site != null) {
                // The place's own chunks (+1 around), so its blocks can be read
                BoundingBox b = r.site.box();
                // The box's chunks plus one ring around them. Block to chunk uses >>4, which
                // floors for negatives too: a box from x -20 to 40 gives chunks -2..2, widened to
                // -3..3, seven chunk columns.
                for (int x = (b.m_162395_() >> 4) - 1; x <= (b.m_162399_() >> 4) + 1; x++) {
                    for (int z = (b.m_162398_() >> 4) - 1; z <= (b.m_162401_() >> 4) + 1; z++) {
                        ChunkPos c = new ChunkPos(x, z);
                        r.level.m_7726_().m_8387_(TICKET, c, 0, TICKET_ID);
                        // Stored as packed longs so release() and the load check can rebuild each
                        // ChunkPos.
                        r.held.add(c.m_45588_());
                    }
                }
            }
            return;
        }
        // Every chunk of the place must stand before it is measured (random access)
        for (long l : r.held) {
            // The first missing chunk ends the tick, so waited grows by at most one per tick and
            // LOAD_LIMIT counts ticks, not chunks.
            if (r.level.m_7726_().m_7131_(ChunkPos.m_45592_(l), ChunkPos.m_45602_(l)) == null) {
                // After 3600 waiting ticks the kind gets a verdict instead of a measurement, and
                // the next tick moves on to the next kind.
                if (++r.waited > LOAD_LIMIT) {
                    verdict(r, r.site.kind(), "not loaded within 180 s");
                    release(r);
                    r.site = null;
                }
                return;
            }
        }
        // Every chunk is present: measure, record the site for the list and for show, report, then
        // release so the next place starts with an empty held set.
        String line = measure(r.level, r.site);
        r.measured.put(r.site.kind(), r.site);
        LAST.of(r.level.m_7654_()).put(r.site.kind(), r.site);
        verdict(r, r.site.kind(), line);
        release(r);
        r.site = null;
    }

    /** The nearest start of one kind from the run's position, within RADIUS chunks. */
    private static Site find(Run r, String kind) {
        // The kind names its structure through VegetaSiteStructure.id; a kind with no registry
        // entry gets a verdict and null.
        ResourceKey<Structure> key = ResourceKey.m_135785_(Registries.f_256944_, VegetaSiteStructure.id(kind));
        var holder = r.level.m_9598_().m_175515_(Registries.f_256944_).m_203636_(key);
        if (holder.isEmpty()) {
            verdict(r, kind, "structure not registered");
            return null;
        }
        // Nearest start within RADIUS chunks of from; the first element of the result is the
        // position, from which the start chunk is taken.
        var found = r.level.m_7726_().m_8481_()
                .m_223037_(r.level, HolderSet.m_205809_(holder.get()), r.from, RADIUS, false);
        if (found == null) {
            verdict(r, kind, "none within 100 chunks");
            return null;
        }
        ChunkPos chunk = new ChunkPos(found.getFirst());
        // Fetches the start chunk at the given status so its structure start can be read directly.
        ChunkAccess access = r.level.m_46819_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62315_);
        StructureStart start = access.m_213652_(holder.get().m_203334_());
        // A missing or invalid start there counts as no place.
        if (start == null || !start.m_73603_()) {
            verdict(r, kind, "no start in chunk " + chunk);
            return null;
        }
        // Only a VegetaSiteGround piece at stage 1 carries the parts and doors that measure reads;
        // a start with only other pieces is reported and skipped.
        for (StructurePiece p : start.m_73602_()) {
            if (p instanceof VegetaSiteGround g && g.stage() == 1) {
                return new Site(kind, chunk, start.m_73601_(), g, holder.get().m_203334_());
            }
        }
        verdict(r, kind, "the place at chunk " + chunk + " was laid out before K7 (old pieces) - not measured");
        return null;
    }

    /**
     * Every outcome for a kind passes through here: kept in the run, logged, and sent to the
     * caller, each under the command word.
     */
    private static void verdict(Run r, String kind, String line) {
        r.verdicts.put(kind, line);
        DMZSparking.LOGGER.info("[SiteSurvey] {}: {}", word(kind), line);
        r.source.m_288197_(() -> Component.m_237113_(word(kind) + ": " + line), false);
    }

    private static void release(Run r) {
        // Removes each ticket with the type, level and value it was added with; the set is then
        // emptied, so a second call does nothing.
        for (long l : r.held) r.level.m_7726_().m_8438_(TICKET, new ChunkPos(l), 0, TICKET_ID);
        r.held.clear();
    }

    private static void finish(Run r) {
        // The list line: seed, the command words, the measured places
        Map<String, int[]> measured = new LinkedHashMap<>();
        // Built from measured sites only. No release is needed: every path that ends a site has
        // already given its tickets back.
        for (Site s : r.measured.values()) {
            // Per measured kind: the start chunk's two block coordinates, as printed in the
            // verdict line, and its number of parts.
            measured.put(word(s.kind()),
                    new int[] {s.start().m_151390_(), s.start().m_151393_(), s.ground().parts().size()});
        }
        String[] words = java.util.Arrays.stream(SitePlan.KINDS)
                .map(SiteSurvey::word).toArray(String[]::new);
        String list = SurveyMemory.listLine(r.level.m_7328_(), words, measured);
        DMZSparking.LOGGER.info("[SiteSurvey] list: {}", list);
        // Cleared before reporting so a new survey can start at once.
        run = null;
        r.source.m_288197_(() -> Component.m_237113_("Survey done. List: " + list), false);
    }

    // --- the template's blocks, read from its saved NBT ---

    private static Map<BlockPos, BlockState> blocks(StructureTemplate t) {
        // Reads the template's own saved form instead of placing it, giving template-local
        // positions and states.
        CompoundTag nbt = t.m_74618_(new CompoundTag());
        // NBT tag types: 10 compound, 9 list, 3 int
        ListTag palette = nbt.m_128437_("palette", 10);
        // A template with several palettes saves them under "palettes", and the first is taken.
        // With neither key the palette stays empty and every block below is skipped.
        if (palette.isEmpty() && nbt.m_128441_("palettes")) palette = nbt.m_128437_("palettes", 9).m_128744_(0);
        List<BlockState> states = new ArrayList<>();
        // A state's index in this list is the number that each block's "state" field refers to.
        for (Tag p : palette) states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) p));
        Map<BlockPos, BlockState> out = new java.util.HashMap<>();
        for (Tag b : nbt.m_128437_("blocks", 10)) {
            CompoundTag c = (CompoundTag) b;
            ListTag pos = c.m_128437_("pos", 3);
            int i = c.m_128451_("state");
            // An index outside the palette skips that block instead of failing the measurement.
            if (i < 0 || i >= states.size()) continue;
            out.put(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), states.get(i));
        }
        return out;
    }

    /** The highest ground-skin block in the column, searching the given range downwards. */
    private static int groundTop(ServerLevel level, int x, int z, int from, int to) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans from down to to, both inclusive, and returns the first y that
        // VegetaSiteGround.ground accepts. No match, or from below to, gives Integer.MIN_VALUE,
        // which every caller treats as no ground.
        for (int y = from; y >= to; y--) {
            if (VegetaSiteGround.ground(level.m_8055_(at.m_122178_(x, y, z)))) return y;
        }
        return Integer.MIN_VALUE;
    }

    // --- the per-place verdict ---

    static String measure(ServerLevel level, Site site) {
        // Pass one reads each part's template, samples biomes and builds the site-wide footprint.
        // Pass two judges each part against the world and adds failing part names to faults.
        // Site-wide checks for stranded leaves, chunk-border seams, biomes and house counts then
        // decide the overall PASS/FAIL.
        VegetaSiteGround g = site.ground();
        List<String> faults = new ArrayList<>();
        // Column keys of the whole place, shared by all parts, so ring cells and terrain samples
        // of one part skip columns that any part stands on.
        Set<Long> footprint = new HashSet<>();
        // Insertion-ordered so parts are logged in their order in the ground piece.
        Map<VegetaSiteGround.Part, Map<BlockPos, BlockState>> templates = new LinkedHashMap<>();
        // Sorted, so each biome name appears once and in alphabetical order in the line.
        Set<String> biomes = new TreeSet<>();
        int outside = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (VegetaSiteGround.Part p : g.parts()) {
            StructureTemplate t = level.m_215082_().m_230407_(p.id()).orElse(null);
            // A missing template records a fault and leaves the part out of templates, so pass two
            // skips it.
            if (t == null) {
                faults.add(p.name() + " template missing");
                continue;
            }
            Map<BlockPos, BlockState> bl = blocks(t);
            templates.put(p, bl);
            // The biomes under the element (sampled one above its ground level),
            // against the structure's own biome list
            for (int[] s : VegetaSiteFit.samples(t, p.ground())) {
                // Biome lookups take quarter positions, one cell per 4×4×4 blocks: world x 37
                // becomes 9.
                BlockPos w = world(p, s[0], p.ground() + 1, s[1]);
                Holder<Biome> biome = level.m_203495_(
                        QuartPos.m_175400_(w.m_123341_()), QuartPos.m_175400_(w.m_123342_()),
                        QuartPos.m_175400_(w.m_123343_()));
                // The biome's path only, or "?" when the holder has no key.
                biomes.add(biome.m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("?"));
                // Counted whether or not the biome rule applies; only the final verdict decides
                // which.
                if (!site.structure().m_226559_().m_203333_(biome)) outside++;
            }
            // The grounding footprint: the world columns of the grounded template blocks
            for (BlockPos l : bl.keySet()) {
                // Only non-air blocks that VegetaSiteFit.grounded accepts count. The y of 0 passed
                // to world() is irrelevant, because only x and z are kept.
                if (!bl.get(l).m_60795_() && VegetaSiteFit.grounded(t, l.m_123341_(), l.m_123343_(), p.ground())) {
                    BlockPos w = world(p, l.m_123341_(), 0, l.m_123343_());
                    // Packs world x and z into one long. The same packing serves as the key for
                    // block columns, not chunks, everywhere below.
                    footprint.add(ChunkPos.m_45589_(w.m_123341_(), w.m_123343_()));
                }
            }
        }
        for (var pe : templates.entrySet()) {
            VegetaSiteGround.Part p = pe.getKey();
            Map<BlockPos, BlockState> bl = pe.getValue();
            // Cannot fail, since pass one only added parts whose template loaded.
            StructureTemplate t = level.m_215082_().m_230407_(p.id()).orElseThrow();
            // The lowest counted template block per column
            Map<Long, Integer> lowest = new java.util.HashMap<>();
            for (var e : bl.entrySet()) {
                BlockState s = e.getValue();
                // Per template column, the smallest y among blocks that are neither air nor the
                // skipped block. A column holding only such blocks gets no entry and is ignored
                // below.
                if (s.m_60795_() || s.m_60713_(Blocks.f_50454_)) continue;
                lowest.merge(ChunkPos.m_45589_(e.getKey().m_123341_(), e.getKey().m_123343_()),
                        e.getKey().m_123342_(), Math::min);
            }
            // hollow: grounded columns with nothing solid below them; pillars: other
            // columns standing on one of the two pillar blocks; touching: other
            // columns resting on any other solid block
            int hollow = 0;
            int pillars = 0;
            int touching = 0;
            int roomGround = 0;
            int roomLeaves = 0;
            int roomLog = 0;
            int roomOther = 0;
            int deviating = 0;
            int domes = 0;
            for (var c : lowest.entrySet()) {
                int lx = ChunkPos.m_45592_(c.getKey());
                int lz = ChunkPos.m_45602_(c.getKey());
                int ly = c.getValue();
                // The world block just under the column's lowest template block.
                BlockState below = level.m_8055_(world(p, lx, ly - 1, lz));
                if (VegetaSiteFit.grounded(t, lx, lz, p.ground())) {
                    if (!below.m_280555_()) hollow++;
                } else if (below.m_280555_()) {
                    if (below.m_60713_(Blocks.f_50062_) || below.m_60713_(Blocks.f_50471_)) pillars++;
                    else touching++;
                }
            }
            // Every template block against the world. A round window whose front
            // faces land that is not part of the template counts as a dome into land.
            for (var e : bl.entrySet()) {
                BlockPos l = e.getKey();
                BlockState want = e.getValue();
                Integer low = lowest.get(ChunkPos.m_45589_(l.m_123341_(), l.m_123343_()));
                BlockPos w = world(p, l.m_123341_(), l.m_123342_(), l.m_123343_());
                BlockState is = level.m_8055_(w);
                if (want.m_60795_()) {
                    // 'room': template air at or above the column's lowest block must
                    // be free in the world
                    if (low != null && l.m_123342_() >= low && !is.m_60795_()) {
                        // Order matters: leaves tag, then logs tag, then ground, then any other
                        // solid block. A non-air block that fits none of these is not counted.
                        if (is.m_204336_(BlockTags.f_13035_)) roomLeaves++;
                        else if (is.m_204336_(BlockTags.f_13106_)) roomLog++;
                        else if (VegetaSiteGround.ground(is)) roomGround++;
                        else if (is.m_280555_()) roomOther++;
                    }
                    continue;
                }
                // The skipped block is neither compared nor judged.
                if (want.m_60713_(Blocks.f_50454_)) continue;
                // Compares block type only, so different properties such as facing do not count as
                // deviating.
                if (!is.m_60713_(want.m_60734_())) deviating++;
                if (want.m_60713_(TestbauBlocks.SAIYAN_ROUND_WINDOW.get())) {
                    // The window's state is rotated by the part's rotation before its facing is
                    // read, so front is the world neighbour the window looks at.
                    BlockPos front = w.m_121945_(want.m_60717_(p.rotation()).m_61143_(DirectionalBlock.f_52588_));
                    // Ground in front is a dome only if the template does not itself put a block
                    // there.
                    if (VegetaSiteGround.ground(level.m_8055_(front)) && !inTemplate(p, bl, front)) domes++;
                }
            }
            // The ground height of the ring one block around the grounded columns,
            // outside the footprint, relative to the part's floor
            int ringN = 0;
            int ringMin = Integer.MAX_VALUE;
            int ringMax = Integer.MIN_VALUE;
            long ringSum = 0;
            // columns keeps each grounded template column once per part, and ringCells keeps each
            // surrounding cell once per part, so a cell next to several grounded columns is
            // sampled once.
            Set<Long> columns = new HashSet<>();
            Set<Long> ringCells = new HashSet<>();
            for (BlockPos l : bl.keySet()) {
                if (!VegetaSiteFit.grounded(t, l.m_123341_(), l.m_123343_(), p.ground())) continue;
                if (!columns.add(ChunkPos.m_45589_(l.m_123341_(), l.m_123343_()))) continue;
                BlockPos w = world(p, l.m_123341_(), 0, l.m_123343_());
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        long n = ChunkPos.m_45589_(w.m_123341_() + dx, w.m_123343_() + dz);
                        // Cells on the place's footprint, including other parts' cells, are not
                        // ring.
                        if (footprint.contains(n) || !ringCells.add(n)) continue;
                        // Searches from 12 above to 24 below the part's floor; a cell with no
                        // ground in that window is left out of the count.
                        int top = groundTop(level, w.m_123341_() + dx, w.m_123343_() + dz, p.floor() + 12,
                                p.floor() - 24);
                        if (top == Integer.MIN_VALUE) continue;
                        // Relative height: a ground top one block under the floor gives -1.
                        int d = top - p.floor();
                        ringN++;
                        ringSum += d;
                        ringMin = Math.min(ringMin, d);
                        ringMax = Math.max(ringMax, d);
                    }
                }
            }
            // The entrances: per door, the ground heights of the strip 1..3 blocks
            // outside, and whether the two blocks above it are free
            StringBuilder doorLine = new StringBuilder();
            boolean doorsOk = true;
            for (VegetaSiteGround.Door d : g.doors()) {
                if (!d.part().equals(p.name())) continue;
                // The block one step back against the facing must lie in this part's box, so a
                // door on a shared wall is judged only for the part it opens into.
                if (!insideBox(p.box(), d.x() - d.dx(), d.z() - d.dz())) continue; // only the entering part
                List<Integer> deltas = new ArrayList<>();
                boolean head = true;
                // (px, pz) is the facing turned a quarter turn: facing 0,1 gives -1,0, so l runs
                // across the opening.
                int px = -d.dz();
                int pz = d.dx();
                for (int k = 1; k <= 3; k++) {
                    // For width 3, l runs -1..1; three rows of three cells give nine deltas per
                    // door.
                    for (int l = -(d.width() / 2); l <= d.width() / 2; l++) {
                        int x = d.x() + d.dx() * k + px * l;
                        int z = d.z() + d.dz() * k + pz * l;
                        int top = groundTop(level, x, z, d.floor() + 4, d.floor() - 8);
                        // No ground between floor+4 and floor-8 records MIN_VALUE, which also
                        // fails the door under the next rule.
                        int delta = top == Integer.MIN_VALUE ? Integer.MIN_VALUE : top - d.floor();
                        deltas.add(delta);
                        // the approach strip must lie at floor level or one block below
                        if (delta != 0 && delta != -1) doorsOk = false;
                        // the two blocks above the strip must be passable
                        if (top != Integer.MIN_VALUE
                                && (level.m_8055_(at.m_122178_(x, top + 1, z)).m_280555_()
                                || level.m_8055_(at.m_122178_(x, top + 2, z)).m_280555_())) {
                            head = false;
                            doorsOk = false;
                        }
                    }
                }
                // Logged for every door that passed the two filters, passing or not, so the deltas
                // can always be read in the log.
                doorLine.append(String.format(Locale.ROOT, " door %d %d facing %d,%d ground-floor %s head %s;",
                        d.x(), d.z(), d.dx(), d.dz(), deltas, head ? "free" : "BLOCKED"));
            }
            // touching, domes and the ring appear only in the log line; they do not decide PASS.
            boolean ok = hollow == 0 && pillars == 0 && roomGround + roomLeaves + roomLog + roomOther == 0
                    && deviating == 0 && doorsOk;
            // Mean with min/max: ring heights -1, 0 and 2 give "0.33 (-1/2)".
            String ring = ringN == 0 ? "none"
                    : String.format(Locale.ROOT, "%.2f (%d/%d)", (double) ringSum / ringN, ringMin, ringMax);
            DMZSparking.LOGGER.info(
                    "[SiteSurvey]   {} at {} {} {} {} floor {} skirt {}: hollow {} (rule 0),"
                            + " pillars {} (rule 0), overhang touching land {},"
                            + " room ground/leaves/log/other {}/{}/{}/{} (rule 0),"
                            + " deviating {} (rule 0), domes into land {},"
                            + " ring 1 ground-floor {};{} -> {}",
                    p.name(), p.origin().m_123341_(), p.origin().m_123342_(), p.origin().m_123343_(), p.rotation(),
                    p.floor(), p.skirt(), hollow, pillars, touching,
                    roomGround, roomLeaves, roomLog, roomOther, deviating, domes, ring, doorLine,
                    ok ? "PASS" : "FAIL");
            // The failing part is listed by name; parts with a missing template are already in
            // faults.
            if (!ok) faults.add(p.name());
        }
        // Stranded leaves in the place's box and up to 24 blocks above it, inside the place's zone
        BoundingBox b = site.box();
        // Searches the box and up to 24 blocks above it, kept within the level's vertical bounds;
        // only positions g.inZone accepts count, and the verdict uses the number found.
        int stranded = VegetaSiteGround.strandedLeaves(level,
                b.m_162395_(), Math.max(level.m_141937_(), b.m_162396_()), b.m_162398_(),
                b.m_162399_(), Math.min(level.m_151558_() - 1, b.m_162400_() + 24), b.m_162401_(),
                g::inZone, null).size();
        // The ground heights around each part (skirt + 2 blocks), outside the
        // footprint, searched down from the WORLD_SURFACE heightmap
        Map<Long, Integer> tops = new java.util.HashMap<>();
        // tops is shared by all parts, so a column inside two parts' margins is read once.
        for (VegetaSiteGround.Part p : g.parts()) {
            BoundingBox pb = p.box();
            int s = p.skirt() + 2;
            for (int x = pb.m_162395_() - s; x <= pb.m_162399_() + s; x++) {
                for (int z = pb.m_162398_() - s; z <= pb.m_162401_() + s; z++) {
                    long key = ChunkPos.m_45589_(x, z);
                    if (footprint.contains(key) || tops.containsKey(key)) continue;
                    // WORLD_SURFACE gives the y just above the highest non-air block, so minus one
                    // starts on that block; groundTop then searches up to 48 blocks down for the
                    // ground skin, past any foliage or roof above it.
                    int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    tops.put(key, groundTop(level, x, z, top, top - 48));
                }
            }
        }
        // Steps of at least STEP between neighbouring columns, counted apart for
        // pairs across a chunk border and pairs inside a chunk
        int border = 0;
        int borderSteps = 0;
        int inner = 0;
        int innerSteps = 0;
        for (var e : tops.entrySet()) {
            int x = ChunkPos.m_45592_(e.getKey());
            int z = ChunkPos.m_45602_(e.getKey());
            // Only the +x and +z neighbours, so each adjacent pair is counted once.
            for (int[] n : new int[][] {{1, 0}, {0, 1}}) {
                Integer neighbour = tops.get(ChunkPos.m_45589_(x + n[0], z + n[1]));
                // Skips pairs where either side has no ground or the neighbour lies outside the
                // sampled area.
                if (neighbour == null || neighbour == Integer.MIN_VALUE || e.getValue() == Integer.MIN_VALUE) continue;
                // A different chunk on either axis by >>4: x 15 and 16 give 0 and 1, a border
                // pair; x 16 and 17 are an inner pair.
                boolean across = ((x + n[0]) >> 4) != (x >> 4) || ((z + n[1]) >> 4) != (z >> 4);
                boolean step = Math.abs(neighbour - e.getValue()) >= STEP;
                if (across) { border++; if (step) borderSteps++; } else { inner++; if (step) innerSteps++; }
            }
        }
        // The seam rule: steps across chunk borders must be no more frequent than
        // steps inside a chunk. No absolute quota.
        double borderRate = border == 0 ? 0 : (double) borderSteps / border;
        double innerRate = inner == 0 ? 0 : (double) innerSteps / inner;
        // A side with no pairs gets rate 0, and the epsilon absorbs rounding when the rates are
        // equal. Example: 2 of 40 across (5 %) against 3 of 100 inside (3 %) fails; zero border
        // pairs always pass.
        boolean seams = borderRate <= innerRate + 1e-9;
        // The biome rule applies only when the structure is a VegetaSiteStructure with
        // everyElementInBiomes; otherwise outside is reported as counted.
        boolean biomeRule = site.structure() instanceof VegetaSiteStructure v && v.everyElementInBiomes();
        // Where the place has a house target, the number of houses must equal it
        long houses = g.parts().stream().filter(part -> VillagePlan.house(part.name())).count();
        String count = g.target() < 0 ? ""
                : String.format(Locale.ROOT, ", houses target %d placed %d (rule equal)", g.target(), houses);
        // A negative planned value means no plan. Otherwise bit 0 says a post is planned and bit 1
        // a tower: 3 gives 1 and 1, 2 gives 0 and 1. These counts are marked optional and do not
        // enter ok.
        if (g.planned() >= 0) {
            long post = g.parts().stream().filter(part -> part.name().equals("trainingspfosten")).count();
            long tower = g.parts().stream().filter(part -> part.name().equals("wachturm")).count();
            count += String.format(Locale.ROOT,
                    ", post planned/placed %d/%d, tower planned/placed %d/%d (optional)",
                    g.planned() & 1, post, (g.planned() >> 1) & 1, tower);
        }
        // PASS needs no failing part, no stranded leaves, the seam rule, the biome rule where it
        // applies, and the house count where a target exists.
        boolean ok = faults.isEmpty() && stranded == 0 && seams
                && (!biomeRule || outside == 0)
                && (g.target() < 0 || houses == g.target());
        String line = String.format(Locale.ROOT,
                "%s at %d %d (chunk %d %d), %d elements%s: stranded leaves %d (rule 0),"
                        + " steps >= %d across chunk borders %d/%d (%.1f %%) against inside %d/%d (%.1f %%)"
                        + " (rule: across <= inside),"
                        + " elements failing %s, biomes under the elements %s,"
                        + " ground samples outside the place's biomes %d (%s) -> %s",
                word(site.kind()), site.start().m_151390_(), site.start().m_151393_(),
                site.start().f_45578_, site.start().f_45579_, g.parts().size(), count, stranded,
                STEP, borderSteps, border, 100.0 * borderRate,
                innerSteps, inner, 100.0 * innerRate,
                faults.isEmpty() ? "none" : faults, biomes, outside,
                biomeRule ? "rule 0" : "counted", ok ? "PASS" : "FAIL");
        return line;
    }

    private static boolean insideBox(BoundingBox b, int x, int z) {
        // Inclusive on every edge, in x and z only.
        return x >= b.m_162395_() && x <= b.m_162399_() && z >= b.m_162398_() && z <= b.m_162401_();
    }

    /** Whether the part's template has a non-air block at the given world position. */
    private static boolean inTemplate(VegetaSiteGround.Part p, Map<BlockPos, BlockState> bl, BlockPos world) {
        // Undoes world(): subtracts the origin, then rotates back with the inverse rotation around
        // the same pivot, giving the template-local position to look up.
        BlockPos local = StructureTemplate.m_74593_(
                world.m_121996_(p.origin()), Mirror.NONE, VegetaSiteGround.inverse(p.rotation()),
                BlockPos.f_121853_);
        BlockState s = bl.get(local);
        return s != null && !s.m_60795_();
    }

    private static BlockPos world(VegetaSiteGround.Part p, int x, int y, int z) {
        // Template-local to world: rotates with the part's rotation, no mirror, around the fixed
        // pivot, then shifts by the origin. inTemplate reverses exactly these steps.
        return p.origin().m_121955_(StructureTemplate.m_74593_(
                new BlockPos(x, y, z), Mirror.NONE, p.rotation(), BlockPos.f_121853_));
    }

    // --- the view (puts the player at a measured place) ---

    private static int show(CommandSourceStack source, String kind, String view) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        String world = server.m_129910_().m_5462_();
        // The same world checks as refusal() but without the run check, so a place can be shown
        // while a survey is running.
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test") || level == null) {
            source.m_81352_(Component.m_237113_("Only in a world whose name begins with 'Test', with Vegeta."));
            return 0;
        }
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only a player can be shown a place."));
            return 0;
        }
        // Only sites measured on this server are remembered, by kind, the latest replacing earlier
        // ones.
        Site s = LAST.of(server).get(kind);
        if (s == null) {
            source.m_81352_(Component.m_237113_("Measure it first: '... sites survey " + word(kind) + "'."));
            return 0;
        }
        VegetaSiteGround g = s.ground();
        BoundingBox b = s.box();
        // Box centre by integer division: x 100..131 gives 115.
        int cx = (b.m_162395_() + b.m_162399_()) / 2;
        int cz = (b.m_162398_() + b.m_162401_()) / 2;
        // Floor of the first part, or 64 when the place has no parts.
        int floor = g.parts().isEmpty() ? 64 : g.parts().get(0).floor();
        double ex;
        double ey;
        double ez;
        double tx;
        double ty;
        double tz;
        switch (view) {
            case "door" -> {
                // The door view uses the first door only.
                VegetaSiteGround.Door d = g.doors().isEmpty() ? null : g.doors().get(0);
                if (d == null) {
                    tx = cx; ty = floor + 1; tz = cz;
                } else {
                    tx = d.x() + 0.5; ty = d.floor() + 2; tz = d.z() + 0.5;
                }
                // The eye stands 10 blocks outside the opening, on the approach axis, at eye height above ground
                int sx = d == null ? cx : d.x() + d.dx() * 10;
                int sz = d == null ? cz + 10 : d.z() + d.dz() * 10;
                ex = sx + 0.5;
                ez = sz + 0.5;
                // The heightmap gives the first free y above the surface there; 1.62 is standing
                // eye height, taken off again when the feet are placed.
                ey = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx, sz) + 1.62;
            }
            case "overview" -> {
                tx = cx + 0.5; ty = floor + 2; tz = cz + 0.5;
                ex = cx + 0.5;
                // Eye 24 blocks beyond the box's max-z edge and 14 above the surface there,
                // looking at the centre.
                ez = b.m_162401_() + 24.5;
                ey = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, b.m_162401_() + 24) + 14;
            }
            // Reached only by "top", since the command tree offers just the three views: straight
            // down from 60 above the floor.
            default -> {
                tx = cx + 0.5; ty = floor; tz = cz + 0.5;
                ex = cx + 0.5; ez = cz + 0.5; ey = floor + 60;
            }
        }
        double dx = tx - ex;
        double dy = ty - ey;
        double dz = tz - ez;
        // Yaw 0 looks toward +z and -90 toward +x; atan2(-dx, dz) gives 0 for a target straight in
        // +z and -90 for a target straight in +x.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Positive pitch looks down, so a target below the eye (dy < 0) gives a positive angle.
        // top forces 90, straight down, where the horizontal distance is zero.
        float pitch = view.equals("top") ? 90F
                : (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Feet go at eye height minus 1.62 in the Vegeta level, turned toward the target.
        player.m_8999_(level, ex, ey - 1.62, ez, yaw, pitch);
        String where = String.format(Locale.ROOT, "%.1f %.1f %.1f yaw %.1f pitch %.1f", ex, ey - 1.62, ez, yaw, pitch);
        DMZSparking.LOGGER.info("[SiteSurvey] shown {} {}: feet at {}", word(kind), view, where);
        source.m_288197_(() -> Component.m_237113_(word(kind) + " " + view + ": " + where), false);
        return 1;
    }
}
