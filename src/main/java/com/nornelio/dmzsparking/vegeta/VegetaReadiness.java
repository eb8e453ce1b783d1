package com.nornelio.dmzsparking.vegeta;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Whether the Vegeta facility (palace and ways, see {@link VegetaPalaceBuilder}) is ready for
 * arrivals, and the one preparation job a world that makes it so: every slice is confirmed by
 * its chunk's mark or a sample, or placed over ground judged untouched, or refused when the
 * ground holds what generation never sets there. Refusals are kept across restarts and lifted
 * only one at a time, by an operator's confirmed code, over the very ground they saved.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaReadiness {

    /** Name of the confirmation record in the level's data. */
    static final String DATA = "dmzsparking_vegeta_bereit";

    /** Time budget of the job a tick. */
    static final long BUDGET_NANOS = 8_000_000L;
    /** At most this many slices judged a tick. */
    static final int PER_TICK = 4;
    /** Cells compared for a sample and for the ground. */
    static final int SAMPLE_CELLS = 96;
    /** A sample matches when at least this share of its cells hold the slice's block. */
    static final double SAMPLE_SHARE = 0.9;
    /** How long a shown release code holds, in ticks. */
    static final long CODE_TICKS = 60 * 20L;

    /**
     * What generation never sets on Vegeta: the made things a player brings or builds. Any other
     * block (rock, soil, ore, wood, leaves, plants, water) is taken for generated ground.
     */
    private static final List<String> MADE = List.of(
            "chest", "barrel", "furnace", "smoker", "crafting_table", "planks", "torch", "lantern", "_bed",
            "door", "sign", "hopper", "shulker", "glass", "wool", "carpet", "concrete", "fence", "stairs",
            "slab", "wall", "anvil", "table", "rail", "redstone", "lever", "button", "pressure_plate",
            "banner", "ladder", "scaffolding", "bookshelf", "bricks", "chain", "bell", "beacon",
            "jukebox", "note_block", "piston", "dispenser", "dropper", "observer", "tnt", "cauldron",
            "composter", "lectern", "loom", "grindstone", "stonecutter", "campfire", "candle",
            "flower_pot", "head", "skull", "spawner");

    /** The job of this server, at most one. */
    private static Job job;
    /** The release waiting for its code, at most one. */
    private static Pending pending;

    private VegetaReadiness() {
    }

    // ----- the state -----

    public enum State { NOT_PREPARED, PREPARING, READY, FAILED, REFUSED }

    /** What the facility is, with how many of its slices are confirmed. */
    public record Readiness(State state, int confirmed, int total, String reason) {
        public boolean ready() {
            return state == State.READY;
        }

        /** Share of confirmed slices, 0 to 100; an empty facility counts as whole. */
        public int percent() {
            return total <= 0 ? 100 : (int) Math.min(100L, confirmed * 100L / total);
        }
    }

    /**
     * The state from its parts. Without Vegeta and index, or on the old land: REFUSED; a job
     * running: PREPARING; every slice confirmed: READY; a refused slice and no job: FAILED;
     * otherwise NOT_PREPARED (also when the world was never judged).
     */
    static State derive(boolean present, boolean refused, boolean checked, boolean running,
                        int confirmed, int total, boolean conflict) {
        if (!present || refused) return State.REFUSED;
        if (running) return State.PREPARING;
        if (checked && confirmed >= total) return State.READY;
        if (conflict) return State.FAILED;
        return State.NOT_PREPARED;
    }

    /** The facility's readiness now; asks nothing to start. */
    public static Readiness ready(MinecraftServer server) {
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        if (level == null) return new Readiness(State.REFUSED, 0, 0, "no Vegeta in this world");
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null) return new Readiness(State.REFUSED, 0, 0, "no palace index in this build");
        VegetaPalaceBuilder.Progress progress = VegetaPalaceBuilder.Progress.of(level);
        Confirmed data = Confirmed.of(level);
        int confirmed = 0;
        for (VegetaPalaceBuilder.Slice s : index.slices()) if (confirmed(s, data)) confirmed++;
        boolean running = job != null && job.level == level;
        State state = derive(true, progress.refused, progress.checked, running, confirmed,
                index.slices().size(), !data.conflicts.isEmpty());
        String reason = switch (state) {
            case REFUSED -> "this world's Vegeta is the old land";
            case FAILED -> data.conflicts.size() + " slice(s) refused: " + String.join(", ", firstKeys(data, 3));
            case PREPARING -> job.why;
            default -> "";
        };
        return new Readiness(state, confirmed, index.slices().size(), reason);
    }

    /** Starts (or goes on with) the preparation when the facility is not prepared; returns the readiness. */
    public static Readiness request(MinecraftServer server, String why) {
        Readiness now = ready(server);
        if (now.state() == State.NOT_PREPARED) {
            String refusal = start(server, why);
            if (refusal != null) return new Readiness(State.NOT_PREPARED, now.confirmed(), now.total(), refusal);
            return ready(server);
        }
        return now;
    }

    private static List<String> firstKeys(Confirmed data, int n) {
        List<String> out = new ArrayList<>();
        for (Conflict c : data.conflicts.values()) {
            if (out.size() >= n) {
                out.add("...");
                break;
            }
            out.add(c.key());
        }
        return out;
    }

    // ----- judging one cell, the ground and the slice -----

    /** What stands at a cell of a slice. */
    public enum Position { OURS, GENERATED, AIR, FOREIGN }

    /** What the ground of a slice holds, from the counts of its cells. */
    public enum Ground { FOREIGN, OURS, CUT, NATURAL, EMPTY }

    /** What the ground means for placing. */
    public enum Judgement {
        CONFLICT_SURE, UNTOUCHED, TOUCHED, STANDS;

        boolean conflict() {
            return this == CONFLICT_SURE;
        }
    }

    public enum Sample { NOT_TAKEN, MATCHES, DIFFERS }

    public enum Action { PLACE, CONFIRMED, CONFIRM_BY_SAMPLE, CONFLICT }

    /**
     * One cell: the block found there against the slice's block there ({@code cell}) and the
     * block generation sets there ({@code generated}, null when unknown: then any block generation
     * sets on Vegeta). With {@code loose} a block of the slice's kind in another state counts as ours.
     */
    static Position classify(String block, String cell, String generated, boolean loose) {
        if (block == null || isAir(block)) return cell != null && isAir(cell) ? Position.OURS : Position.AIR;
        if (block.equals(cell)) return Position.OURS;
        if (loose && cell != null && kind(block).equals(kind(cell))) return Position.OURS;
        return natural(block, generated) ? Position.GENERATED : Position.FOREIGN;
    }

    /** As {@link #classify}, comparing kinds only. */
    static Position classifyKindOnly(String block, String cell, String generated) {
        return classify(block == null ? null : kind(block), cell == null ? null : kind(cell),
                generated == null ? null : kind(generated), false);
    }

    private static boolean natural(String block, String generated) {
        String k = kind(block);
        if (generated != null) return k.equals(kind(generated));
        String path = k.substring(k.indexOf(':') + 1);
        for (String made : MADE) if (path.contains(made)) return false;
        return true;
    }

    private static boolean isAir(String block) {
        String k = kind(block);
        return k.equals("minecraft:air") || k.equals("minecraft:cave_air") || k.equals("minecraft:void_air");
    }

    /** "minecraft:chest[facing=north]" gives "minecraft:chest". */
    private static String kind(String block) {
        int cut = block.indexOf('[');
        return cut < 0 ? block : block.substring(0, cut);
    }

    /** The ground from its counts: any foreign block makes it foreign. */
    static Ground ground(int foreign, int ours, int generated, int air) {
        if (foreign > 0) return Ground.FOREIGN;
        if (ours > 0 && generated == 0) return Ground.OURS;
        if (ours > 0) return Ground.CUT;
        if (generated > 0) return Ground.NATURAL;
        return Ground.EMPTY;
    }

    /** The ground and the chunk's inhabited time: foreign ground is refused, whoever stood there. */
    static Judgement judgement(Ground ground, long inhabited) {
        return switch (ground) {
            case FOREIGN -> Judgement.CONFLICT_SURE;
            case OURS -> Judgement.STANDS;
            // Our own cut placing or bare ground: untouched while nobody stood on the chunk.
            case CUT, NATURAL, EMPTY -> inhabited <= 0 ? Judgement.UNTOUCHED : Judgement.TOUCHED;
        };
    }

    /**
     * What the job does with a slice. A refusal on record always stands; a mark confirms; a slice
     * on record whose sample matches is confirmed by it; otherwise it is placed only over ground
     * judged without conflict or after a release.
     */
    static Action decide(boolean marked, boolean refused, boolean onRecord, Sample sample,
                         boolean untouched, boolean released) {
        if (refused) return Action.CONFLICT;
        if (marked) return Action.CONFIRMED;
        if (onRecord && sample == Sample.MATCHES) return Action.CONFIRM_BY_SAMPLE;
        return untouched || released ? Action.PLACE : Action.CONFLICT;
    }

    // ----- the record -----

    /** The key of a slice on its chunk. */
    static String stamp(String sliceKey, int chunkX, int chunkZ) {
        return sliceKey + "@" + chunkX + "," + chunkZ;
    }

    private static String stamp(VegetaPalaceBuilder.Slice s) {
        return stamp(s.key(), s.chunkX(), s.chunkZ());
    }

    /** A refused slice: where, how sure, what was found, who found it, when, and the ground's fingerprint. */
    record Conflict(String key, int chunkX, int chunkZ, BlockPos at, boolean sure, String what, String by,
                    long noted, long ground) {

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("schnitt", key);
            t.m_128405_("cx", chunkX);
            t.m_128405_("cz", chunkZ);
            t.m_128405_("x", at.m_123341_());
            t.m_128405_("y", at.m_123342_());
            t.m_128405_("z", at.m_123343_());
            t.m_128379_("sicher", sure);
            t.m_128359_("was", what);
            t.m_128359_("von", by);
            t.m_128356_("zeit", noted);
            t.m_128356_("boden", ground);
            return t;
        }

        static Conflict load(CompoundTag t) {
            return new Conflict(t.m_128461_("schnitt"), t.m_128451_("cx"), t.m_128451_("cz"),
                    new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z")), t.m_128471_("sicher"),
                    t.m_128461_("was"), t.m_128461_("von"), t.m_128454_("zeit"), t.m_128454_("boden"));
        }
    }

    /** Confirmed slices (stamps), refused ones and released ones, kept with the world. */
    public static final class Confirmed extends SavedData {
        public final Map<String, Conflict> conflicts = new LinkedHashMap<>();
        public final Set<String> stamps = new LinkedHashSet<>();
        public final Set<String> released = new LinkedHashSet<>();

        public Confirmed() {
        }

        static Confirmed of(ServerLevel level) {
            return level.m_8895_().m_164861_(Confirmed::load, Confirmed::new, DATA);
        }

        public static Confirmed load(CompoundTag tag) {
            Confirmed c = new Confirmed();
            ListTag stamps = tag.m_128437_("bestaetigt", 8);
            for (int i = 0; i < stamps.size(); i++) c.stamps.add(stamps.m_128778_(i));
            ListTag released = tag.m_128437_("freigegeben", 8);
            for (int i = 0; i < released.size(); i++) c.released.add(released.m_128778_(i));
            ListTag conflicts = tag.m_128437_("konflikte", 10);
            for (int i = 0; i < conflicts.size(); i++) {
                Conflict k = Conflict.load(conflicts.m_128728_(i));
                c.conflicts.put(stamp(k.key(), k.chunkX(), k.chunkZ()), k);
            }
            return c;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag stamps = new ListTag();
            for (String s : this.stamps) stamps.add(StringTag.m_129297_(s));
            tag.m_128365_("bestaetigt", stamps);
            ListTag released = new ListTag();
            for (String s : this.released) released.add(StringTag.m_129297_(s));
            tag.m_128365_("freigegeben", released);
            ListTag conflicts = new ListTag();
            for (Conflict k : this.conflicts.values()) conflicts.add(k.save());
            tag.m_128365_("konflikte", conflicts);
            return tag;
        }
    }

    static boolean confirmed(VegetaPalaceBuilder.Slice s, Confirmed data) {
        return data.stamps.contains(stamp(s));
    }

    static boolean conflicted(Confirmed data, VegetaPalaceBuilder.Slice s) {
        return data.conflicts.containsKey(stamp(s));
    }

    static boolean conflicted(ServerLevel level, VegetaPalaceBuilder.Slice s) {
        return conflicted(Confirmed.of(level), s);
    }

    // ----- releasing a refused slice -----

    /** A release shown to one operator, waiting for its code. */
    record Pending(String key, String who, String code, long until, long ground) {
    }

    /** null when a release may be shown; otherwise why not. */
    static String releasable(boolean running, boolean conflicted, boolean otherPending) {
        if (running) return "A preparation is running - cancel it first.";
        if (!conflicted) return "That slice is not refused.";
        if (otherPending) return "Another release waits for its code - one slice at a time.";
        return null;
    }

    /**
     * null when the release is confirmed; otherwise why not: a code must have been shown for this
     * slice to this operator, be the same, still hold, and the ground must be the one refused.
     */
    static String confirmRefusal(Pending shown, String sliceKey, String who, String code, long now,
                                 boolean running, boolean conflicted, long ground) {
        if (shown == null) return "No code was shown - run 'conflicts release " + sliceKey + "' first.";
        if (!shown.key().equals(sliceKey)) return "The code shown is for " + shown.key() + ".";
        if (!shown.who().equals(who)) return "The code was shown to " + shown.who() + ".";
        if (code == null || !shown.code().equalsIgnoreCase(code)) return "Wrong code.";
        if (now > shown.until()) return "The code has run out - show a new one.";
        String not = releasable(running, conflicted, false);
        if (not != null) return not;
        if (ground != shown.ground()) return "The ground changed since it was refused - recheck first.";
        return null;
    }

    // ----- the job -----

    private static final class Job {
        final ServerLevel level;
        final String why;
        final List<VegetaPalaceBuilder.Slice> todo;
        int next;
        int placed;
        int confirmed;
        int refused;
        int failed;
        final long started;

        Job(ServerLevel level, String why, List<VegetaPalaceBuilder.Slice> todo) {
            this.level = level;
            this.why = why;
            this.todo = todo;
            this.started = level.m_46467_();
        }
    }

    /** null when started; otherwise why not. */
    private static String start(MinecraftServer server, String why) {
        ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        if (level == null) return "No Vegeta in this world.";
        if (job != null) return job.level == level ? null : "A preparation is running elsewhere.";
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null) return "No palace index in this build.";
        VegetaPalaceBuilder.Progress progress = VegetaPalaceBuilder.Progress.of(level);
        if (!VegetaPalaceBuilder.ours(level, index, progress)) return "This world's Vegeta is the old land - nothing is built here.";
        if (VegetaPreparation.holds(level)) return "A measuring run holds Vegeta.";
        Confirmed data = Confirmed.of(level);
        List<VegetaPalaceBuilder.Slice> todo = new ArrayList<>();
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            // Confirmed slices are skipped, refused ones left out until released.
            if (!confirmed(s, data) && !conflicted(data, s)) todo.add(s);
        }
        todo.sort(VegetaPreparation.SWEEP);
        job = new Job(level, why, todo);
        DMZSparking.LOGGER.info("[Vegeta] preparation started ({}): {} of {} slices to judge.", why, todo.size(), index.slices().size());
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        Job j = job;
        if (event.phase != TickEvent.Phase.END || j == null) return;
        if (VegetaPreparation.holds(j.level)) return;
        long deadline = System.nanoTime() + BUDGET_NANOS;
        VegetaPalaceBuilder.Progress progress = VegetaPalaceBuilder.Progress.of(j.level);
        Confirmed data = Confirmed.of(j.level);
        int judged = 0;
        while (j.next < j.todo.size() && judged < PER_TICK && (judged == 0 || System.nanoTime() < deadline)) {
            VegetaPalaceBuilder.Slice s = j.todo.get(j.next++);
            judged++;
            try {
                one(j, s, progress, data);
                // The job ended inside (the old land came to light).
                if (job != j) return;
            } catch (RuntimeException fault) {
                j.failed++;
                VegetaPalaceBuilder.recordFailure(s);
                DMZSparking.LOGGER.error("[Vegeta] preparation: slice {} could not be judged.", s.key(), fault);
            }
        }
        if (j.next >= j.todo.size()) finish("complete");
    }

    /** Judges one slice and acts on it. */
    private static void one(Job j, VegetaPalaceBuilder.Slice s, VegetaPalaceBuilder.Progress progress, Confirmed data) {
        String stamp = stamp(s);
        LevelChunk chunk = j.level.m_6325_(s.chunkX(), s.chunkZ());
        // A slice chunk from disk without a mark, before anything stood: the old land - nothing is built.
        if (!VegetaPalaceBuilder.ours(j.level, VegetaPalaceBuilder.index(), progress)) {
            finish("stopped: this world's Vegeta is the old land");
            return;
        }
        boolean marked = VegetaPalaceBuilder.marked(s);
        boolean onRecord = progress.done.contains(s.key());
        List<Cell> cells = cells(s);
        int[] counts = count(j.level, cells);
        Sample sample = marked || !onRecord || cells.isEmpty() ? Sample.NOT_TAKEN
                : counts[1] >= SAMPLE_SHARE * cells.size() ? Sample.MATCHES : Sample.DIFFERS;
        Ground ground = ground(counts[0], counts[1], counts[2], counts[3]);
        Judgement judged = judgement(ground, chunk.m_6319_());
        boolean released = data.released.contains(stamp);
        Action action = decide(marked, conflicted(data, s), onRecord, sample, !judged.conflict(), released);
        switch (action) {
            case CONFIRMED -> {
                data.stamps.add(stamp);
                j.confirmed++;
            }
            case CONFIRM_BY_SAMPLE -> {
                // The mark is set now, so the next judgement needs no sample.
                VegetaPalaceBuilder.recordPlaced(s, progress, chunk);
                data.stamps.add(stamp);
                j.confirmed++;
            }
            case PLACE -> {
                if (onRecord) progress.done.remove(s.key());
                if (VegetaPalaceBuilder.placeRecorded(j.level, s, progress, chunk)) {
                    data.stamps.add(stamp);
                    data.released.remove(stamp);
                    j.placed++;
                } else {
                    j.failed++;
                }
            }
            case CONFLICT -> {
                data.conflicts.put(stamp, new Conflict(s.key(), s.chunkX(), s.chunkZ(), s.at(), judged.conflict(),
                        counts[0] + " block(s) generation never sets there", "preparation",
                        j.level.m_46467_(), fingerprint(j.level, cells)));
                j.refused++;
                DMZSparking.LOGGER.warn("[Vegeta] preparation: slice {} refused - {} foreign block(s) on its ground ({}).",
                        s.key(), counts[0], ground);
            }
        }
        data.m_77762_();
    }

    private static void finish(String why) {
        Job j = job;
        if (j == null) return;
        job = null;
        DMZSparking.LOGGER.info("[Vegeta] preparation {} after {} ticks: {} confirmed, {} placed, {} refused, {} failed.",
                why, j.level.m_46467_() - j.started, j.confirmed, j.placed, j.refused, j.failed);
        VegetaArrival.forgetCache();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        job = null;
        pending = null;
    }

    /** One cell of a slice: where in the world, and the block the slice has there. */
    private record Cell(BlockPos at, String block) {
    }

    /** Up to {@link #SAMPLE_CELLS} cells of the slice, spread evenly over its template. */
    private static List<Cell> cells(VegetaPalaceBuilder.Slice s) {
        List<Cell> out = new ArrayList<>();
        String path = "/data/dmzsparking/structures/vegeta_" + s.set() + "/" + s.name() + ".nbt";
        try (InputStream in = VegetaReadiness.class.getResourceAsStream(path)) {
            if (in == null) return out;
            CompoundTag tag = NbtIo.m_128939_(in);
            ListTag palette = tag.m_128437_("palette", 10);
            ListTag blocks = tag.m_128437_("blocks", 10);
            int step = Math.max(1, blocks.size() / SAMPLE_CELLS);
            for (int k = 0; k < blocks.size() && out.size() < SAMPLE_CELLS; k += step) {
                CompoundTag b = blocks.m_128728_(k);
                ListTag pos = b.m_128437_("pos", 3);
                BlockPos rel = turn(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2), s.rotation());
                String name = palette.m_128728_(b.m_128451_("state")).m_128461_("Name");
                // Structure voids are not placed; what stands there is no concern of the slice.
                if (name.equals("minecraft:structure_void") || name.equals("minecraft:jigsaw")) continue;
                out.add(new Cell(s.at().m_121955_(rel), name));
            }
        } catch (Exception unreadable) {
            DMZSparking.LOGGER.warn("[Vegeta] slice {} unreadable for its sample: {}", s.key(), unreadable.toString());
        }
        return out;
    }

    private static BlockPos turn(int x, int y, int z, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** Counts of foreign, ours, generated and air over the cells. */
    private static int[] count(ServerLevel level, List<Cell> cells) {
        int[] counts = new int[4];
        for (Cell c : cells) {
            Position p = classifyKindOnly(name(level.m_8055_(c.at())), c.block(), null);
            counts[switch (p) {
                case FOREIGN -> 0;
                case OURS -> 1;
                case GENERATED -> 2;
                case AIR -> 3;
            }]++;
        }
        return counts;
    }

    /** The ground's fingerprint: the blocks found at the cells. */
    private static long fingerprint(ServerLevel level, List<Cell> cells) {
        long h = 1125899906842597L;
        for (Cell c : cells) h = 31 * h + name(level.m_8055_(c.at())).hashCode();
        return h;
    }

    private static String name(BlockState state) {
        return state.m_60795_() ? "minecraft:air" : String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    // ----- commands -----

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("vegeta")
                .then(Commands.m_82127_("prepare").executes(c -> prepare(c.getSource())))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("cancel").executes(c -> cancel(c.getSource())))
                .then(Commands.m_82127_("conflicts").executes(c -> conflicts(c.getSource()))
                        .then(Commands.m_82127_("recheck").executes(c -> recheck(c.getSource())))
                        .then(Commands.m_82127_("release")
                                .then(Commands.m_82129_("slice", StringArgumentType.string())
                                        .executes(c -> showCode(c.getSource(), StringArgumentType.getString(c, "slice")))
                                        .then(Commands.m_82127_("confirm")
                                                .then(Commands.m_82129_("code", StringArgumentType.word())
                                                        .executes(c -> release(c.getSource(),
                                                                StringArgumentType.getString(c, "slice"),
                                                                StringArgumentType.getString(c, "code"))))))));
    }

    private static int prepare(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        Readiness before = ready(server);
        if (before.state() == State.READY || before.state() == State.PREPARING) {
            source.m_288197_(() -> Component.m_237113_("Vegeta is " + before.state() + " (" + before.confirmed()
                    + " of " + before.total() + " slices)."), false);
            return 1;
        }
        String refusal = start(server, "operator " + source.m_81368_());
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Preparation of Vegeta started; '... vegeta status' shows how far."), true);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        Readiness r = ready(source.m_81377_());
        Job j = job;
        String run = j == null ? "" : String.format(Locale.ROOT, "; job: %d of %d slices judged, %d placed, %d confirmed, %d refused",
                j.next, j.todo.size(), j.placed, j.confirmed, j.refused);
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Vegeta: %s, %d of %d slices confirmed (%d%%)%s%s.",
                r.state(), r.confirmed(), r.total(), r.percent(), r.reason().isEmpty() ? "" : " - " + r.reason(), run)), false);
        return 1;
    }

    private static int cancel(CommandSourceStack source) {
        if (job == null) {
            source.m_81352_(Component.m_237113_("No preparation is running."));
            return 0;
        }
        finish("cancelled by " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("Preparation cancelled; what was confirmed stays."), true);
        return 1;
    }

    private static int conflicts(CommandSourceStack source) {
        ServerLevel level = source.m_81377_().m_129880_(VegetaWorldgen.VEGETA);
        if (level == null) {
            source.m_81352_(Component.m_237113_("No Vegeta in this world."));
            return 0;
        }
        Confirmed data = Confirmed.of(level);
        if (data.conflicts.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No refused slice."), false);
            return 1;
        }
        for (Conflict c : data.conflicts.values()) {
            source.m_288197_(() -> Component.m_237113_(c.key() + " at " + c.at().m_123344_() + ": " + c.what()
                    + " (" + c.by() + ")"), false);
        }
        return data.conflicts.size();
    }

    /** Judges every refused slice's ground again; a refusal whose ground is clean now is dropped. */
    private static int recheck(CommandSourceStack source) {
        ServerLevel level = source.m_81377_().m_129880_(VegetaWorldgen.VEGETA);
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (level == null || index == null) {
            source.m_81352_(Component.m_237113_("No Vegeta or no palace index."));
            return 0;
        }
        if (job != null) {
            source.m_81352_(Component.m_237113_("A preparation is running - cancel it first."));
            return 0;
        }
        Confirmed data = Confirmed.of(level);
        int lifted = 0;
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            Conflict c = data.conflicts.get(stamp(s));
            if (c == null) continue;
            List<Cell> cells = cells(s);
            LevelChunk chunk = level.m_6325_(s.chunkX(), s.chunkZ());
            int[] counts = count(level, cells);
            if (!judgement(ground(counts[0], counts[1], counts[2], counts[3]), chunk.m_6319_()).conflict()) {
                data.conflicts.remove(stamp(s));
                lifted++;
            }
        }
        data.m_77762_();
        int left = data.conflicts.size();
        int done = lifted;
        source.m_288197_(() -> Component.m_237113_(done + " refusal(s) lifted, " + left + " still refused."), true);
        return 1;
    }

    private static VegetaPalaceBuilder.Slice slice(String key) {
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null) return null;
        for (VegetaPalaceBuilder.Slice s : index.slices()) if (s.key().equals(key)) return s;
        return null;
    }

    private static int showCode(CommandSourceStack source, String key) {
        ServerLevel level = source.m_81377_().m_129880_(VegetaWorldgen.VEGETA);
        VegetaPalaceBuilder.Slice s = slice(key);
        if (level == null || s == null) {
            source.m_81352_(Component.m_237113_("No such slice: " + key));
            return 0;
        }
        Confirmed data = Confirmed.of(level);
        long now = level.m_46467_();
        Pending p = pending;
        boolean other = p != null && now <= p.until() && !p.key().equals(key);
        String not = releasable(job != null, conflicted(data, s), other);
        if (not != null) {
            source.m_81352_(Component.m_237113_(not));
            return 0;
        }
        String code = String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(0x1000000));
        pending = new Pending(key, source.m_81368_(), code, now + CODE_TICKS, data.conflicts.get(stamp(s)).ground());
        source.m_288197_(() -> Component.m_237113_("Releasing " + key + " places the slice over what stands there. "
                + "Confirm within 60 s: '... vegeta conflicts release " + key + " confirm " + code + "'."), false);
        return 1;
    }

    private static int release(CommandSourceStack source, String key, String code) {
        ServerLevel level = source.m_81377_().m_129880_(VegetaWorldgen.VEGETA);
        VegetaPalaceBuilder.Slice s = slice(key);
        if (level == null || s == null) {
            source.m_81352_(Component.m_237113_("No such slice: " + key));
            return 0;
        }
        Confirmed data = Confirmed.of(level);
        long ground = fingerprint(level, cells(s));
        String why = confirmRefusal(pending, key, source.m_81368_(), code, level.m_46467_(), job != null,
                conflicted(data, s), ground);
        if (why != null) {
            source.m_81352_(Component.m_237113_(why));
            return 0;
        }
        pending = null;
        data.conflicts.remove(stamp(s));
        data.released.add(stamp(s));
        data.m_77762_();
        DMZSparking.LOGGER.warn("[Vegeta] slice {} released by {} - the next preparation places it over its ground.", key, source.m_81368_());
        source.m_288197_(() -> Component.m_237113_("Released: " + key + ". The next preparation places it."), true);
        return 1;
    }

    // ----- self check -----

    /** The rules on their own; needs no server. */
    public static List<String> checkReadiness() {
        List<String> wrong = new ArrayList<>();
        // A slice counts only with its chunk's mark or a matching sample on record.
        if (decide(true, false, true, Sample.NOT_TAKEN, true, false) != Action.CONFIRMED)
            wrong.add("a marked slice is not confirmed by its mark");
        if (decide(false, false, false, Sample.NOT_TAKEN, true, false) != Action.PLACE)
            wrong.add("a slice never placed over untouched ground is not placed");
        if (decide(false, false, true, Sample.DIFFERS, false, false) != Action.CONFLICT)
            wrong.add("a slice differing from its sample over foreign ground is not refused");
        if (decide(false, false, false, Sample.NOT_TAKEN, false, true) != Action.PLACE)
            wrong.add("a released slice is not placed");
        if (decide(true, true, true, Sample.MATCHES, true, true) != Action.CONFLICT)
            wrong.add("a refusal on record is lifted by a mark, a sample or a release");
        // The ground judged before every placing.
        if (ground(0, 0, 5, 3) != Ground.NATURAL || judgement(Ground.NATURAL, 0L) != Judgement.UNTOUCHED
                || ground(0, 4, 0, 0) != Ground.OURS || judgement(Ground.OURS, 100L) != Judgement.STANDS
                || judgement(ground(1, 40, 40, 0), 0L) != Judgement.CONFLICT_SURE)
            wrong.add("the ground is misjudged");
        if (classify("minecraft:stone", "minecraft:calcite", null, false) != Position.GENERATED
                || classify("minecraft:calcite", "minecraft:calcite", null, false) != Position.OURS
                || classify("minecraft:air", "minecraft:calcite", null, false) != Position.AIR
                || classifyKindOnly("minecraft:chest[facing=east]", "minecraft:chest[facing=west]", null) != Position.OURS)
            wrong.add("a cell is misclassified");
        // States.
        if (derive(false, false, true, false, 10, 10, false) != State.REFUSED
                || derive(true, true, true, false, 10, 10, false) != State.REFUSED
                || derive(true, false, true, true, 0, 10, false) != State.PREPARING
                || derive(true, false, true, false, 10, 10, false) != State.READY
                || derive(true, false, false, false, 10, 10, false) != State.NOT_PREPARED)
            wrong.add("the state is misderived");
        Readiness half = new Readiness(State.PREPARING, 1, 3, "");
        if (half.percent() != 33 || half.ready() || !new Readiness(State.READY, 0, 0, "").ready()
                || new Readiness(State.READY, 0, 0, "").percent() != 100)
            wrong.add("percent or ready() wrong");
        // Kept across restarts.
        Confirmed c = new Confirmed();
        c.stamps.add(stamp("palast/a", 1, 2));
        c.released.add(stamp("weg/b", 3, 4));
        c.conflicts.put(stamp("weg/c", 5, 6), new Conflict("weg/c", 5, 6, new BlockPos(80, 100, 96), true, "x", "preparation", 9L, 42L));
        Confirmed back = Confirmed.load(c.m_7176_(new CompoundTag()));
        if (!back.stamps.equals(c.stamps) || !back.released.equals(c.released) || !back.conflicts.equals(c.conflicts))
            wrong.add("the record is not kept over save and load");
        // Released one at a time, by the code shown, over the very ground saved.
        Pending p = new Pending("weg/c", "Op", "a1b2c3", 100L, 42L);
        if (confirmRefusal(p, "weg/c", "Op", "A1B2C3", 50L, false, true, 42L) != null)
            wrong.add("a confirmed code over the same ground is refused");
        if (confirmRefusal(p, "weg/c", "Op", "a1b2c3", 50L, false, true, 43L) == null)
            wrong.add("a release passes over changed ground");
        if (confirmRefusal(p, "weg/c", "Other", "a1b2c3", 50L, false, true, 42L) == null
                || confirmRefusal(p, "weg/c", "Op", "ffffff", 50L, false, true, 42L) == null
                || confirmRefusal(p, "weg/c", "Op", "a1b2c3", 101L, false, true, 42L) == null
                || confirmRefusal(p, "weg/d", "Op", "a1b2c3", 50L, false, true, 42L) == null
                || confirmRefusal(p, "weg/c", "Op", "a1b2c3", 50L, true, true, 42L) == null)
            wrong.add("a release passes for another operator, code, slice, after its time or while a job runs");
        if (releasable(false, true, true) == null || releasable(true, true, false) == null || releasable(false, false, false) == null)
            wrong.add("a second release, one during a job or one of a slice not refused is shown");
        return wrong;
    }
}
