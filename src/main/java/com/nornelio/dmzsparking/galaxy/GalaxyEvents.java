package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Skip;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GalaxyEvents {
    public static final String FRIEZA_ATTACK_VEGETA = "frieza_attack_vegeta";

    /** Key of the compound in the galaxy data that holds the remembered structure sites. */
    public static final String STRUCTURE_SITES = "structureSites";

    /** Result of starting or finishing an event. */
    public enum Outcome {
        STARTED,
        ALREADY_RUNNING,
        ALREADY_DONE,
        /** Ended by this call. */
        FINISHED,
        /** The event has not started yet - the end is refused without touching anything. */
        NOT_RUNNING,
        /** The galaxy is read-only, the phase is unknown, or the planet cannot make the required change. */
        REFUSED
    }

    /**
     * Only static members, so no instances are made.
     */
    private GalaxyEvents() {}

    /** What "start this event" means when the event is in the given phase. */
    public static Outcome startOutcome(GalaxyState.Phase phase) {
        // The switch expression covers every Phase. A new phase will not compile until it gets a
        // case here.
        return switch (phase) {
            case PENDING -> Outcome.STARTED;
            case RUNNING, PENDING_RESUME -> Outcome.ALREADY_RUNNING;
            case DONE -> Outcome.ALREADY_DONE;
            case UNKNOWN -> Outcome.REFUSED;
        };
    }

    /** What a restart does to an open event: a running one with no participant online
     *  waits to resume. Everything else keeps its phase. */
    public static GalaxyState.Phase afterServerStart(GalaxyState.Phase phase, boolean participantOnline) {
        // Only RUNNING can change. PENDING, PENDING_RESUME and DONE pass through as they are.
        return phase == GalaxyState.Phase.RUNNING && !participantOnline
                ? GalaxyState.Phase.PENDING_RESUME
                : phase;
    }

    /** What a login does to an event waiting to resume: a participant's login resumes it,
     *  anyone else's changes nothing. */
    public static GalaxyState.Phase afterLogin(GalaxyState.Phase phase, boolean isParticipant) {
        return phase == GalaxyState.Phase.PENDING_RESUME && isParticipant
                ? GalaxyState.Phase.RUNNING
                : phase;
    }

    /** Logs and reports a write refused because the galaxy file is read-only. */
    private static boolean refusedReadOnly(GalaxyState galaxy, String what) {
        // False means the galaxy may be written and the caller goes on. True means the warning is
        // logged and the caller must return without writing.
        if (!galaxy.readOnly()) return false;
        DMZSparking.LOGGER.warn("[Galaxy] {} refused: the galaxy file was written by a"
                + " newer build (version {}) and is read-only here.", what, galaxy.storedVersion());
        return true;
    }

    /** Starts an event once; a fresh start may also move its first planet. The triggering
     *  player joins the event unless it is already done. */
    public static Outcome start(MinecraftServer server, String eventId, String firstPlanet,
                                GalaxyState.PlanetState firstGoal, String place,
                                BlockPos at, ServerPlayer witness) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "start of " + eventId)) return Outcome.REFUSED;
        CompoundTag data = state.data();
        // Despite its name, `day` holds a tick count. The log lines divide tick differences by 20
        // to get seconds.
        long day = server.m_129783_().m_46467_();
        Outcome outcome = startOutcome(GalaxyState.phase(data, eventId));
        // REFUSED comes back here only for an UNKNOWN phase, and nothing has been written yet.
        if (outcome == Outcome.REFUSED) return outcome;
        // The planet check comes before startEvent, so a refused planet leaves no half-started
        // event behind. The save is also not touched.
        if (outcome == Outcome.STARTED) {
            // If the planet cannot take the start state, the save is not touched at all.
            if (firstPlanet != null && firstGoal != null
                    && !GalaxyState.planetState(data, firstPlanet).mayBecome(firstGoal)) {
                DMZSparking.LOGGER.error("[Galaxy] {} cannot begin: {} is {} and cannot become {}.",
                        eventId, firstPlanet, GalaxyState.planetState(data, firstPlanet), firstGoal);
                return Outcome.REFUSED;
            }
            GalaxyState.startEvent(data, eventId, place, at, day);
            if (firstPlanet != null && firstGoal != null) {
                // When the world starts the event and there is no witness, the planet change lists
                // no witnesses.
                GalaxyState.setPlanetState(data, firstPlanet, firstGoal, day,
                        witness == null ? List.of() : List.of(witness.m_20148_()), eventId);
            }
            DMZSparking.LOGGER.info("[Galaxy] {} begins in {} at {} - started by {}.",
                    eventId, place, at,
                    witness == null ? "the world" : witness.m_36316_().getName());
        }
        // A trigger on an event that is already running still adds the witness as a participant. A
        // done event takes no new participants.
        if (witness != null && outcome != Outcome.ALREADY_DONE) {
            GalaxyState.join(data, eventId, witness.m_20148_());
        }
        // Every non-refused outcome saves, including ALREADY_RUNNING and ALREADY_DONE.
        state.touched();
        return outcome;
    }

    /** Stores the planned stage; saved and logged only when it was stored. */
    public static boolean planStage(MinecraftServer server, String eventId, CompoundTag stageTag) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "plan of stage " + eventId)) return false;
        boolean planned = GalaxyState.planStage(state.data(), eventId, stageTag);
        if (planned) {
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] stage {} planned at {} in {}.", eventId,
                    stageTag.m_128469_("center"),
                    stageTag.m_128461_("dimension"));
        }
        return planned;
    }

    /** Stores the combat point of a stage. */
    public static boolean setCombatPoint(MinecraftServer server, String eventId, Vec3 centerUp) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "combat point of stage " + eventId)) return false;
        boolean done = GalaxyState.setCombatPoint(state.data(), eventId, centerUp);
        if (done) {
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] stage {} has its combat point at {}.", eventId, centerUp);
        }
        return done;
    }

    /** Stores where an unfinished stage search left off, so it may continue. */
    public static boolean saveSearchCursor(MinecraftServer server, String eventId, CompoundTag cursor) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "search cursor of " + eventId)) return false;
        GalaxyState.putSearchCursor(state.data(), eventId, cursor);
        state.touched();
        return true;
    }

    /** Marks the stage candidate as verified against the world. */
    public static boolean verifyStage(MinecraftServer server, String eventId, CompoundTag stageTag) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "verification of stage " + eventId)) return false;
        boolean done = GalaxyState.verifyStage(state.data(), eventId, stageTag);
        if (done) {
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] stage {} verified against the world at {} - binding now.",
                    eventId, stageTag.m_128469_("center"));
        }
        return done;
    }

    public static boolean discardUnverifiedStage(MinecraftServer server, String eventId, String reason) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "discard of stage " + eventId)) return false;
        boolean done = GalaxyState.discardUnverifiedStage(state.data(), eventId);
        if (done) {
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] stage {} - the candidate was refused by the world ({}); a new one will be searched.", eventId, reason);
        }
        return done;
    }

    /** Records the incoming flight of a stage and adds it to the chronicle. */
    public static boolean incomingStage(MinecraftServer server, String eventId, long impactAt,
                                        int travelTicks, Vec3 launch) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "arrival of stage " + eventId)) return false;
        boolean done = GalaxyState.incomingStage(state.data(), eventId, impactAt, travelTicks,
                launch.f_82479_, launch.f_82480_, launch.f_82481_);
        if (done) {
            long day = server.m_129783_().m_46467_();
            GalaxyState.chronicle(state.data(), day, null, "stage " + eventId + " incoming");
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] stage {} INCOMING - impact at tick {} ({} s from now), flight from {}.",
                    eventId, impactAt, (impactAt - day) / 20L, launch);
        }
        return done;
    }

    /** Records an incoming arrival of one or more pods and adds it to the chronicle. */
    public static boolean incomingArrival(MinecraftServer server, String eventId, long[] index,
                                          int travelTicks, double[][] launches) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "arrival of stage " + eventId)) return false;
        boolean done = GalaxyState.incomingArrival(state.data(), eventId, index, travelTicks, launches);
        if (done) {
            long day = server.m_129783_().m_46467_();
            GalaxyState.chronicle(state.data(), day, null,
                    "arrival " + eventId + " incoming with " + index.length + " pod(s)");
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] arrival {} INCOMING - {} pod(s), first impact at tick {} ({} s from now).",
                    eventId, index.length, index[0], (index[0] - day) / 20L);
        }
        return done;
    }

    /** Remembers a structure site; false when the galaxy is read-only or the site is unchanged. */
    public static boolean rememberStructureSite(MinecraftServer server, String id, CompoundTag site) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "structure site " + id)) return false;
        // getCompound hands back a new empty tag when the key is missing, and that tag is not part
        // of the data tree. The put below attaches it for the first site.
        CompoundTag sites = state.data().m_128469_(STRUCTURE_SITES);
        // Compares contents. An identical site causes no save and no log.
        if (site.equals(sites.m_128469_(id))) return false;
        // Stores a copy, so later changes to the caller's tag do not reach the saved site.
        sites.m_128365_(id, site.m_6426_());
        state.data().m_128365_(STRUCTURE_SITES, sites);
        state.touched();
        DMZSparking.LOGGER.info("[Galaxy] structure site {} remembered: {}.", id, site);
        return true;
    }

    /** Forgets a remembered structure site; false when the galaxy is read-only or the site
     *  was not remembered. */
    public static boolean forgetStructureSite(MinecraftServer server, String id, String reason) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "structure site " + id)) return false;
        CompoundTag sites = state.data().m_128469_(STRUCTURE_SITES);
        if (!sites.m_128441_(id)) return false;
        sites.m_128473_(id);
        state.data().m_128365_(STRUCTURE_SITES, sites);
        state.touched();
        DMZSparking.LOGGER.info("[Galaxy] structure site {} forgotten - {}.", id, reason);
        return true;
    }

    /** Records that the crater with the given index is built. */
    public static boolean craterBuilt(MinecraftServer server, String stageId, int craterIndex) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "crater of stage " + stageId)) return false;
        boolean done = GalaxyState.craterBuilt(state.data(), stageId, craterIndex);
        if (done) {
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] arrival {}: crater {} is built, its wreck lies.",
                    stageId, craterIndex + 1);
        }
        return done;
    }

    /** Marks the scene of a stage as set and adds it to the chronicle. */
    public static boolean settleStage(MinecraftServer server, String stageId) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "setting of scene " + stageId)) return false;
        long day = server.m_129783_().m_46467_();
        boolean done = GalaxyState.settleStage(state.data(), stageId, day);
        if (done) {
            GalaxyState.chronicle(state.data(), day, null, "scene " + stageId + " set");
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] scene {} set at {} - by the world.", stageId, day);
        }
        return done;
    }

    /** Returns true only the very first time - the caller may act exactly then. */
    public static boolean thunderOnce(MinecraftServer server, String stageId) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "thunder of stage " + stageId)) return false;
        boolean first = GalaxyState.thunderOnce(state.data(), stageId);
        if (first) state.touched();
        return first;
    }

    /** Records that a stage was built, and by whom, in the data and the chronicle. */
    public static boolean buildStage(MinecraftServer server, String stageId, ServerPlayer witness) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "build of stage " + stageId)) return false;
        long day = server.m_129783_().m_46467_();
        boolean done = GalaxyState.buildStage(state.data(), stageId, day,
                witness == null ? null : witness.m_20148_());
        if (done) {
            GalaxyState.chronicle(state.data(), day, witness == null ? null : witness.m_20148_(),
                    "stage " + stageId + " built");
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] stage {} built at {} - by {}.", stageId, day,
                    witness == null ? "the world" : witness.m_36316_().getName());
        }
        return done;
    }

    // ---------------- the world rules ----------------

    /** One recorded rule, or - the first time it is asked - the fallback, which is then
     *  stored as this world's initial value. A read-only galaxy stores nothing. */
    public static boolean worldRule(MinecraftServer server, String rule, boolean fallback) {
        GalaxyState state = GalaxyState.of(server);
        // A null result means the rule was never recorded. In a read-only galaxy the fallback is
        // returned on every call without being stored.
        Boolean set = GalaxyState.worldRule(state.data(), rule);
        if (set != null) return set;
        if (!state.readOnly()) {
            GalaxyState.setWorldRule(state.data(), rule, fallback);
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] world rule {} = {} (initial value for this world).",
                    rule, fallback);
        }
        return fallback;
    }

    /** Whether the personal wait skip is allowed in this world. */
    public static boolean skipRule(MinecraftServer server) {
        // Only reads the rule and never stores an initial value. Skip.ruleOn gets both the stored
        // value and whether the rule was decided.
        CompoundTag data = GalaxyState.of(server).data();
        return Skip.ruleOn(GalaxyState.worldRule(data, "allowPersonalWaitSkip"),
                GalaxyState.ruleDecided(data, "allowPersonalWaitSkip"));
    }

    /** Sets a world rule and adds who set it to the chronicle. Returns false only when the
     *  galaxy is read-only. */
    public static boolean setWorldRule(MinecraftServer server, String rule, boolean value, ServerPlayer witness) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "world rule " + rule)) return false;
        GalaxyState.setWorldRule(state.data(), rule, value);
        GalaxyState.chronicle(state.data(), server.m_129783_().m_46467_(),
                witness == null ? null : witness.m_20148_(), GalaxyState.ruleLine(rule, value));
        state.touched();
        DMZSparking.LOGGER.info("[Galaxy] world rule {} = {} - set by {}.",
                rule, value, witness == null ? "the console" : witness.m_36316_().getName());
        return true;
    }

    /** Adds a line to the chronicle. A read-only galaxy stores nothing. */
    public static void chronicle(MinecraftServer server, ServerPlayer who, String line) {
        GalaxyState state = GalaxyState.of(server);
        // Unlike the writers above, a read-only galaxy drops the line silently, with no warning
        // logged.
        if (state.readOnly()) return;
        GalaxyState.chronicle(state.data(), server.m_129783_().m_46467_(),
                who == null ? null : who.m_20148_(), line);
        state.touched();
    }

    /** Adds a player to an event's participants; saved only when newly added. */
    public static boolean join(MinecraftServer server, String eventId, ServerPlayer player) {
        GalaxyState state = GalaxyState.of(server);
        // The player is dereferenced for the log text before the read-only check, so it must not
        // be null.
        if (refusedReadOnly(state, player.m_36316_().getName() + " joining " + eventId)) return false;
        boolean added = GalaxyState.join(state.data(), eventId, player.m_20148_());
        if (added) state.touched();
        return added;
    }

    /**
     * Ends a running event and moves its planet in the same save. Returns FINISHED when
     * the event ended by this call, or the reason it did not.
     */
    public static Outcome finish(MinecraftServer server, String eventId, String result,
                                 String planetId, GalaxyState.PlanetState outcomeState) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, "end of " + eventId)) return Outcome.REFUSED;
        CompoundTag data = state.data();
        GalaxyState.Phase phase = GalaxyState.phase(data, eventId);
        // Only RUNNING and PENDING_RESUME get past these checks, so an event that is waiting for a
        // participant can still be ended.
        if (phase == GalaxyState.Phase.DONE) return Outcome.ALREADY_DONE;
        if (phase == GalaxyState.Phase.PENDING) return Outcome.NOT_RUNNING;
        if (phase == GalaxyState.Phase.UNKNOWN) return Outcome.REFUSED;
        long day = server.m_129783_().m_46467_();
        // When finishEvent refuses, the save is not touched.
        if (!GalaxyState.finishEvent(data, eventId, result, planetId, outcomeState, day)) {
            DMZSparking.LOGGER.error("[Galaxy] {} could not end with {} -> {}: the planet"
                    + " is {} and cannot become that.",
                    eventId, planetId, outcomeState, GalaxyState.planetState(data, planetId));
            return Outcome.REFUSED;
        }
        state.touched();
        DMZSparking.LOGGER.info("[Galaxy] {} is over after {} ticks of event time: {} - {} is now {}. {} took part.",
                eventId, GalaxyState.elapsed(data, eventId, day), result, planetId, outcomeState,
                GalaxyState.participants(data, eventId).size());
        return Outcome.FINISHED;
    }

    /**
     * Moves a planet through a legal transition and adds it to the chronicle. The checks
     * live in `transition`; a false result means nothing changed.
     */
    public static boolean movePlanet(MinecraftServer server, String planetId,
                                     GalaxyState.PlanetState to, GalaxyState.Actor actor,
                                     List<UUID> witnesses, String reason) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, planetId + " -> " + to)) return false;
        CompoundTag data = state.data();
        long day = server.m_129783_().m_46467_();
        // Read before the transition, so the chronicle and logs show the old state.
        GalaxyState.PlanetState from = GalaxyState.planetState(data, planetId);
        if (!GalaxyState.transition(data, planetId, to, day, witnesses, reason, actor)) {
            DMZSparking.LOGGER.warn("[Galaxy] {} cannot go from {} to {} by {} ({}) - nothing changed.",
                    planetId, from, to, actor, reason);
            return false;
        }
        // The first witness is credited in the chronicle, and an empty list credits no one. The
        // list itself must not be null.
        GalaxyState.chronicle(data, day, witnesses.isEmpty() ? null : witnesses.get(0),
                planetId + " " + from + " -> " + to + " by " + actor.name().toLowerCase(Locale.ROOT)
                        + " (" + reason + ")");
        state.touched();
        DMZSparking.LOGGER.info("[Galaxy] {} is {} now (was {}) - {} by {}.",
                planetId, to, from, reason, actor);
        return true;
    }

    /** A single write into the data tree. The mutation reports whether anything changed;
     *  only a true result is saved. */
    public static boolean write(MinecraftServer server, String what, Predicate<CompoundTag> mutation) {
        GalaxyState state = GalaxyState.of(server);
        if (refusedReadOnly(state, what)) return false;
        // The mutation works on the live data tree. If it changes something but returns false, the
        // change stays in memory unsaved until a later write saves it.
        boolean changed = mutation.test(state.data());
        if (changed) state.touched();
        return changed;
    }

    /** Records a player's visit to a planet; saved only when `recordVisit` reports the
     *  first visit. */
    public static void visited(MinecraftServer server, String planetId, ServerPlayer player) {
        GalaxyState state = GalaxyState.of(server);
        if (state.readOnly()) return;
        if (GalaxyState.recordVisit(state.data(), planetId, player.m_20148_(), server.m_129783_().m_46467_())) {
            state.touched();
            DMZSparking.LOGGER.info("[Galaxy] {} is the first on {}.",
                    player.m_36316_().getName(), planetId);
        }
    }

    /** After a restart, every open event that was running waits for a participant, and a
     *  waiting event without a pause mark gets one. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Throwable is caught so that a broken galaxy file only logs an error and does not stop
        // the server from finishing its start.
        try {
            MinecraftServer server = event.getServer();
            GalaxyState state = GalaxyState.of(server);
            if (state.readOnly()) return;
            CompoundTag data = state.data();
            List<String> open = GalaxyState.openEvents(data);
            // No open events means nothing is written or saved.
            if (open.isEmpty()) return;
            long day = server.m_129783_().m_46467_();
            for (String id : open) {
                GalaxyState.Phase phase = GalaxyState.phase(data, id);
                // At server start no player is online yet, so participantOnline is false. Only a
                // RUNNING event differs from its own result, and that event is paused at the
                // current tick.
                if (afterServerStart(phase, false) != phase) {
                    GalaxyState.pauseEvent(data, id, day);
                    DMZSparking.LOGGER.info("[Galaxy] {} was running when the server stopped -"
                            + " waiting for a participant, the clock stopped at {}.", id, day);
                } else if (GalaxyState.ensurePausedAt(data, id, day)) {
                    DMZSparking.LOGGER.info("[Galaxy] {} was waiting without a pause mark -"
                            + " the pause counts from {} now.", id, day);
                }
            }
            // Saves whenever at least one open event exists, even if no event changed phase or got
            // a pause mark.
            state.touched();
        } catch (Throwable e) {
            DMZSparking.LOGGER.error("[Galaxy] could not check open events on start.", e);
        }
    }

    /** A participant's login resumes the open events waiting for them; the time waited
     *  does not count as event time. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Without a server there is no galaxy state to read.
        if (player.m_20194_() == null) return;
        try {
            GalaxyState state = GalaxyState.of(player.m_20194_());
            if (state.readOnly()) return;
            CompoundTag data = state.data();
            long day = player.m_20194_().m_129783_().m_46467_();
            boolean any = false;
            for (String id : GalaxyState.openEvents(data)) {
                GalaxyState.Phase phase = GalaxyState.phase(data, id);
                // Only a waiting event (PENDING_RESUME) that this player took part in resumes.
                // Every other pair of phase and player leaves afterLogin's result equal to the
                // phase and is skipped.
                if (afterLogin(phase, GalaxyState.participated(data, id, player.m_20148_())) == phase) continue;
                GalaxyState.resumeEvent(data, id, day);
                any = true;
                DMZSparking.LOGGER.info("[Galaxy] {} goes on - {} is back; {} ticks of waiting do not count,"
                        + " {} ticks of event time so far.", id, player.m_36316_().getName(),
                        GalaxyState.pausedTicks(data, id), GalaxyState.elapsed(data, id, day));
            }
            if (any) state.touched();
        } catch (Throwable e) {
            // A failure here is logged at debug level only and never stops the player from logging
            // in.
            DMZSparking.LOGGER.debug("[Galaxy] login check skipped: {}", e.toString());
        }
    }
}
