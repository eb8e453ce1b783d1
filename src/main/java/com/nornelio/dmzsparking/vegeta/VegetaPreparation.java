/*
 * Runs timed measuring passes over the palace's slices on the server tick, plus a full comparison
 * of stepped against whole placing, both started from the 'vegeta measure' command tree. start
 * queues the slices in SWEEP order into a Run, and each end-of-tick call to step admits slices
 * into a reference-counted Window, then loads or places the open ones from the head within a time
 * and count budget. leave frees a finished slice's chunks and admits the next ones at once. Chunk,
 * save and neighbour events feed the Run's counters and its Probe, which splits every tick's wall
 * time and classifies hang ticks. The static fields run and comparing hold all live state, and
 * finish and finishCompare clear them before giving chunk tickets back.
 */
package com.nornelio.dmzsparking.vegeta;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Measuring runs over the Vegeta palace: loads (and optionally places) the
 * palace's slices in sweep order through a bounded chunk window, a time budget
 * a tick, and logs a line a second, every hang tick and a summary at the end.
 * Also runs the full comparison of stepped placing against whole placing.
 * Only in worlds whose name begins with "Test".
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaPreparation {

    /** The ticket the run and the comparison hold their chunks with. */
    private static final TicketType<String> TICKET = TicketType.m_9462_("dmzsparking_vegeta_prep", String::compareTo);
    /**
     * Used unchanged in every ticket call, adding and giving back alike, so each give-back carries
     * the same arguments as the add it undoes.
     */
    private static final int TICKET_DISTANCE = 0;

    /** At most this many slices open at once, holding at most this many chunks. */
    static final int WINDOW = 128;
    /**
     * With slices in one column sharing six chunks with each neighbour, n slices in a row hold 3 *
     * (n + 2) chunks: 104 of them hold 318 and fit under 320, while 105 would need 321, so this
     * cap binds long before the 128-slice limit does.
     */
    static final int HELD_MAX = 320;

    /** At most how long we place slices in a tick. */
    static final long BUDGET_NANOS = 10_000_000L;
    /** At most how many slices are finished in one tick. */
    static final int PER_TICK = 8;

    /** Operations per step: the budget is checked between steps. */
    static final int STEP_OPS = 512;

    /** A run ends after this many server ticks. */
    static final int LIMIT_TICKS = 24_000;

    /** A tick whose wall time exceeds this is logged as a hang tick. */
    static final long HANG_TICK_NANOS = 100_000_000L;

    /** A single step taking longer than this is logged with its details. */
    static final long SLOW_STEP_NANOS = 50_000_000L;
    /** A hang tick where our handler took less than this is counted as not ours. */
    static final long OURS_SMALL_NANOS = 5_000_000L;
    /** Time budget a tick for the full comparison. */
    static final long COMPARE_BUDGET_NANOS = 20_000_000L;

    /** The full comparison ends after this many ticks. */
    static final int COMPARE_LIMIT_TICKS = 72_000;

    /**
     * Ticket owner for the full comparison, kept apart from the run's own owner string so the two
     * sets of tickets never mix.
     */
    private static final String COMPARE_ID = "vergleich";

    /** As many chunk loads listed in a log line as readable, not one per block. */
    private static final int LISTED = 8;

    /**
     * Null when no run is going on. refusal turns down any new run or comparison while this or
     * comparing is set, so commands never leave both non-null together.
     */
    private static Run run;
    private static CompareRun comparing;

    private VegetaPreparation() {
    }

    /** Whether a measuring run holds chunks in this level. */
    static boolean holds(ServerLevel level) {
        // Reads the field once into a local, so both the null check and the level comparison look
        // at the same Run.
        Run r = run;
        return r != null && r.level == level;
    }

    /**
     * LOAD only brings chunks in and counts them; BUILD and FULL also place, and start refuses
     * FULL when any slice already stands.
     */
    private enum Mode {
        LOAD("load"), BUILD("build"), FULL("full");

        final String word;

        Mode(String word) {
            this.word = word;
        }

        boolean builds() {
            return this != LOAD;
        }
    }

    /** Reference-counted chunk window over the open slices. */
    static final class Window {
        /**
         * Maximum number of open slices; admits refuses a further slice once open reaches it,
         * unless the window is empty.
         */
        final int slicesMax;
        final int heldMax;
        /**
         * Chunk key to the number of open slices whose 3x3 neighbourhood contains it; a key is
         * present exactly while its count is at least one.
         */
        final Map<Long, Integer> refs = new HashMap<>();
        /**
         * Every chunk key ever held by this window, never cleared, so a later hold of a released
         * chunk can be told apart from a first hold.
         */
        final Set<Long> ever = new HashSet<>();
        int open;
        /**
         * Largest refs size seen after any admit; leave never lowers it.
         */
        int peak;
        /**
         * Holds of a chunk that had been held before and let go; the sweep over the index is
         * expected to keep this at zero.
         */
        int again;

        Window(int slicesMax, int heldMax) {
            this.slicesMax = slicesMax;
            this.heldMax = heldMax;
        }

        /** Is another slice allowed in: either the window is empty, or there is room for the slice and its new chunks. */
        boolean admits(long[] around) {
            // An empty window admits any slice, even one whose nine chunks exceed heldMax, so the
            // run can never stall with nothing open.
            if (open == 0) {
                return true;
            }
            if (open >= slicesMax) {
                return false;
            }
            // around yields nine distinct keys, so each chunk not yet held counts once.
            int fresh = 0;
            for (long c : around) {
                if (!refs.containsKey(c)) {
                    fresh++;
                }
            }
            // Example with heldMax 12 and the slice at (0, 0) open: (5, 5) brings 9 new chunks, 9
            // + 9 = 18 > 12, refused; (0, 1) shares six, brings 3, 9 + 3 = 12, let in.
            return refs.size() + fresh <= heldMax;
        }

        /** Lets a slice in; returns its newly held chunks. */
        List<Long> admit(long[] around) {
            // Does not consult admits; callers check first, and open grows even when every chunk
            // was already held.
            open++;
            List<Long> fresh = new ArrayList<>();
            for (long c : around) {
                // merge returns the new count, so exactly 1 means this slice is the first holder
                // and the chunk needs a ticket.
                if (refs.merge(c, 1, Integer::sum) == 1) {
                    fresh.add(c);
                    // ever.add is false only for a chunk held earlier, released and now held
                    // again.
                    if (!ever.add(c)) {
                        again++;
                    }
                }
            }
            peak = Math.max(peak, refs.size());
            return fresh;
        }

        /** Lets a slice leave; returns the chunks no longer held.*/
        List<Long> leave(long[] around) {
            // Every call must match an earlier admit with the same array, or open and the counts
            // drift.
            open--;
            List<Long> freed = new ArrayList<>();
            for (long c : around) {
                Integer n = refs.get(c);
                // A chunk not held is skipped, so leaving with a neighbourhood that was never
                // admitted changes only open.
                if (n == null) {
                    continue;
                }
                // The last holder leaving removes the key and reports the chunk as freed, so its
                // ticket can be given back.
                if (n <= 1) {
                    refs.remove(c);
                    freed.add(c);
                } else {
                    refs.put(c, n - 1);
                }
            }
            return freed;
        }
    }

    /** The 3x3 neighbourhood of a slice, at edges and corners too. */
    static long[] around(int cx, int cz) {
        // dx is the outer loop and dz the inner, so index 4 is the slice's own chunk and the nine
        // keys are all distinct.
        long[] out = new long[9];
        int k = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                out[k++] = ChunkPos.m_45589_(cx + dx, cz + dz);
            }
        }
        return out;
    }

    /**
     * Column by column, and the columns in snake order: one chunk column
     * completely, then the neighbouring one back again, so the next column
     * starts beside the chunks the last one still holds.
     */
    static final Comparator<VegetaPalaceBuilder.Slice> SWEEP =
            Comparator.comparingInt(VegetaPalaceBuilder.Slice::chunkX)
                    .thenComparingInt(s -> (s.chunkX() & 1) == 0 ? s.chunkZ() : -s.chunkZ());

    /**
     * All state of one measuring run: the queue, the window and its open slices, the step under
     * way and the counters that finish prints.
     */
    private static final class Run {
        final ServerLevel level;
        final Mode mode;

        /**
         * Slices not yet let into the window, in SWEEP order; admit takes them only from the head.
         */
        final ArrayDeque<VegetaPalaceBuilder.Slice> todo;
        /**
         * Slices let in and not yet left, oldest first; step works only on the head, and leave
         * removes the head.
         */
        final ArrayDeque<VegetaPalaceBuilder.Slice> open = new ArrayDeque<>();
        final Window window = new Window(WINDOW, HELD_MAX);
        final int total;
        /**
         * Slices already standing when the run began; always 0 in LOAD mode, where no slice is
         * counted as standing.
         */
        final int alreadyStood;
        /**
         * Start of the run in System.nanoTime, for the elapsed seconds in status and finish.
         */
        final long started = System.nanoTime();

        /**
         * Every chunk key loaded in this level during the run; a repeat load bumps loadedAgain.
         */
        final Set<Long> seen = new HashSet<>();
        final Probe probe = new Probe();

        /** The chunks generated new during this run (not read from disk); placing time on them is counted apart. */
        final Set<Long> fresh = new HashSet<>();

        /** The slice currently being carried out in steps; null when none is under way. */
        VegetaSliceSteps.Placement current;
        /**
         * Time spent on the current placement across all its steps, reset when a new placement
         * begins; it is the 'slice so far' figure of a longest step.
         */
        long currentNanos;

        int ticks;
        int placed;
        /**
         * Slices given up: exhausted or conflicted before starting, or not placed and exhausted
         * after trying.
         */
        int failed;
        /**
         * Slices that a LOAD run saw fully loaded and let go without placing.
         */
        int passed;

        int loadedNew;
        int loadedOld;
        int loadedAgain;
        /**
         * whole counts slices placed in one call, atOnce steps run without limits because the
         * neighbourhood was ticking, elsewhere slices found on record while a placement of ours
         * was under way.
         */
        int whole;
        int atOnce;
        int elsewhere;

        /** Slices whose stepped work threw an exception. */
        int broken;
        /**
         * Placing time in nanoseconds, split into chunks generated during this run and all others
         * by noteStep.
         */
        long buildNanos;
        long buildNanosFresh;

        long buildNanosOld;
        long steps;
        long ops;
        long longestStep;
        String longestWhere = "-";
        double tickSum;
        float worstTick;
        /**
         * Ticks whose last recorded server tick time exceeded 50, 100 and 250 ms; a tick over 250
         * ms counts in all three.
         */
        int over50;
        int over100;
        int over250;

        /** Counters for the line a second. */
        long secondStart = System.nanoTime();
        long secondBuild;
        long secondLongest;
        int secondPlaced;
        int secondNew;
        int secondOld;
        int secondSteps;
        int secondTicks;
        double secondTickSum;
        float secondWorst;

        Run(ServerLevel level, Mode mode, List<VegetaPalaceBuilder.Slice> todo, int total, int alreadyStood) {
            this.level = level;
            this.mode = mode;
            this.todo = new ArrayDeque<>(todo);
            this.total = total;
            this.alreadyStood = alreadyStood;
        }

        /** The owner of the run's chunk tickets. */
        String id() {
            // A constant string, so every run's tickets share one owner; finish gives back the
            // chunks still in refs under it.
            return "messlauf";
        }

        /** What this run has achieved so far: placed or standing. */
        int done() {
            // Slices that have left the window, placed, failed, passed or placed elsewhere.
            // Example: total 100, 10 standing, 50 queued and 5 open give 35.
            return total - alreadyStood - todo.size() - open.size();
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Each leaf answers 1 on success and 0 on refusal; compare without 'all' runs at once
        // inside the command, the others work on later ticks.
        return Commands.m_82127_("vegeta")
                .then(Commands.m_82127_("measure")
                        .then(Commands.m_82127_("load").executes(c -> start(c.getSource(), Mode.LOAD)))
                        .then(Commands.m_82127_("build").executes(c -> start(c.getSource(), Mode.BUILD)))
                        .then(Commands.m_82127_("full").executes(c -> start(c.getSource(), Mode.FULL)))
                        .then(Commands.m_82127_("compare")
                                .executes(c -> compare(c.getSource()))
                                .then(Commands.m_82127_("all").executes(c -> compareAll(c.getSource()))))
                        .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                        .then(Commands.m_82127_("stop").executes(c -> stop(c.getSource()))));
    }

    /** null = allowed; otherwise the exact refusal sentence. */
    private static String refusal(MinecraftServer server, ServerLevel level) {
        // The world name comes from the server's save data, so the check below is per world, not
        // per dimension.
        String world = server.m_129910_().m_5462_();
        // A run or comparison already going on is reported first, ahead of the world and level
        // checks.
        if (run != null) {
            return "A measuring run is going on ('... measure status' / 'stop').";
        }
        if (comparing != null) {
            return "A full comparison is going on ('... measure status' / 'stop').";
        }
        // Case-insensitive prefix test: 'TestWorld' and 'testing' pass, 'MyTest' does not; a null
        // name is refused.
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test")) {
            return "Only in a world whose name begins with 'Test'.";
        }
        // The missing level is checked last, so a wrong world name wins over it.
        return level == null ? "No Vegeta in this world." : null;
    }

    private static int start(CommandSourceStack source, Mode mode) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        String refusal = refusal(server, level);
        // The index is looked up only when nothing was refused, since later steps need both level
        // and index.
        VegetaPalaceBuilder.Index index = refusal == null ? VegetaPalaceBuilder.index() : null;
        if (refusal == null && index == null) {
            refusal = "No palace index in this build.";
        }
        // Read once here; the same record decides the FULL check and which slices count as
        // standing.
        VegetaPalaceBuilder.Progress progress = refusal == null ? VegetaPalaceBuilder.Progress.of(level) : null;
        // ours decides whether the palace belongs in this level; when it does not, nothing is
        // queued.
        if (refusal == null && !VegetaPalaceBuilder.ours(level, index, progress)) {
            refusal = "This world's Vegeta is the old land - nothing is built here.";
        }
        // progress is non-null here because refusal was still null when it was read.
        if (refusal == null && mode == Mode.FULL && !progress.done.isEmpty()) {
            refusal = "Not a fresh facility: " + progress.done.size()
                    + " slices stand already. 'full' is for a new world; use 'build'.";
        }
        // Refusals go back as an error message and return 0, so the command counts as failed.
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));

            return 0;
        }
        List<VegetaPalaceBuilder.Slice> todo = new ArrayList<>();
        int stood = 0;
        // In BUILD and FULL a slice already on record is only counted; in LOAD every slice is
        // queued, so stood stays 0.
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            if (mode.builds() && progress.done.contains(s.key())) {
                stood++;
            } else {
                todo.add(s);
            }
        }

        // Sorting before the Run is built matters: admit lets slices in strictly from the head of
        // this order.
        todo.sort(SWEEP);
        // Setting run is what starts the work; the next end-of-tick handler picks it up.
        run = new Run(level, mode, todo, index.slices().size(), stood);
        DMZSparking.LOGGER.info("[Vegeta] measuring run '{}' started: {} slices of {} to {} ({} already stand); "
                        + "window {} slices and {} chunks (FULL, not ticking), budget {} ms and {} slices a tick, "
                        + "steps of at most {} operations, limit {} ticks; view distance {}.",
                mode.word, todo.size(), run.total, mode.builds() ? "place" : "load", stood,
                WINDOW, HELD_MAX, BUDGET_NANOS / 1_000_000L, PER_TICK, STEP_OPS, LIMIT_TICKS,
                server.m_6846_().m_11312_());
        source.m_288197_(() -> Component.m_237113_("Measuring run '" + mode.word + "' started: " + todo.size()
                + " slices (" + (mode.builds() ? "load and place" : "load only")
                + "). One line a second in the log; '... measure status' here."), true);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        // A comparison in progress is reported instead of a run; refusal keeps both from being
        // active together.
        CompareRun c = comparing;
        if (c != null) {
            source.m_288197_(() -> Component.m_237113_("Full comparison: " + c.fc.status() + "."), false);

            return 1;
        }
        Run r = run;
        if (r == null) {
            source.m_288197_(() -> Component.m_237113_("No measuring run."), false);

            return 1;
        }
        // The placement is read once, so the status line stays consistent even if later code
        // changes r.current.
        VegetaSliceSteps.Placement p = r.current;
        String under = p == null ? ""
                : String.format(Locale.ROOT, "; slice under way %s at %s after %d steps",
                r.open.isEmpty() ? "-" : r.open.peekFirst().key(), p.where(), p.steps);
        // done is measured against total minus alreadyStood, the slices this run set out to
        // handle.
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "Measuring run '%s': %d of %d slices %s (%d stood before), %d failed; %d chunks held "
                        + "(peak %d, %d asked for again); %d chunks generated new, %d loaded from disk; "
                        + "%d steps, longest %.1f ms%s; %.1f s.",
                r.mode.word, r.done(), r.total - r.alreadyStood, r.mode.builds() ? "placed or standing" : "passed",
                r.alreadyStood, r.failed, r.window.refs.size(), r.window.peak, r.window.again,
                r.loadedNew, r.loadedOld, r.steps, r.longestStep / 1e6, under,
                (System.nanoTime() - r.started) / 1e9)), false);
        return 1;
    }

    private static int stop(CommandSourceStack source) {
        // With no run but a comparison going on, stop ends the comparison, wiping its slice under
        // way.
        if (run == null && comparing != null) {
            finishCompare("stopped by command");

            source.m_288197_(() -> Component.m_237113_("Full comparison stopped; the slice under way wiped "
                    + "from both areas, every chunk ticket given back."), true);
            return 1;
        }
        if (run == null) {
            source.m_81352_(Component.m_237113_("No measuring run."));

            return 0;
        }
        // An orderly finish finishes the slice under way before tickets are given back, so it goes
        // on record.
        finish("stopped by command", true);
        source.m_288197_(() -> Component.m_237113_("Measuring run stopped; the slice under way finished, "
                + "every chunk ticket given back."), true);

        return 1;
    }

    /** Compares stepped placing against whole placing for a few slices and reports the result lines. */
    private static int compare(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);

        // Only the refusal checks guard this; no palace index is needed here, and the whole
        // comparison runs synchronously inside the command.
        String refusal = refusal(server, level);
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));

            return 0;
        }

        // Each result line is both logged and echoed to the command source.
        List<String> lines = VegetaSliceSteps.compare(level, 3, 7);
        for (String line : lines) {
            DMZSparking.LOGGER.info("[Vegeta] stepped against whole: {}", line);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Read once so the START and END branches below act on the same run even if finish clears
        // the field.
        Run r = run;
        if (event.phase == TickEvent.Phase.START) {
            // Everything from here until our handler is the server's own tick body.
            if (r != null) {
                // Marks the BODY segment: from here until the END handler the time is the server's
                // own tick work.
                r.probe.tickStarted();
            }
            return;
        }

        // Any phase other than START and END is ignored.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // A throw inside step finishes the run as not orderly; the finally then calls closeTick
        // again, which returns at once because the first close cleared the open flag.
        if (r != null) {
            r.probe.oursStarted();
            try {
                step(r);
            } catch (Throwable broken) {
                DMZSparking.LOGGER.error("[Vegeta] measuring run failed.", broken);
                finish("failed: " + broken, false);
            } finally {
                r.probe.closeTick(r);
            }
        }
        // Runs after the run's handling, with its own catch, so a failing comparison is ended
        // without touching the run.
        CompareRun c = comparing;
        if (c != null) {
            try {
                compareTick(c);
            } catch (Throwable broken) {
                DMZSparking.LOGGER.error("[Vegeta] full comparison failed.", broken);
                finishCompare("failed: " + broken);
            }
        }
    }

    /**
     * One server tick of the run: lets slices into the window, then loads or
     * places the open ones in order within the tick's budget.
     */
    private static void step(Run r) {
        // Counts every tick the handler runs, whether or not work is done, and LIMIT_TICKS is
        // measured against it.
        r.ticks++;
        // The server's recorded time of the last finished tick, not the time of this handler.
        float tick = lastTickMs(r.level.m_7654_());

        r.tickSum += tick;
        r.secondTickSum += tick;
        r.secondTicks++;

        r.worstTick = Math.max(r.worstTick, tick);
        r.secondWorst = Math.max(r.secondWorst, tick);

        // Fixed thresholds in milliseconds; each condition adds 1 or 0.
        r.over50 += tick > 50f ? 1 : 0;
        r.over100 += tick > 100f ? 1 : 0;

        r.over250 += tick > 250f ? 1 : 0;

        // Fills the window before placing, so chunks admitted now get tickets a tick ahead of
        // their slices being worked on.
        admit(r);

        // The budget starts after admitting, so ticket calls are not charged to it.
        long deadline = System.nanoTime() + BUDGET_NANOS;
        int finished = 0;
        // Ensures at least one slice is worked on each tick even if the deadline has already
        // passed.
        boolean first = true;
        // One read of the placed record per tick, shared by the checks and records below.
        VegetaPalaceBuilder.Progress progress = VegetaPalaceBuilder.Progress.of(r.level);
        // Ends on an empty window, after PER_TICK finished slices, or once the budget is gone
        // after the first slice.
        while (!r.open.isEmpty() && finished < PER_TICK && (first || System.nanoTime() < deadline)) {
            VegetaPalaceBuilder.Slice s = r.open.peekFirst();
            // Strict order: when the head's 3x3 chunks are not all present the tick ends, rather
            // than working on a later slice.
            if (!loaded(r.level, s)) {
                break;
            }
            if (!r.mode.builds()) {
                // load-only touches no placing step: it measures the chunk supply alone.
                r.passed++;

                leave(r, s);
                continue;
            }

            // A slice already on record leaves without work; a placement of ours under way for it
            // is dropped and counted as elsewhere.
            if (progress.done.contains(s.key())) {
                if (r.current != null) {
                    // Placed elsewhere meanwhile.
                    r.current = null;
                    r.elsewhere++;
                }
                leave(r, s);
                continue;
            }

            // Exhausted or conflicted slices are given up only before a placement begins; one
            // under way is carried on.
            if (r.current == null && (VegetaPalaceBuilder.exhausted(s) || VegetaReadiness.conflicted(r.level, s))) {
                r.failed++;

                leave(r, s);
                continue;
            }

            // loaded just found all nine chunks present, so the centre chunk is non-null here.
            LevelChunk chunk = r.level.m_7726_().m_7131_(s.chunkX(), s.chunkZ());
            // A ticking neighbourhood is not stepped: a new slice is placed whole,
            // one under way is finished at once.
            boolean ticking = ticking(r.level, s);
            // A new placement begins only in a non-ticking neighbourhood; a ticking one leaves
            // current null and takes the whole path.
            if (r.current == null && !ticking) {
                r.current = VegetaSliceSteps.begin(r.level, s);
                r.currentNanos = 0;
            }
            // From here the slice has been worked on, so later iterations must respect the
            // deadline.
            first = false;
            long t0 = System.nanoTime();
            // Whole placing: one call places the slice and records it, and the probe notes it as a
            // step with ops -1.
            if (r.current == null) {
                r.probe.stepBegun(s, null);
                boolean ok = VegetaPalaceBuilder.placeRecorded(r.level, s, progress, chunk);
                long spent = System.nanoTime() - t0;
                r.probe.stepEnded("whole", -1);
                r.whole++;

                noteStep(r, s, spent, spent, "whole", 1);
                // A false result with attempts left breaks without leave, so the same slice stays
                // at the head and is tried again next tick.
                if (ok) {
                    placedOne(r, s);
                } else if (VegetaPalaceBuilder.exhausted(s)) {
                    r.failed++;
                } else {
                    break;
                }
                leave(r, s);
                finished++;
            } else {
                VegetaSliceSteps.Placement p = r.current;

                // Operation count before the step, so the difference is this step's share.
                int opsBefore = p.ops[0];
                String where = p.where();
                r.probe.stepBegun(s, p);
                boolean through;
                try {
                    if (ticking) {
                        r.atOnce++;
                        // Ticking neighbourhood: the placement under way is run to the end in this
                        // step, with no deadline or operation limit.
                        through = p.advance(Long.MAX_VALUE, Integer.MAX_VALUE);
                    } else {
                        // advance stops at the deadline or after STEP_OPS operations and returns
                        // true only when the slice is through.
                        through = p.advance(deadline, STEP_OPS);
                    }
                } catch (Throwable fault) {
                    long spent = System.nanoTime() - t0;

                    r.probe.stepEnded(where, p.ops[0] - opsBefore);
                    noteStep(r, s, spent, r.currentNanos + spent, where, p.ops[0] - opsBefore);
                    DMZSparking.LOGGER.error("[Vegeta] slice {} failed in its steps at {} - not on record, "
                            + "placed again whole later.", s.key(), p.where(), fault);
                    r.current = null;
                    r.broken++;

                    VegetaPalaceBuilder.recordFailure(s);
                    if (VegetaPalaceBuilder.exhausted(s)) {
                        r.failed++;
                        leave(r, s);
                    }
                    break;
                }

                long spent = System.nanoTime() - t0;
                r.probe.stepEnded(where, p.ops[0] - opsBefore);
                // Only successful steps add to currentNanos; a thrown step's time is reported but
                // not kept.
                r.currentNanos += spent;

                noteStep(r, s, spent, r.currentNanos, where, p.ops[0] - opsBefore);
                // The loop condition now checks the deadline, so a slice not through keeps current
                // and resumes next tick.
                if (!through) {
                    continue; // Not through yet: goes on while the budget lasts.
                }
                r.current = null;
                // The stepped result is recorded here; whole placing records inside placeRecorded
                // instead.
                if (p.result()) {
                    VegetaPalaceBuilder.recordPlaced(s, progress, chunk);
                    placedOne(r, s);
                } else {
                    DMZSparking.LOGGER.warn("[Vegeta] slice {} was not placed (placeInWorld's false).", s.key());
                    VegetaPalaceBuilder.recordFailure(s);
                    // With attempts left the slice stays at the head and current stays null, so
                    // next tick it starts over.
                    if (!VegetaPalaceBuilder.exhausted(s)) {
                        break;
                    }
                    r.failed++;
                }
                leave(r, s);
                finished++;
            }
        }

        // The line a second is driven by wall time, not by tick count, so a hang tick still yields
        // at most one line.
        if (System.nanoTime() - r.secondStart >= 1_000_000_000L) {
            secondLine(r);
        }
        // Completion is checked after the loop, so a run whose last slice left this tick finishes
        // in the same tick.
        if (r.todo.isEmpty() && r.open.isEmpty()) {
            finish("complete", true);
        } else if (r.ticks >= LIMIT_TICKS) {
            finish("time limit reached", true);
        }
    }

    /**
     * spent is this step alone and sliceSoFar the placement's total so far; only spent goes into
     * the sums.
     */
    private static void noteStep(Run r, VegetaPalaceBuilder.Slice s, long spent,
                                 long sliceSoFar, String where, int ops) {
        r.steps++;

        r.secondSteps++;
        r.ops += ops;
        r.buildNanos += spent;

        r.secondBuild += spent;
        // Time counts as fresh when the slice's own chunk was generated during this run, not
        // loaded from disk.
        if (r.fresh.contains(ChunkPos.m_45589_(s.chunkX(), s.chunkZ()))) {
            r.buildNanosFresh += spent;
        } else {
            r.buildNanosOld += spent;
        }

        r.secondLongest = Math.max(r.secondLongest, spent);
        // Strictly greater, so among equal steps the first keeps the record.
        if (spent > r.longestStep) {
            r.longestStep = spent;
            r.longestWhere = s.key() + " at " + where + " (" + ops
                    + " operations; slice so far " + sliceSoFar / 1_000_000L + " ms)";
        }

    }

    /**
     * Counts a placed slice in the run totals and in the current second.
     */
    private static void placedOne(Run r, VegetaPalaceBuilder.Slice s) {
        r.placed++;

        r.secondPlaced++;
    }

    /** Let slices in while the first of them still fits. */
    private static void admit(Run r) {
        // Example: the head slice needs 5 new chunks but only 3 fit, so nothing behind it enters
        // either, even a slice sharing all its chunks.
        while (!r.todo.isEmpty()) {
            VegetaPalaceBuilder.Slice next = r.todo.peekFirst();

            long[] need = around(next.chunkX(), next.chunkZ());
            if (!r.window.admits(need)) {
                // Strictly in sweep order: a later slice is not pulled in
                // past one that does not fit.
                break;
            }
            r.todo.pollFirst();
            r.open.addLast(next);
            // Each newly held chunk gets one ticket call under the run's owner; chunks already
            // held get none.
            for (long c : r.window.admit(need)) {
                r.level.m_7726_().m_8387_(TICKET, new ChunkPos(c), TICKET_DISTANCE, r.id());
            }
        }
    }

    private static void leave(Run r, VegetaPalaceBuilder.Slice s) {
        // Removes the head of open, so callers must pass the head slice; step always does.
        r.open.pollFirst();
        // Only chunks whose last holder left are given back; chunks shared with another open slice
        // stay.
        for (long c : r.window.leave(around(s.chunkX(), s.chunkZ()))) {
            r.level.m_7726_().m_8438_(TICKET, new ChunkPos(c), TICKET_DISTANCE, r.id());
        }
        // New room goes to its chunks at once, not first at the next tick.
        admit(r);
    }

    /**
     * All nine chunks of the 3x3 neighbourhood must be present; the first missing one returns
     * false.
     */
    private static boolean loaded(ServerLevel level, VegetaPalaceBuilder.Slice s) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.m_7726_().m_7131_(s.chunkX() + dx, s.chunkZ() + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether any chunk of the slice's 3x3 neighbourhood is ticking. */
    private static boolean ticking(ServerLevel level, VegetaPalaceBuilder.Slice s) {
        // Any single ticking chunk of the nine is enough to return true.
        for (long c : around(s.chunkX(), s.chunkZ())) {
            if (level.m_183438_(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the per-second figures and resets them; the line-a-second counters cover whatever
     * time has passed, at least one second.
     */
    private static void secondLine(Run r) {
        MinecraftServer server = r.level.m_7654_();
        Runtime rt = Runtime.getRuntime();
        // Memory in MB by shifting bytes right 20: 536870912 bytes give 512.
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Vegeta] measuring: %d slices placed, %d steps, %d chunks generated new, "
                        + "%d loaded from disk in the last second; %d ms placing, longest step %.1f ms; server tick mean %.1f ms "
                        + "(100-tick avg %.1f), worst %.1f ms; %d chunks held; %d of %d done; memory %d MB used.",
                r.secondPlaced, r.secondSteps, r.secondNew, r.secondOld,
                r.secondBuild / 1_000_000, r.secondLongest / 1e6,
                r.secondTicks == 0 ? 0 : r.secondTickSum / r.secondTicks,
                server.m_129903_(), r.secondWorst, r.window.refs.size(),
                r.done(), r.total - r.alreadyStood, (rt.totalMemory() - rt.freeMemory()) >> 20));
        // The window restarts when the line is written, so seconds do not drift ahead of the log.
        r.secondStart = System.nanoTime();
        r.secondTicks = 0;

        r.secondSteps = 0;
        r.secondOld = 0;
        r.secondNew = 0;
        r.secondPlaced = 0;
        r.secondLongest = 0;
        r.secondBuild = 0;
        r.secondTickSum = 0;
        r.secondWorst = 0;
    }

    private static void finish(String why, boolean orderly) {
        // Returns at once when no run is going on, so stop, a thrown step and server stopping may
        // all call it.
        Run r = run;
        if (r == null) {
            return;
        }
        // Cleared first, so the event handlers stop counting for this run while it is wound up.
        run = null;
        // Closes a tick still open, so a run ended from inside the handler still measures its last
        // tick; elsewhere it is a no-op.
        r.probe.closeTick(r);
        String under = "";
        // A placement under way always belongs to the head of open.
        if (r.current != null && !r.open.isEmpty()) {
            VegetaPalaceBuilder.Slice s = r.open.peekFirst();
            if (orderly) {
                // An orderly end finishes the slice under way at once, so it goes on record.
                try {
                    long t0 = System.nanoTime();
                    // advance with no deadline and no operation limit runs the rest of the slice
                    // in this call.
                    r.current.advance(Long.MAX_VALUE, Integer.MAX_VALUE);
                    long spent = System.nanoTime() - t0;

                    LevelChunk chunk = r.level.m_7726_().m_7131_(s.chunkX(), s.chunkZ());
                    // Recorded only when the result is true and the centre chunk is still present.
                    if (r.current.result() && chunk != null) {
                        VegetaPalaceBuilder.recordPlaced(s, VegetaPalaceBuilder.Progress.of(r.level), chunk);

                        r.placed++;
                        under = String.format(Locale.ROOT,
                                " The slice under way, %s, was finished at once (%.1f ms).",
                                s.key(), spent / 1e6);
                    } else {
                        VegetaPalaceBuilder.recordFailure(s);
                        under = " The slice under way, " + s.key() + ", did not place - not on record.";
                    }
                } catch (Throwable fault) {
                    DMZSparking.LOGGER.error("[Vegeta] slice {} failed while finishing the run.", s.key(), fault);
                    VegetaPalaceBuilder.recordFailure(s);
                    under = " The slice under way, " + s.key()
                            + ", failed - not on record, placed again whole later.";
                }
            } else {
                under = " The slice under way, " + s.key()
                        + ", is left half set - not on record, placed again whole later.";
            }
            r.current = null;
        }

        // Taken before the loop and the clear, for the tickets-given-back figure.
        int held = r.window.refs.size();
        // Every chunk still held gets one give-back, whatever its reference count.
        for (long c : new ArrayList<>(r.window.refs.keySet())) {
            r.level.m_7726_().m_8438_(TICKET, new ChunkPos(c), TICKET_DISTANCE, r.id());
        }
        // Emptied after the give-back, so status or later reads see no held chunks.
        r.window.refs.clear();
        // Elapsed seconds; the steps-a-second figure below divides by it only when it is positive.
        double seconds = (System.nanoTime() - r.started) / 1e9;
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Vegeta] measuring run '%s' %s after %.1f s and %d server ticks: %d slices placed, %d passed, "
                        + "%d failed, %d stood before, %d left; chunks: %d generated new, %d loaded from disk, "
                        + "%d of them seen before in this run, %d asked for again, peak %d held; placing: %d ms "
                        + "in all, %d ms on chunks generated in this run, %d ms on chunks from disk; %d steps "
                        + "(%.1f a second), %d operations, longest step %.1f ms - %s; %d slices placed whole, %d "
                        + "finished at once (ticking), %d placed elsewhere meanwhile, %d broken off; server tick "
                        + "mean %.1f ms, worst %.1f ms, %d over 50 ms, %d over 100 ms, %d over 250 ms; %d "
                        + "tickets given back.%s",
                r.mode.word, why, seconds, r.ticks, r.placed, r.passed, r.failed, r.alreadyStood,
                r.todo.size() + r.open.size(),
                r.loadedNew, r.loadedOld, r.loadedAgain, r.window.again, r.window.peak,
                r.buildNanos / 1_000_000, r.buildNanosFresh / 1_000_000, r.buildNanosOld / 1_000_000,
                r.steps, seconds > 0 ? r.steps / seconds : 0, r.ops,
                r.longestStep / 1e6, r.longestWhere,
                r.whole, r.atOnce, r.elsewhere, r.broken,
                r.ticks == 0 ? 0 : r.tickSum / r.ticks,
                r.worstTick, r.over50, r.over100, r.over250,
                held, under));
        r.probe.summary(r);
    }

    /** Counts chunk loads for the comparison and the run; the probe only on the server thread. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Counts for the comparison need no measuring run and are taken before the run checks
        // below.
        CompareRun cr = comparing;
        if (cr != null && event.getLevel() == cr.fc.level) {
            MinecraftServer cs = cr.fc.level.m_7654_();
            if (cs.m_18695_()) {
                // A load counts as after ready whenever the comparison's stage is past LOAD.
                if (cr.fc.stage() != VegetaSliceSteps.Stage.LOAD) {
                    cr.loadedAfterReady++;
                }
                // working is the comparison's own flag for being inside its work, so these loads
                // are its own.
                if (cr.fc.working) {
                    cr.fc.loadsDuringWork++;
                }
            }
        }
        Run r = run;
        if (r == null) {
            return;
        }
        // Loads in other levels only feed the probe's other-dimension count, on the server thread.
        if (event.getLevel() != r.level) {
            ServerLevel other = event.getLevel() instanceof ServerLevel so ? so : null;
            if (other != null && r.level.m_7654_().m_18695_()) {
                r.probe.otherLoads++;
            }
            return;
        }

        long c = event.getChunk().m_7697_().m_45588_();
        // Counts repeats whether the chunk is new or from disk.
        if (!r.seen.add(c)) {
            r.loadedAgain++;
        }
        // Generated chunks join fresh, which noteStep uses to split placing time.
        if (event.isNewChunk()) {
            r.fresh.add(c);
            r.loadedNew++;

            r.secondNew++;
        } else {
            r.loadedOld++;

            r.secondOld++;
        }
        // The probe tallies by segment, so it is fed only from the server thread.
        if (r.level.m_7654_().m_18695_()) {
            r.probe.loaded(r, c, event.isNewChunk());
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        Run r = run;
        if (r == null || event.getLevel() != r.level) {
            return;
        }
        if (r.level.m_7654_().m_18695_()) {
            // Unloads are counted under the segment running at that moment.
            r.probe.unloads[r.probe.segment.ordinal()]++;
        }
    }

    @SubscribeEvent
    public static void onChunkSave(ChunkDataEvent.Save event) {
        Run r = run;
        if (r == null || event.getLevel() != r.level) {
            return;
        }
        if (r.level.m_7654_().m_18695_()) {
            // Saves are counted per segment the same way, and reset by closeTick.
            r.probe.saves[r.probe.segment.ordinal()]++;
        }
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        Run r = run;
        // Notifications count only inside one of our steps in the run's level.
        if (r == null || r.probe.segment != Segment.STEP || event.getLevel() != r.level) {
            return;
        }
        r.probe.notified(event.getPos());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Both calls return at once when their state is null, so stopping is safe with either,
        // both or neither going on.
        finish("ended: server stopping", true);
        finishCompare("ended: server stopping");
    }

    private static float lastTickMs(MinecraftServer server) {
        // One recorded time per slot, in nanoseconds, indexed by the tick counter modulo the array
        // length.
        long[] times = server.f_129748_;
        // During OUR tick this is the previous one; outside it is simply the last.
        int i = (server.m_129921_() - 1) % times.length;
        // Nanoseconds to milliseconds as a float.
        return times[Math.max(0, i)] / 1e6f;
    }

    /**
     * Read once when the class loads; gcMillis and collectorNames walk the same list.
     */
    private static final List<GarbageCollectorMXBean> COLLECTORS =
            ManagementFactory.getGarbageCollectorMXBeans();

    /** Collection time of all collectors since the JVM started, in milliseconds; callers take differences. */
    static long gcMillis() {
        long sum = 0;
        for (GarbageCollectorMXBean bean : COLLECTORS) {
            long t = bean.getCollectionTime();
            // getCollectionTime returns -1 when a collector cannot report, so only positive times
            // are summed.
            if (t > 0) {
                sum += t;
            }
        }
        return sum;
    }

    /** Which part of the tick is running: before it, its body, our handler, or one of our steps. */
    enum Segment {
        /**
         * GAP runs from the end of our handler to the next tick's start, BODY is the server's
         * tick, OURS our handler, STEP one of our steps inside it.
         */
        GAP, BODY, OURS, STEP
    }

    /** What a hang tick is put down to; exactly one kind each. */
    enum Kind {
        /**
         * Order matters only in classify; the words appear in hang lines and the summary.
         */
        CHUNK_LOAD_IN_OUR_STEP("chunk load inside our steps"),
        GARBAGE_COLLECTION("garbage collection"),
        OUR_PLACING("our placing"),
        OUTSIDE_OUR_STEPS("outside our steps");

        final String words;

        Kind(String words) {
            this.words = words;
        }
    }

    /**
     * Checked in order: steps with a chunk load, garbage collection, our
     * handler; the first that covers at least half the wall time wins.
     */
    static Kind classify(long wallNanos, long oursNanos, long gcNanos, long stepsWithLoadNanos) {
        // Needs some time in steps with a load; otherwise a zero wall would still pass the half
        // test.
        if (stepsWithLoadNanos > 0 && stepsWithLoadNanos * 2 >= wallNanos) {
            return Kind.CHUNK_LOAD_IN_OUR_STEP;
        }
        // Multiplying by 2 keeps the test in whole numbers: wall 200 ms with 100 ms GC counts, 99
        // ms does not.
        if (gcNanos * 2 >= wallNanos) {
            return Kind.GARBAGE_COLLECTION;
        }
        // Checked after GC, so a tick where both cover half is put down to GC.
        if (oursNanos * 2 >= wallNanos) {
            return Kind.OUR_PLACING;
        }
        // Nothing covering half falls here, such as wall 1500 ms with 10 ms ours and no GC.
        return Kind.OUTSIDE_OUR_STEPS;
    }

    /** Times each tick by segment and each step, and logs hang ticks and slow steps. */
    private static final class Probe {

        /** The segment currently running. */
        Segment segment = Segment.GAP;

        /**
         * False until the first close, since wall time needs a previous close to measure from.
         */
        private boolean primed;

        /**
         * Set at tick start and cleared at close, so a close with no START since the last one
         * measures nothing.
         */
        private boolean started;
        /**
         * Set when our handler begins; guards closeTick against running twice for one tick.
         */
        private boolean open;
        /**
         * Time and GC total of the last close; the next wall and GC parts are measured from them.
         */
        private long lastEnd;
        private long tickStart;

        private long oursStart;
        private long gcLastEnd;

        private long gcStart;
        private long gcOurs;

        /** Per-segment counts of the current tick, indexed by Segment. */
        final int[] loads = new int[4];
        /**
         * Loads of chunks generated new, per segment; loads holds all loads, fresh counts the new
         * ones among them.
         */
        final int[] fresh = new int[4];
        final int[] unloads = new int[4];
        final int[] saves = new int[4];

        /** Chunk loads in other dimensions this tick. */
        int otherLoads;
        private int steps;
        private long stepNanos;
        /** Time this tick in steps during which a chunk was loaded. */
        private long stepsWithLoadNanos;
        private long longestStep;
        private String longestWhere = "-";
        /** Chunks our steps loaded this tick, to name the chunk the hang sits on. */
        private final List<String> tickNotes = new ArrayList<>();
        /**
         * Every chunk load inside our steps this tick, so the hang line can add how many went
         * unlisted.
         */
        private int tickStepLoads;
        private VegetaPalaceBuilder.Slice slice;
        private VegetaSliceSteps.Placement placement;
        /**
         * Per-step load notes for the slow-step line, cleared at each step start and capped at
         * LISTED.
         */
        private final List<String> notes = new ArrayList<>();

        private int stepLoads;
        private int stepFresh;

        /** Chunk loads during the step of chunks the run's window does not hold. */
        private int stepNotHeld;
        /**
         * notify counts neighbour notifications during the step, notifyOut those 16 or more blocks
         * outside the slice's chunk.
         */
        private int notify;

        private int notifyOut;
        /**
         * Largest distance in blocks outside the slice's chunk, with its position in farthestAt.
         */
        private int farthest;
        private BlockPos farthestAt;
        private long stepStart;
        private long stepGc;

        // --- rollup of the whole run ---
        private int measured;
        /**
         * Hang ticks over the whole run; over250 counts those whose wall exceeded 250 ms.
         */
        private int hangs;
        private int over250;

        /** Hang ticks in which our handler took under OURS_SMALL_NANOS. */
        private int noShare;

        private int slowSteps;
        /** Slow steps with a chunk load inside. */
        private int slowStepsWithLoad;
        private int loadsInSteps;

        /** Chunk loads inside our steps over the whole run not held by the run's window. */
        private int loadsInStepsNotHeld;
        private int loadsInStepsFresh;

        /**
         * Hang ticks by Kind, indexed by ordinal.
         */
        private final int[] kinds = new int[Kind.values().length];

        private long worstWall;

        /**
         * The run's tick number of the worst hang, -1 while none occurred.
         */
        private int worstTick = -1;

        private Kind worstKind;

        /**
         * Called in the START phase; GC time is read here to split GC between the gap and the
         * body.
         */
        void tickStarted() {
            segment = Segment.BODY;
            started = true;
            tickStart = System.nanoTime();
            gcStart = gcMillis();
        }

        /**
         * Called at the start of our END handler; open marks that closeTick has a tick to close.
         */
        void oursStarted() {
            open = true;
            segment = Segment.OURS;
            oursStart = System.nanoTime();
            gcOurs = gcMillis();
        }

        /**
         * Resets all per-step tallies; the slice is set here and cleared in stepEnded, so loads
         * and notifications outside a step are not charged to one.
         */
        void stepBegun(VegetaPalaceBuilder.Slice s, VegetaSliceSteps.Placement p) {
            segment = Segment.STEP;
            slice = s;
            placement = p;
            notes.clear();
            farthest = 0;

            notifyOut = 0;
            notify = 0;
            stepNotHeld = 0;
            stepFresh = 0;

            stepLoads = 0;
            farthestAt = null;
            // Read before the clock starts, so it is not counted in the step.
            stepGc = gcMillis();

            stepStart = System.nanoTime();
        }

        void stepEnded(String from, int ops) {
            // Step time and GC ms since stepBegun; the segment falls back to OURS.
            long spent = System.nanoTime() - stepStart;
            long gc = gcMillis() - stepGc;
            segment = Segment.OURS;
            // Returns without counting when no step was begun.
            if (slice == null) {
                return;
            }
            steps++;
            stepNanos += spent;
            // Any load during the step charges its whole time to steps with a load, which classify
            // weighs first.
            if (stepLoads > 0) {
                stepsWithLoadNanos += spent;
            }
            String slowest = placement == null ? "- (whole placing)" : placement.slowest();
            String to = placement == null ? "whole" : placement.where();
            if (spent > longestStep) {
                longestStep = spent;
                longestWhere = slice.key() + " " + from + " -> " + to
                        + ", slowest operation " + slowest;
            }
            // Only steps over SLOW_STEP_NANOS are logged, each with its loads and notifications.
            if (spent > SLOW_STEP_NANOS) {
                slowSteps++;
                slowStepsWithLoad += stepLoads > 0 ? 1 : 0;
                DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                        "[Vegeta] slow step: %s %s -> %s (%s), %.1f ms; slowest operation %s; "
                                + "GC %d ms; chunk loads during it %d (%d new, %d not held by the run)%s; neighbour "
                                + "notifications %d (%d at 16 or more blocks past the slice's chunk, farthest"
                                + " %d blocks%s); shape updates are not counted (no event).",
                        slice.key(), from, to, ops < 0 ? "whole" : ops + " operations", spent / 1e6, slowest,
                        gc, stepLoads, stepFresh, stepNotHeld,
                        notes.isEmpty() ? "" : ": " + String.join("; ", notes),
                        notify, notifyOut, farthest, farthestAt == null ? "" : " at " + farthestAt.m_123344_()));
            }
            slice = null;
            placement = null;
        }

        void loaded(Run r, long chunk, boolean isNew) {
            // Every load counts under the segment now running, whoever asked for it.
            int k = segment.ordinal();
            loads[k]++;
            if (isNew) {
                fresh[k]++;
            }
            // Details only for loads during one of our steps; held tells whether the run's window
            // holds that chunk.
            if (segment == Segment.STEP && slice != null) {
                boolean held = r.window.refs.containsKey(chunk);
                stepLoads++;
                tickStepLoads++;

                loadsInSteps++;
                if (isNew) {
                    stepFresh++;

                    loadsInStepsFresh++;
                }
                if (!held) {
                    stepNotHeld++;

                    loadsInStepsNotHeld++;
                }
                String note = String.format(Locale.ROOT, "[%d, %d] %s, %s, %s",
                        ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk),
                        isNew ? "new" : "from disk", held ? "held by the run" : "not held by the run",
                        placement == null ? "during a whole placing" : "during " + placement.operation());
                // Both lists stop at LISTED entries, while the counters go on counting every load.
                if (notes.size() < LISTED) {
                    notes.add(note);
                }
                if (tickNotes.size() < LISTED) {
                    tickNotes.add(slice.key() + " " + note);
                }
            }
        }

        void notified(BlockPos pos) {
            // Called only in the STEP segment, but a step may have been closed already.
            if (slice == null) {
                return;
            }
            notify++;
            // Block coordinate of the chunk's first column; the chunk spans x0 to x0 + 15.
            int x0 = slice.chunkX() * 16;
            int z0 = slice.chunkZ() * 16;
            // Distance outside the chunk along x, 0 inside. Chunk x 2 gives 32 to 47; block x 70
            // gives 70 - 47 = 23, which counts as out.
            int dx = Math.max(Math.max(x0 - pos.m_123341_(), pos.m_123341_() - (x0 + 15)), 0);
            int dz = Math.max(Math.max(z0 - pos.m_123343_(), pos.m_123343_() - (z0 + 15)), 0);
            int d = Math.max(dx, dz);
            // Chebyshev distance: the larger of the x and z gaps.
            if (d >= 16) {
                notifyOut++;
            }
            if (d > farthest) {
                farthest = d;
                farthestAt = pos.m_7949_();
            }

        }

        /**
         * Closes the tick: the wall time since the last tick's end, split into
         * the gap before the tick, the tick's body and our handler. A tick over
         * the hang limit is logged and classified.
         */
        void closeTick(Run r) {
            // Returns when our handler did not open a tick since the last close, as when finish
            // runs from a command.
            if (!open) {
                return;
            }
            open = false;
            long now = System.nanoTime();
            long gcNow = gcMillis();

            // The first close only primes; a close without a tick start measures nothing, but the
            // counters are still reset.
            if (primed && started) {
                measured++;
                // wall = gap + body + ours exactly, since the three differences chain from lastEnd
                // to now.
                long wall = now - lastEnd;
                long gap = tickStart - lastEnd;
                long body = oursStart - tickStart;
                long ours = now - oursStart;
                // GC time in each part of the wall.
                long gcGap = gcStart - gcLastEnd;
                long gcBody = gcOurs - gcStart;

                long gcHere = gcNow - gcOurs;
                long gcAll = gcGap + gcBody + gcHere;

                if (wall > HANG_TICK_NANOS) {

                    MinecraftServer server = r.level.m_7654_();
                    int tick = server.m_129921_();
                    long own = server.f_129748_[tick % server.f_129748_.length];
                    // GC is in milliseconds and is turned into nanoseconds to match the other
                    // arguments.
                    Kind kind = classify(wall, ours, gcAll * 1_000_000L, stepsWithLoadNanos);
                    hangs++;
                    kinds[kind.ordinal()]++;

                    // noShare counts hangs where our handler took under OURS_SMALL_NANOS.
                    over250 += wall > 250_000_000L ? 1 : 0;
                    noShare += ours < OURS_SMALL_NANOS ? 1 : 0;
                    if (wall > worstWall) {
                        worstWall = wall;
                        worstTick = r.ticks;
                        worstKind = kind;
                    }

                    DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                            "[Vegeta] hang tick %d of the run (server tick %d): %.1f ms wall = "
                                    + "%.1f before the tick + %.1f the tick (the server's own count %.1f) + "
                                    + "%.1f our handler; our steps %d, %.1f ms, longest %.1f ms (%s); "
                                    + "GC %d ms (before/tick/ours %d/%d/%d); chunks loaded"
                                    + " before/tick/ours/in our steps %d/%d/%d/%d, of them new"
                                    + " %d/%d/%d/%d%s; unloaded %d/%d/%d/%d, saved %d/%d/%d/%d; loaded in"
                                    + " other dimensions %d; autosave %s; kind: %s.",
                            r.ticks, tick, wall / 1e6, gap / 1e6, body / 1e6, own / 1e6, ours / 1e6,
                            steps, stepNanos / 1e6, longestStep / 1e6, longestWhere,
                            gcAll, gcGap, gcBody, gcHere,
                            loads[0], loads[1], loads[2], loads[3],
                            fresh[0], fresh[1], fresh[2], fresh[3],
                            tickStepLoads == 0 ? "" : " - in our steps: "
                                    + String.join("; ", tickNotes)
                                    + (tickStepLoads > tickNotes.size()
                                    ? "; and " + (tickStepLoads - tickNotes.size()) + " more" : ""),
                            unloads[0], unloads[1], unloads[2], unloads[3],
                            saves[0], saves[1], saves[2], saves[3],
                            otherLoads,
                            tick % 6000 == 0 ? "yes" : "no", kind.words));
                }
            }
            // Per-tick counters reset for every close, measured or not.
            Arrays.fill(loads, 0);
            Arrays.fill(fresh, 0);
            Arrays.fill(unloads, 0);
            Arrays.fill(saves, 0);
            tickStepLoads = 0;
            steps = 0;
            otherLoads = 0;
            longestStep = 0;
            stepsWithLoadNanos = 0;
            stepNanos = 0;
            longestWhere = "-";
            tickNotes.clear();

            // The next tick's wall and GC split are measured from this close.
            lastEnd = now;
            gcLastEnd = gcNow;
            primed = true;
            started = false;
            segment = Segment.GAP;
        }

        void summary(Run r) {
            // Percent per hang tick: with 8 hangs each counts 12.5, so 2 GC hangs print 25%; with
            // none every share is 0.
            double share = hangs == 0 ? 0 : 100.0 / hangs;
            DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                    "[Vegeta] hang summary '%s': %d ticks measured, %d over %d ms wall "
                            + "(%d over 250 ms; worst %.1f ms, tick %d of the run, %s); put down to: "
                            + "%d a chunk load inside our steps (%.0f%%), %d garbage collection (%.0f%%), "
                            + "%d our placing (%.0f%%), %d outside our steps (%.0f%%); %d of them with under "
                            + "%d ms of our handler; slow steps over %d ms: %d, %d of them with a chunk load; "
                            + "chunk loads inside our steps: %d (%d new, %d not held by the run); garbage "
                            + "collectors: %s.",
                    r.mode.word, measured, hangs, HANG_TICK_NANOS / 1_000_000L, over250,
                    worstWall / 1e6, worstTick, worstKind == null ? "-" : worstKind.words,
                    kinds[Kind.CHUNK_LOAD_IN_OUR_STEP.ordinal()], kinds[Kind.CHUNK_LOAD_IN_OUR_STEP.ordinal()] * share,
                    kinds[Kind.GARBAGE_COLLECTION.ordinal()], kinds[Kind.GARBAGE_COLLECTION.ordinal()] * share,
                    kinds[Kind.OUR_PLACING.ordinal()], kinds[Kind.OUR_PLACING.ordinal()] * share,
                    kinds[Kind.OUTSIDE_OUR_STEPS.ordinal()], kinds[Kind.OUTSIDE_OUR_STEPS.ordinal()] * share,
                    noShare, OURS_SMALL_NANOS / 1_000_000L, SLOW_STEP_NANOS / 1_000_000L,
                    slowSteps, slowStepsWithLoad, loadsInSteps, loadsInStepsFresh, loadsInStepsNotHeld,
                    collectorNames()));
        }
    }

    private static String collectorNames() {
        List<String> names = new ArrayList<>();
        for (GarbageCollectorMXBean bean : COLLECTORS) {
            names.add(bean.getName());
        }
        return String.join(", ", names);
    }

    /**
     * The comparison's work object plus the timing of its five-second lines and the loads counted
     * since its areas stood.
     */
    private static final class CompareRun {
        final VegetaSliceSteps.FullCompare fc;
        long lineStart = System.nanoTime();
        /**
         * Loads in the level once the comparison's stage is past LOAD, counted by onChunkLoad.
         */
        int loadedAfterReady;

        CompareRun(VegetaSliceSteps.FullCompare fc) {
            this.fc = fc;
        }
    }

    private static int compareAll(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        String refusal = refusal(server, level);
        VegetaPalaceBuilder.Index index = refusal == null ? VegetaPalaceBuilder.index() : null;
        if (refusal == null && index == null) {
            refusal = "No palace index in this build.";
        }
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        // The work object is built before comparing is set, and its chunks get tickets right
        // after.
        VegetaSliceSteps.FullCompare fc = new VegetaSliceSteps.FullCompare(level, index.slices());
        comparing = new CompareRun(fc);

        // One ticket for each chunk the comparison names, all under COMPARE_ID; finishCompare
        // gives the same list back.
        for (long c : fc.chunks) {
            level.m_7726_().m_8387_(TICKET, new ChunkPos(c), TICKET_DISTANCE, COMPARE_ID);
        }
        DMZSparking.LOGGER.info("[Vegeta] full comparison started: {} slices, each placed whole in area A "
                        + "(centre chunk {}, {}) and in steps of {} operations in area B (centre chunk {}, {}); "
                        + "{} chunks held at FULL, not ticking; both areas cleared first, full height; budget "
                        + "{} ms a tick, limit {} ticks.",
                fc.slices.size(), 1024, 0, 7,
                1040, 0, fc.chunks.length,
                COMPARE_BUDGET_NANOS / 1_000_000L, COMPARE_LIMIT_TICKS);
        source.m_288197_(() -> Component.m_237113_("Full comparison started: " + fc.slices.size()
                + " slices. A line every five seconds in the log; '... measure status' here, "
                + "'... measure stop' ends it."), true);
        return 1;
    }

    private static void compareTick(CompareRun c) {
        // tick works within the budget and returns true once the comparison is over, complete or
        // broken off.
        boolean over = c.fc.tick(COMPARE_BUDGET_NANOS);
        for (String line : c.fc.news) {
            DMZSparking.LOGGER.info("[Vegeta] full comparison: {}", line);
        }
        c.fc.news.clear();

        // A status line at most every five seconds of wall time, with the load counters.
        if (System.nanoTime() - c.lineStart >= 5_000_000_000L) {
            DMZSparking.LOGGER.info("[Vegeta] full comparison: {}; chunks loaded in Vegeta since the "
                            + "areas stood {}, by the comparison's own work {}.",
                    c.fc.status(), c.loadedAfterReady, c.fc.loadsDuringWork);
            c.lineStart = System.nanoTime();
        }
        // A broken comparison ends with its reason, otherwise as complete; the tick limit ends it
        // either way.
        if (over) {
            finishCompare(c.fc.broken == null ? "complete" : "broken off: " + c.fc.broken);
        } else if (c.fc.ticks >= COMPARE_LIMIT_TICKS) {
            finishCompare("time limit reached");
        }
    }

    private static void finishCompare(String why) {
        CompareRun c = comparing;
        if (c == null) {
            return;
        }
        // Cleared first, so later ticks and load events no longer touch this comparison.
        comparing = null;
        VegetaSliceSteps.FullCompare fc = c.fc;
        String under;
        // abandon wipes the slice under way; a throw is logged and reported in the summary, and
        // tickets are still given back.
        try {
            under = fc.abandon();
        } catch (Throwable fault) {
            DMZSparking.LOGGER.error("[Vegeta] full comparison: wiping the slice under way failed.", fault);
            under = " Wiping the slice under way failed: " + fault
                    + " - it stands in the comparison areas only.";
        }
        // Gives back every ticket compareAll took, one per chunk in the same list.
        for (long ch : fc.chunks) {
            fc.level.m_7726_().m_8438_(TICKET, new ChunkPos(ch), TICKET_DISTANCE, COMPARE_ID);
        }
        // Pending news first, then skips and differences, so the summary closes the log.
        for (String line : fc.news) {
            DMZSparking.LOGGER.info("[Vegeta] full comparison: {}", line);
        }
        fc.news.clear();

        for (String line : fc.skips) {
            DMZSparking.LOGGER.info("[Vegeta] full comparison, skipped: {}", line);
        }
        for (String line : fc.differences) {
            DMZSparking.LOGGER.info("[Vegeta] full comparison, differs: {}", line);
        }
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Vegeta] full comparison %s after %.1f s and %d ticks: %d of %d slices compared, %d skipped; %d "
                        + "blocks compared (block state with its properties, block entity data without "
                        + "LootTableSeed, scheduled block and fluid ticks), %d differ, in %d slices%s; "
                        + "placeInWorld false %d times, stepped false %d times, results unequal %d times; %d steps, "
                        + "%d operations; %d blocks cleared in the areas first, %d wiped after the slices, "
                        + "%d strays outside the compared boxes; chunks loaded in Vegeta since the areas stood "
                        + "%d, by the comparison's own work %d; waited %d ticks for the areas; %d tickets given back.%s",
                why, (System.nanoTime() - fc.started) / 1e9, fc.ticks, fc.compared, fc.slices.size(), fc.skipped,
                fc.blocks, fc.differ, fc.slicesDiffer, fc.slicesDiffer == 0 ? "" : " (each listed above as 'differs')",
                fc.wholeFalse, fc.steppedFalse, fc.resultsDiffer,
                fc.steps, fc.operations, fc.areaCleared, fc.sliceCleared, fc.strays,
                c.loadedAfterReady, fc.loadsDuringWork, fc.loadWait, fc.chunks.length, under));
    }

    /** Self-test of the hang classifier, after the stepping comparison's own self-test. */
    public static List<String> checkCompare() {
        // Problems from the stepping comparison's own self-test come first, and the hang cases are
        // appended.
        List<String> wrong = new ArrayList<>(VegetaSliceSteps.checkCompare());
        long ms = 1_000_000L;
        // Each row: wall, ours, GC, steps with a load, all in nanoseconds, then the expected Kind.
        Object[][] cases = {
                {1500 * ms, 10 * ms, 0L, 0L, Kind.OUTSIDE_OUR_STEPS},
                {1500 * ms, 10 * ms, 1400 * ms, 0L, Kind.GARBAGE_COLLECTION},
                {400 * ms, 380 * ms, 0L, 375 * ms, Kind.CHUNK_LOAD_IN_OUR_STEP},
                {400 * ms, 380 * ms, 0L, 0L, Kind.OUR_PLACING},
                {400 * ms, 380 * ms, 0L, 20 * ms, Kind.OUR_PLACING},
                // A chunk load in our steps wins over garbage collection.
                {400 * ms, 380 * ms, 300 * ms, 375 * ms, Kind.CHUNK_LOAD_IN_OUR_STEP},
                // Boundaries: exactly half counts, just under half does not.
                {200 * ms, 99 * ms, 99 * ms, 0L, Kind.OUTSIDE_OUR_STEPS},
                {200 * ms, 100 * ms, 0L, 0L, Kind.OUR_PLACING},
        };
        for (Object[] c : cases) {
            // The casts need long values; every row uses longs, including the 0L entries.
            Kind got = classify((Long) c[0], (Long) c[1], (Long) c[2], (Long) c[3]);
            if (got != c[4]) {
                wrong.add("hang kind for wall " + (Long) c[0] / ms + " ms, ours " + (Long) c[1] / ms
                        + " ms, GC " + (Long) c[2] / ms + " ms, steps with a load " + (Long) c[3] / ms
                        + " ms: " + got + ", not " + c[4]);
            }
        }
        return wrong;
    }

    /** Self-test of the window and the sweep over the palace index; needs no server. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>(VegetaSliceSteps.check());
        // Slices (0, 0) and (1, 0) share six chunks, so both together hold 12.
        Window w = new Window(4, 100);

        w.admit(around(0, 0));
        w.admit(around(1, 0));

        // Leaving (0, 0) frees only the x = -1 column, 3 chunks, and 9 stay held.
        List<Long> freed = w.leave(around(0, 0));
        Set<Long> column = Set.of(ChunkPos.m_45589_(-1, -1), ChunkPos.m_45589_(-1, 0), ChunkPos.m_45589_(-1, 1));

        if (freed.size() != 3 || !column.containsAll(freed) || w.refs.size() != 9) {
            wrong.add("window, chunk edge: leaving freed " + freed.size() + " chunks, "
                    + w.refs.size() + " held (3 and 9 expected)");

        }

        // (2, 1) spans x 1 to 3 and z 0 to 2; it overlaps the held x 0 to 2, z -1 to 1 in four
        // chunks, so 9 + 5 = 14.
        w.admit(around(2, 1));

        if (w.refs.size() != 14) {
            wrong.add("window, chunk corner: " + w.refs.size() + " chunks held (14 expected)");
        }
        w.leave(around(1, 0));
        w.leave(around(2, 1));
        if (!w.refs.isEmpty() || w.open != 0) {
            wrong.add("window: " + w.refs.size() + " chunks still held after every slice left");
        }
        // Every chunk of (0, 0) was held and let go before, so again must grow.
        w.admit(around(0, 0));
        if (w.again == 0) {
            wrong.add("window: a chunk asked for again after it was let go is not counted");
        }

        // Cap of 12 chunks with room for 16 slices, so only the chunk cap can refuse here.
        Window cap = new Window(16, 12);
        if (!cap.admits(around(0, 0))) {
            // An empty window lets any slice in.
            wrong.add("window: the first slice is not let in");
        }
        cap.admit(around(0, 0));
        if (cap.admits(around(5, 5)) || !cap.admits(around(0, 1))) {
            wrong.add("window: the chunk cap is not kept (9 + 9 > 12 refused, 9 + 3 = 12 let in)");
        }
        // Room for one slice and 1000 chunks, so only the slice limit can refuse.
        Window size = new Window(1, 1000);
        size.admit(around(0, 0));
        if (size.admits(around(0, 1))) {
            wrong.add("window: more slices let in than the window holds");
        }

        // Skipped when no index is present, so this part runs only where one exists.
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index != null) {
            List<VegetaPalaceBuilder.Slice> todo = new ArrayList<>(index.slices());
            todo.sort(SWEEP);
            ArrayDeque<VegetaPalaceBuilder.Slice> queue = new ArrayDeque<>(todo);
            ArrayDeque<VegetaPalaceBuilder.Slice> open = new ArrayDeque<>();
            Window run = new Window(WINDOW, HELD_MAX);
            // Replays the run's order: admit what fits, then let the oldest open slice leave,
            // until both are empty.
            while (!queue.isEmpty() || !open.isEmpty()) {
                while (!queue.isEmpty()
                        && run.admits(around(queue.peekFirst().chunkX(), queue.peekFirst().chunkZ()))) {
                    VegetaPalaceBuilder.Slice s = queue.pollFirst();
                    run.admit(around(s.chunkX(), s.chunkZ()));
                    open.addLast(s);
                }
                // Never null: with slices queued and none open, admits lets the head in.
                VegetaPalaceBuilder.Slice s = open.pollFirst();
                // As in the run: the oldest open slice leaves first.
                run.leave(around(s.chunkX(), s.chunkZ()));
            }
            // Over the whole index the sweep must stay within HELD_MAX, never ask for a released
            // chunk again, and end holding nothing.
            if (run.peak > HELD_MAX || run.again != 0 || !run.refs.isEmpty()) {
                wrong.add("window over the palace index: peak " + run.peak + " chunks (cap "
                        + HELD_MAX + "), " + run.again + " asked for again, " + run.refs.size()
                        + " left held");
            }
        }

        return wrong;
    }
}
