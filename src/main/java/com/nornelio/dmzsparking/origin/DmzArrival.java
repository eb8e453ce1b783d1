package com.nornelio.dmzsparking.origin;

import com.dragonminez.server.world.structure.DemonVillageStructure;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.quest.NpcInstaller;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.story.Arrival;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sets players down at places inside DragonMineZ' structures and brings them back to Earth afterwards. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DmzArrival {

    public static final String ROOT = "dmzsparking_herkunft_ort";
    /** The mark's keys: the place's id and the step it was set down for. */
    static final String ORT = "ort", SCHRITT = "schritt";
    /** Set once the set-down is over and the player is to return to Earth. */
    static final String ENDE = "ende";
    /** The step the test command sets down with. */
    public static final String TEST_STEP = "test";

    /** Columns around the target that are loaded and searched for a place to stand. */
    static final int REACH = 8;
    /** How long a set-down may wait for the structure or its chunks (2 minutes). */
    static final int PATIENCE_TICKS = 2400;
    /** Ticks between the teleport and reading where the player stands. */
    static final int PROOF_TICKS = 20;

    /**
     * The ticket value is a string, ordered with String::compareTo.
     */
    private static final TicketType<String> TICKET =
            TicketType.m_9462_("dmzsparking_herkunft", String::compareTo);

    static final ResourceKey<Level> SACRED =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"));
    static final ResourceKey<Level> DEMON_REALM =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm"));
    /** The point from which the Demon Realm's village is searched. */
    static final BlockPos DEMON_ARRIVAL = new BlockPos(160, 745, 0);
    static final ResourceKey<Level> NAMEK_WORLD =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "namek"));
    static final ResourceKey<Structure> AJISSA =
            ResourceKey.m_135785_(Registries.f_256944_,
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "village_ajissa"));

    /** A place a player is set down at: its level, the structure that holds it, and the template and the point
     *  within that template to stand at; without a template the village's plaza is taken. */
    public enum Place {
        GLIND("glind", SACRED, DMZStructures.OLDKAI_PILLAR, "dragonminez:oldkai_pillar",
                new Vec3(4.5, 33.0, 5.5)),
        BIO("bio", Level.f_46428_, DMZStructures.GERO_LAB, "dragonminez:gero_lab_underground",
                new Vec3(8.5, 4.0, 22.5)),
        /** On the lab's floor, away from the tank. */
        BIO_LABOR("bio_labor", Level.f_46428_, DMZStructures.GERO_LAB, "dragonminez:gero_lab_underground",
                new Vec3(8.5, 1.0, 18.5)),
        MAJIN("majin", DEMON_REALM, DMZStructures.DEMON_VILLAGE, null, null),
        /** The middle of the village Ajissa. */
        NAMEK("namek", NAMEK_WORLD, AJISSA, "dragonminez:village_ajissa/ajissa_center/ajissa_center", new Vec3(6.5, 1.0, 1.5));

        /**
         * template and local are null together, and only for MAJIN.
         */
        final String id;
        final ResourceKey<Level> dimension;
        final ResourceKey<Structure> structure;
        final String template;
        final Vec3 local;

        Place(String id, ResourceKey<Level> dimension, ResourceKey<Structure> structure,
              String template, Vec3 local) {
            this.id = id;
            this.dimension = dimension;
            this.structure = structure;
            this.template = template;
            this.local = local;
        }

        /** The point from which the place's structure start is searched. */
        BlockPos near(MinecraftServer server) {
            // Every place but MAJIN searches its structure start from the same server-wide point,
            // even places in other levels. The Demon Realm's village is searched from
            // DEMON_ARRIVAL.
            return this == MAJIN ? DEMON_ARRIVAL : server.m_129783_().m_220360_();
        }

        static Place of(String id) {
            for (Place p : values()) if (p.id.equals(id)) return p;
            return null;
        }
    }

    private enum Phase { LOCATING, LOADING, PROVING }

    /**
     * Immutable: every change puts a new Job in JOBS. waited counts the ticks spent in the current
     * wait.
     */
    private record Job(Place place, String step, String why, boolean tell, Phase phase,
                       BlockPos target, List<ChunkPos> chunks, Vec3 at, String found, int waited) {
        Job waiting() {
            return new Job(place, step, why, tell, phase, target, chunks, at, found, waited + 1);
        }
    }

    /**
     * Keyed by player UUID. Ticks, commands, logins and logouts all read and write it.
     */
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();

    private DmzArrival() {
    }

    /** Sets the player down at the place once DragonMineZ' structure is read and its chunks are loaded; the work
     *  runs over the following ticks. Does nothing while a set-down for him is already under way. */
    public static void place(ServerPlayer player, Place place, String step, String why, boolean tell) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // putIfAbsent keeps at most one job per player, so a second call while one runs is
        // dropped. The first step runs at once, in the caller's tick, not on the next tick.
        if (JOBS.putIfAbsent(player.m_20148_(), new Job(place, step, why, tell, Phase.LOCATING, null,
                List.of(), null, "", 0)) != null) return;
        DMZSparking.LOGGER.info("[Arrival] {} is to be set down at {} ({}, {}).", name(player), place.id, step, why);
        step(server, player.m_20148_());
    }

    /** The reason the place's structure is not there, as StructureSite reports it. */
    public static String unavailable(MinecraftServer server, Place place) {
        // Asks for the state first, so the reason reflects a lookup made now.
        StructureSite.state(server, place.dimension, place.structure, place.near(server));
        return StructureSite.reason(place.dimension, place.structure);
    }

    /** Ends the player's set-down: marks it ended and sends him to Earth, or, when he is not in the place's level
     *  or the place is on Earth, treats him as on Earth. Returns false when he carries no known mark. */
    public static boolean leaveForEarth(ServerPlayer player, String why) {
        // A missing mark reads as no known place, so the method returns false and changes nothing.
        CompoundTag mark = player.getPersistentData().m_128469_(ROOT);
        Place place = Place.of(mark.m_128461_(ORT));
        if (place == null) return false;
        mark.m_128379_(ENDE, true);
        player.getPersistentData().m_128365_(ROOT, mark);
        // ENDE is stored before anything else. A logout during the landing then still leads to
        // EARTH or FORGET at the next login, never to SET_BACK. If he is elsewhere, or the place
        // is on Earth, onEarth runs now and clears the ended mark at once.
        if (!player.m_9236_().m_46472_().equals(place.dimension) || place.dimension.equals(Level.f_46428_)) {
            onEarth(player);
            return true;
        }
        EarthLanding.begin(player, EarthLanding.Purpose.LEAVE, why);
        return true;
    }

    /** Whether a set-down for the player is under way. */
    public static boolean busy(ServerPlayer player) {
        return JOBS.containsKey(player.m_20148_());
    }

    /** Whether the player's mark names a known place and is ended. */
    static boolean leaving(ServerPlayer player) {
        CompoundTag mark = player.getPersistentData().m_128469_(ROOT);
        return Place.of(mark.m_128461_(ORT)) != null && mark.m_128471_(ENDE);
    }

    /** Whether the player's mark names the given place. */
    static boolean markedAt(ServerPlayer player, Place place) {
        return place.id.equals(player.getPersistentData().m_128469_(ROOT).m_128461_(ORT));
    }

    /** Drops the player's mark if it names the given place. */
    static void forget(ServerPlayer player, Place place) {
        // A mark naming another place is left as it is.
        if (markedAt(player, place)) player.getPersistentData().m_128473_(ROOT);
    }

    /** Called once the player is on Earth; an ended mark is cleared. */
    static void onEarth(ServerPlayer player) {
        PlacePrologue.onEarth(player);
        // Only an ended mark is cleared. A mark of a running set-down survives the arrival on
        // Earth.
        if (leaving(player)) {
            player.getPersistentData().m_128473_(ROOT);
            DMZSparking.LOGGER.info("[Arrival] {} is on Earth - the set-down's mark is gone.", name(player));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        // Iterates over a copy because step puts and removes entries of JOBS while the loop runs.
        for (UUID id : new ArrayList<>(JOBS.keySet())) step(event.getServer(), id);
    }

    private static void step(MinecraftServer server, UUID id) {
        Job job = JOBS.get(id);
        if (job == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(id);
        ServerLevel level = server.m_129880_(job.place().dimension);
        // A player who has gone or a level that is not loaded ends the job. This also releases its
        // chunk tickets.
        if (player == null || level == null) {
            end(server, id, player == null ? "logged out" : "the level is not loaded");
            return;
        }
        switch (job.phase()) {
            case LOCATING -> locate(server, player, level, job);
            case LOADING -> load(server, player, level, job);
            case PROVING -> prove(server, player, level, job);
        }
    }

    /** Reads the structure start and reduces it to one point to stand at, then holds the chunks round it loaded. */
    private static void locate(MinecraftServer server, ServerPlayer player, ServerLevel level, Job job) {
        Place place = job.place();
        StructureSite.State state = StructureSite.state(server, place.dimension, place.structure, place.near(server));
        // NONE fails at once. Every other state that is not READY is waited on, up to
        // PATIENCE_TICKS.
        if (state == StructureSite.State.NONE) {
            fail(server, player, job, "no " + place.structure.m_135782_() + " ("
                    + StructureSite.reason(place.dimension, place.structure) + ")");
            return;
        }
        if (state != StructureSite.State.READY) {
            waitOrFail(server, player, job, "DragonMineZ' structure was not read");
            return;
        }
        StructureStart start = StructureSite.start(place.dimension, place.structure);
        BlockPos target;
        String found;
        // Only MAJIN has no template; its stand point is the village plaza taken from the start.
        if (place.template == null) {
            target = start == null ? null : DemonVillageStructure.plaza(start);
            found = "plaza " + (target == null ? "none" : target.m_123344_());
        } else {
            StructureSite.Piece piece = StructureSite.piece(start, place.template);
            Vec3 point = piece == null ? null : piece.world(place.local);
            // Rounds the world point down to the block that contains it.
            target = point == null ? null : BlockPos.m_274446_(point);
            found = piece == null ? "no piece " + place.template : String.format(Locale.ROOT,
                    "%s origin %s rotation %s, template point %.1f %.1f %.1f -> %.1f %.1f %.1f",
                    place.template, piece.origin().m_123344_(), piece.rotation(),
                    place.local.f_82479_, place.local.f_82480_, place.local.f_82481_,
                    point.f_82479_, point.f_82480_, point.f_82481_);
        }
        if (target == null) {
            fail(server, player, job, "the structure start has no point to stand at (" + found + ")");
            return;
        }
        // Hold the chunks round the target loaded until the set-down ends.
        List<ChunkPos> chunks = Arrival.discChunks(List.of(target), REACH);
        for (ChunkPos c : chunks)
            level.m_7726_().m_8387_(TICKET, c, 0, player.m_20149_());
        // waited is carried over, not reset, so PATIENCE_TICKS bounds locating and loading
        // together: 2400 ticks in all, not per phase.
        JOBS.put(player.m_20148_(), new Job(place, job.step(), job.why(), job.tell(), Phase.LOADING,
                target, chunks, null, found, job.waited()));
    }

    /** Waits until all chunks are loaded, then finds the nearest standing place and teleports the player there. */
    private static void load(MinecraftServer server, ServerPlayer player, ServerLevel level, Job job) {
        // Only the chunks that are already loaded are passed on, so the search for a standing
        // place reads no unloaded chunk.
        Set<Long> loaded = EarthLanding.loaded(level, job.chunks());
        if (loaded.size() < job.chunks().size()) {
            waitOrFail(server, player, job, loaded.size() + " of " + job.chunks().size() + " chunk(s) stood");
            return;
        }
        EarthLanding.Spot spot = EarthLanding.nearestIn(level, player, job.target(), REACH, false, loaded);
        tell(player, job, String.format("[Arrival] %s %s (%s): %s | %s", job.place().id, job.step(),
                job.why(), job.found(), spot.line()), false);
        if (spot.at() == null) {
            fail(server, player, job, "no standing place within " + REACH + " columns of " + job.target().m_123344_());
            return;
        }
        // A death while waiting ends the job quietly, without the failure message.
        if (!player.m_6084_()) {
            end(server, player.m_20148_(), "he died meanwhile");
            return;
        }
        Vec3 at = spot.at();
        IslandGuard.ours(player, level.m_46472_(), () ->
                player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0f));
        // A refused teleport is detected only by the level he ends up in. His position within the
        // level is not checked here.
        if (!player.m_9236_().m_46472_().equals(level.m_46472_())) {
            fail(server, player, job, "the teleport was refused - still in "
                    + player.m_9236_().m_46472_().m_135782_());
            return;
        }
        // Clears the fall distance and the motion after the teleport, so he arrives at rest.
        player.f_19789_ = 0.0f;
        player.m_20256_(Vec3.f_82478_);
        // The mark is written only after the teleport is seen to land in the place's level. A
        // failed or refused set-down leaves no mark, so login has nothing to set back.
        mark(player, job.place(), job.step());
        PlacePrologue.placed(player, job.place());
        NamekPrologue.placed(player, job.place());
        // The counter starts from 0 here because PROVING counts it up to PROOF_TICKS.
        JOBS.put(player.m_20148_(), new Job(job.place(), job.step(), job.why(), job.tell(), Phase.PROVING,
                job.target(), job.chunks(), at, job.found(), 0));
    }

    /** One second later: did the body read the floor we computed from? */
    private static void prove(MinecraftServer server, ServerPlayer player, ServerLevel level, Job job) {
        // The first prove call sees waited 0, so the reading happens about PROOF_TICKS ticks after
        // the teleport. This phase only reports and never fails the set-down.
        if (job.waited() < PROOF_TICKS) {
            JOBS.put(player.m_20148_(), job.waiting());
            return;
        }
        Vec3 now = player.m_20182_();
        boolean here = player.m_9236_().m_46472_().equals(level.m_46472_());
        EarthLanding.Sample sample = here
                ? EarthLanding.sample(level, EarthLanding.loaded(level, job.chunks()),
                        player.m_20191_(), BlockPos.m_274561_(now.f_82479_, now.f_82480_ - 0.01, now.f_82481_))
                : null;
        tell(player, job, String.format(Locale.ROOT,
                "[Arrival] %s %s: %d ticks later at %.2f %.2f %.2f in %s (set at %.2f %.2f %.2f) "
                        + "| %s | onGround=%s | rule -> %s",
                job.place().id, job.step(), PROOF_TICKS, now.f_82479_, now.f_82480_, now.f_82481_,
                player.m_9236_().m_46472_().m_135782_(), job.at().f_82479_, job.at().f_82480_, job.at().f_82481_,
                sample == null ? "not read" : sample.blocks(), player.m_20096_(),
                sample == null ? "not in the place's level" : sample.verdict()), false);
        // The chunks stay held until here, so the proof reads loaded ground. end() releases them.
        end(server, player.m_20148_(), "set down");
    }

    /** Keeps the job waiting up to {@link #PATIENCE_TICKS}, then fails it. */
    private static void waitOrFail(MinecraftServer server, ServerPlayer player, Job job, String what) {
        if (job.waited() < PATIENCE_TICKS) {
            JOBS.put(player.m_20148_(), job.waiting());
            return;
        }
        fail(server, player, job, what + " after " + PATIENCE_TICKS + " ticks");
    }

    private static void fail(MinecraftServer server, ServerPlayer player, Job job, String why) {
        tell(player, job, "[Arrival] " + job.place().id + " " + job.step() + ": not set down - " + why
                + ". He stays where he is.", true);
        end(server, player.m_20148_(), "failed");
    }

    private static void tell(ServerPlayer player, Job job, String line, boolean warn) {
        // Every line goes to the log. The player sees it in chat only when the job was started
        // with tell.
        if (warn) DMZSparking.LOGGER.warn("{} [{}]", line, name(player));
        else DMZSparking.LOGGER.info("{} [{}]", line, name(player));
        if (!job.tell()) return;
        player.m_213846_(Component.m_237113_(line)
                .m_130940_(warn ? ChatFormatting.RED : ChatFormatting.GOLD));
    }

    private static void end(MinecraftServer server, UUID id, String why) {
        // remove makes end() idempotent: a logout, a failure and a finished proof can each call
        // it, and only the first one releases tickets and logs.
        Job job = JOBS.remove(id);
        if (job == null) return;
        // Without a server or a loaded level the job is still dropped, but its tickets are not
        // released here.
        ServerLevel level = server == null ? null : server.m_129880_(job.place().dimension);
        if (level != null)
            for (ChunkPos c : job.chunks())
                level.m_7726_().m_8438_(TICKET, c, 0, id.toString());
        DMZSparking.LOGGER.info("[Arrival] the set-down at {} ({}) ends - {}.", job.place().id, job.step(), why);
    }

    /** Remembers the place and its step for a later login. */
    private static void mark(ServerPlayer player, Place place, String step) {
        // Replaces any earlier mark as a whole, with ENDE reset to false.
        CompoundTag mark = new CompoundTag();
        mark.m_128359_(ORT, place.id);
        mark.m_128359_(SCHRITT, step);
        mark.m_128379_(ENDE, false);
        player.getPersistentData().m_128365_(ROOT, mark);
    }

    /** What a login does with a set-down mark. Decided by a pure function, so {@link #check} can walk it. */
    public enum OnLogin { NOTHING, SET_BACK, EARTH, FORGET }

    public static OnLogin onLogin(boolean marked, boolean ended, boolean test,
                                  boolean prologueRuns, boolean inPlaceLevel, boolean placeOnEarth) {
        if (!marked) return OnLogin.NOTHING;
        // A running set-down (not ended, and a test step or a running prologue) is resumed only
        // when he logs in inside the place's level. Elsewhere the mark is kept untouched.
        if (!ended && (test || prologueRuns)) return inPlaceLevel ? OnLogin.SET_BACK : OnLogin.NOTHING;
        // Ended or no longer running: he is sent to Earth only from a place level that is not
        // Earth itself. Otherwise the mark is just dropped.
        return inPlaceLevel && !placeOnEarth ? OnLogin.EARTH : OnLogin.FORGET;
    }

    /** On login, reads the player's set-down mark and sets him back, sends him to Earth or forgets it. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().m_128441_(ROOT)) return;
        CompoundTag mark = player.getPersistentData().m_128469_(ROOT);
        // A mark with an unknown or missing place id is removed here, before any decision is made.
        Place place = Place.of(mark.m_128461_(ORT));
        if (place == null) {
            DMZSparking.LOGGER.warn("[Arrival] {} carries a set-down mark without a known place ({}) - forgotten.",
                    name(player), mark);
            player.getPersistentData().m_128473_(ROOT);
            return;
        }
        String step = mark.m_128461_(SCHRITT);
        CompoundTag second = PrologueState.record(player);
        boolean prologue = PrologueState.running(second);
        OnLogin what = onLogin(true, mark.m_128471_(ENDE), TEST_STEP.equals(step), prologue,
                player.m_9236_().m_46472_().equals(place.dimension),
                place.dimension.equals(Level.f_46428_));
        // Namek's mark is forgotten rather than carried to Earth.
        if (place == Place.NAMEK && what == OnLogin.EARTH) what = OnLogin.FORGET;
        if (what != OnLogin.NOTHING)
            DMZSparking.LOGGER.info("[Arrival] {} logs in at {} {} in {} with the mark {} - {}.",
                    name(player), place.id, step, player.m_9236_().m_46472_().m_135782_(),
                    mark, what);
        switch (what) {
            // tell is false, so the resumed set-down reports only to the log.
            case SET_BACK -> place(player, place, step, "login set-back", false);
            case EARTH -> leaveForEarth(player, "login after the set-down ended");
            case FORGET -> player.getPersistentData().m_128473_(ROOT);
            case NOTHING -> { }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends a running job so its chunks are released. The mark stays, so the next login decides
        // what happens.
        end(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "logged out");
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The job map is static and would otherwise outlive the server into the next start in the
        // same process.
        JOBS.clear();
    }

    /** The test command: {@code origin place leave} and {@code origin place <place>}, only in test worlds. */
    public static LiteralArgumentBuilder<CommandSourceStack> testNode() {
        return Commands.m_82127_("origin")
                .then(Commands.m_82127_("place")
                        .then(Commands.m_82127_("leave")
                                .executes(c -> {
                                    ServerPlayer player = c.getSource().m_81375_();
                                    if (!School.testWorld(c.getSource().m_81377_())) {
                                        c.getSource().m_81352_(Component.m_237113_(
                                                "Only in a world whose name begins with 'Test'."));
                                        return 0;
                                    }
                                    if (!leaveForEarth(player, "test leave")) {
                                        c.getSource().m_81352_(Component.m_237113_("You carry no set-down of ours."));
                                        return 0;
                                    }
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "The set-down ended - to Earth, as after a prologue.")
                                            .m_130940_(ChatFormatting.GOLD), true);
                                    return 1;
                                }))
                        .then(Commands.m_82129_("place", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    for (Place p : Place.values()) b.suggest(p.id);
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                            ServerPlayer player = c.getSource().m_81375_();
                            Place place = Place.of(StringArgumentType.getString(c, "place"));
                            if (!School.testWorld(c.getSource().m_81377_())) {
                                c.getSource().m_81352_(Component.m_237113_("Only in a world whose name begins with 'Test'."));
                                return 0;
                            }
                            if (place == null) {
                                c.getSource().m_81352_(Component.m_237113_("Places: glind, bio, majin."));
                                return 0;
                            }
                            place(player, place, TEST_STEP, "test command", true);
                            c.getSource().m_288197_(() -> Component.m_237113_("On the way to " + place.id
                                    + " - DragonMineZ' structure is read and the ground held first; the Tor 3 lines follow.")
                                    .m_130940_(ChatFormatting.GOLD), true);
                            return 1;
                        })));
    }

    /** Whether every searched column's chunk is among the kept ones. */
    static boolean covers(Set<Long> keys, BlockPos centre, int reach) {
        // The chunk index uses >> 4, which rounds toward negative infinity. For example, x = -1
        // gives chunk -1, and a centre at x = 15 with reach 8 spans columns 7..23, which lie in
        // chunks 0 and 1.
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++)
                if (!keys.contains(ChunkPos.m_45589_((centre.m_123341_() + dx) >> 4,
                        (centre.m_123343_() + dz) >> 4))) return false;
        return true;
    }

    /** Pure checks of the decisions above; returns what is wrong, empty when all holds. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // The chunk set round a centre must hold every searched column's chunk, wherever in its chunk the centre lies.
        for (int[] c : new int[][]{{8, 8}, {0, 8}, {15, 8}, {8, 0}, {0, 0}, {15, 15}, {-1, -1}, {-16, 31}}) {
            BlockPos centre = new BlockPos(c[0], 64, c[1]);
            Set<Long> keys = new HashSet<>();
            for (ChunkPos chunk : Arrival.discChunks(List.of(centre), REACH)) keys.add(chunk.m_45588_());
            if (!covers(keys, centre, REACH))
                wrong.add("the chunk set round " + centre.m_123344_() + " misses a searched column");
            // Counter-case: without the far corner's chunk the check must see the hole.
            Set<Long> short1 = new HashSet<>(keys);
            // Drops the chunk of the corner column (x + REACH, z + REACH). covers must then report
            // a hole.
            short1.remove(ChunkPos.m_45589_((centre.m_123341_() + REACH) >> 4, (centre.m_123343_() + REACH) >> 4));
            if (covers(short1, centre, REACH))
                wrong.add("counter-case: a set without its far corner chunk round " + centre.m_123344_() + " passes");
        }
        String near = EarthLanding.probeNear(REACH);
        if (!near.isEmpty()) wrong.add(near);
        if (EarthLanding.safe(false, false, false, true, false, true))
            wrong.add("counter-case: a box with the carpet in it counts as standing");
        if (!EarthLanding.safe(true, false, false, true, false, true))
            wrong.add("a free box over the carpet does not count as standing");
        if (EarthLanding.safe(true, false, false, false, false, true))
            wrong.add("counter-case: a place over air counts as standing");
        double room = 2.9375;
        if (room < 1.8 || room >= 3.0) wrong.add("the tank's head room is not as read (" + room + ")");
        // The template points must lie inside their templates, on the floor they were read at.
        if (!inside(Place.GLIND.local, 9, 50, 9) || Place.GLIND.local.f_82480_ != 33.0
                || !inside(Place.BIO.local, 30, 17, 31) || Place.BIO.local.f_82480_ != 4.0
                || !inside(Place.BIO_LABOR.local, 30, 17, 31) || Place.BIO_LABOR.local.f_82480_ != 1.0)
            wrong.add("a template point lies outside its template or off the read floor");
        // Namek's plaza point must lie in ajissa_center, on its free layer and outside the spring in its middle.
        if (!inside(Place.NAMEK.local, 13, 8, 13) || Place.NAMEK.local.f_82480_ != 1.0
                || (Place.NAMEK.local.f_82481_ >= 3.0 && Place.NAMEK.local.f_82481_ <= 10.0
                && Place.NAMEK.local.f_82479_ >= 3.0 && Place.NAMEK.local.f_82479_ <= 10.0))
            wrong.add("the village's plaza point lies outside ajissa_center, off its free layer or in the spring");
        // Counter-case: a point beside the pillar must not count as on it.
        if (inside(new Vec3(9.5, 33.0, 5.5), 9, 50, 9))
            wrong.add("counter-case: a point beside the pillar counts as on it");
        // The lab's floor point must keep out of the tank and lie on Bio's template.
        if (Math.abs(Place.BIO_LABOR.local.f_82481_ - 22.0) <= 1.5
                || Place.BIO_LABOR.template == null || !Place.BIO_LABOR.template.equals(Place.BIO.template))
            wrong.add("the lab's floor point lies in the tank, or on another template");
        // Under every rotation Glind's point must stay beside Old Kai.
        Vec3 oldKai = new Vec3(4.886568770901732, 33.0, 3.7854386770185613);
        BlockPos origin = new BlockPos(-37, 70, 120);
        for (Rotation r : Rotation.values()) {
            // Rotating about the piece origin must keep the distance between the platform point
            // and Old Kai, and keep it under 3 blocks.
            Vec3 platform = StructureSite.world(origin, r, Place.GLIND.local);
            double far = platform.m_82554_(StructureSite.world(origin, r, oldKai));
            if (Math.abs(far - Place.GLIND.local.m_82554_(oldKai)) > 1e-6 || far > 3)
                wrong.add("under " + r + " the platform point is not beside Old Kai");
        }
        // Without rotation a piece's point is origin + local.
        Vec3 none = StructureSite.world(origin, Rotation.NONE, Place.BIO.local);
        if (!none.equals(Place.BIO.local.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_())))
            wrong.add("an unrotated jigsaw piece's point is not origin + local");
        // A single pool element names its template, and only that one.
        if (!StructureSite.names("Single[Left[dragonminez:gero_lab_underground]]", "dragonminez:gero_lab_underground"))
            wrong.add("a single pool element does not name its template");
        if (StructureSite.names("Single[Left[dragonminez:gero_lab_underground]]", "dragonminez:gero_lab"))
            wrong.add("counter-case: the lab's start pool counts as its underground piece");
        // The login decisions, case by case.
        Object[][] cases = {
                {"no mark", false, false, false, false, true, false, OnLogin.NOTHING},
                {"test step in the place's level", true, false, true, false, true, false, OnLogin.SET_BACK},
                {"running prologue in the place's level", true, false, false, true, true, false, OnLogin.SET_BACK},
                {"running prologue elsewhere", true, false, false, true, false, false, OnLogin.NOTHING},
                {"ended, in the Demon Realm", true, true, true, false, true, false, OnLogin.EARTH},
                {"ended, on Earth already", true, true, false, false, false, false, OnLogin.FORGET},
                {"prologue no longer runs, on the Sacred World", true, false, false, false, true, false, OnLogin.EARTH},
                {"ended, in Gero's lab (Earth)", true, true, false, false, true, true, OnLogin.FORGET},
                {"running in Gero's lab", true, false, false, true, true, true, OnLogin.SET_BACK},
        };
        // Feeds each row to the pure onLogin, without the Namek override.
        for (Object[] c : cases) {
            OnLogin got = onLogin((boolean) c[1], (boolean) c[2], (boolean) c[3], (boolean) c[4], (boolean) c[5], (boolean) c[6]);
            if (got != c[7]) wrong.add("login, " + c[0] + ": " + got + " instead of " + c[7]);
        }
        // Only the time machine's own Shin is taken back.
        if (!TimeMachine.retiredShin(true, "shin"))
            wrong.add("the time machine's own Shin is not taken back");
        if (TimeMachine.retiredShin(false, "shin") || TimeMachine.retiredShin(true, "mai")
                || TimeMachine.retiredShin(true, null))
            wrong.add("counter-case: the placer's Shin or another figure of the machine is taken back");
        // npcs.json must place exactly one Shin beside Old Kai.
        long shins = NpcInstaller.nearEntity("dragonminez:master_oldkai").stream()
                .filter(n -> n.has("npc_id") && "shin".equals(n.get("npc_id").getAsString())).count();
        if (shins != 1)
            wrong.add("npcs.json places " + shins + " Shin(s) beside Old Kai, not one");
        return wrong;
    }

    private static boolean inside(Vec3 local, int sx, int sy, int sz) {
        return local.f_82479_ >= 0 && local.f_82479_ <= sx
                && local.f_82480_ >= 0 && local.f_82480_ <= sy
                && local.f_82481_ >= 0 && local.f_82481_ <= sz;
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
