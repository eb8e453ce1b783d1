package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World truth.
 *
 * <p>Persisted on the overworld. Holds the state of the planets, the events
 * fought on them, occupations, first visits, impact stages, world rules and
 * the chronicle.
 */
public final class GalaxyState extends SavedData
{
    /**
     * This is the key of the saved-data file on the overworld. Changing it makes existing worlds
     * load a fresh galaxy.
     */
    static final String NAME = "dmzsparking_galaxy";

    /** The newest format a build of this mod knows how to write. */
    public static final int VERSION = 1;

    /**
     * Stored by name. Renaming a constant turns stored planets with the old name UNKNOWN and
     * locked; reordering is harmless.
     */
    public enum PlanetState
    {
        /** Standing. No siege in progress. */
        INTACT,
        /** A siege round is being fought over it right now. */
        UNDER_ATTACK,
        /** The round ended with it standing. */
        SURVIVED,
        /** Destroyed. */
        DESTROYED,
        /** This build does not know this state. Nothing may touch the planet. */
        UNKNOWN,
        /** Destroyed, and then built back. */
        RESTORED;

        /**
         * The allowed transitions. Anything else is rejected.
         */
        public boolean mayBecome(PlanetState next)
        {
            return switch (this)
            {
                case INTACT -> next == UNDER_ATTACK;
                case UNDER_ATTACK -> next == SURVIVED || next == DESTROYED;
                // Destruction is reversible, and only this way.
                case DESTROYED -> next == RESTORED;
                // These states have no successor in this table; only allowed() lets a standing
                // SURVIVED or RESTORED planet be besieged or destroyed again.
                case SURVIVED, RESTORED, UNKNOWN -> false;
            };
        }

        /** Whether something is standing on it to be besieged. */
        public boolean standing() { return this == INTACT || this == SURVIVED || this == RESTORED; }
    }

    /**
     * Who is moving a planet. Every write says who it is, and not everyone
     * may do everything:
     *
     * <ul>
     *   <li>{@link #EVENT}: a challenge, via rounds ({@link #setPlanetState}).
     *   <li>{@link #WISH}: restoring a destroyed planet.
     *   <li>{@link #PLAYER_POWER}: destroying a standing planet.
     *   <li>{@link #OPERATOR}: destroying a standing planet or restoring a destroyed one.
     * </ul>
     */
    public enum Actor { EVENT, WISH, PLAYER_POWER, OPERATOR }

    /**
     * Whether an actor may take a planet from one state to another.
     *
     * <p>Pure: nothing is read or written.
     */
    public static boolean allowed(PlanetState from, PlanetState to, Actor by)
    {
        if (from == null || to == null || by == null
                || from == PlanetState.UNKNOWN || to == PlanetState.UNKNOWN) return false;
        // An unknown state can be neither left nor entered by this build.
        if (to == PlanetState.INTACT) return false; // INTACT is the null state, never stored
        return switch (by)
        {
            // Unlike mayBecome, an event may besiege any standing planet here, including SURVIVED
            // and RESTORED ones. setPlanetState uses mayBecome and only accepts INTACT as a start.
            case EVENT -> (to == PlanetState.UNDER_ATTACK && from.standing())
                    || (from == PlanetState.UNDER_ATTACK
                    && (to == PlanetState.SURVIVED || to == PlanetState.DESTROYED));
            case WISH -> from == PlanetState.DESTROYED && to == PlanetState.RESTORED;
            case PLAYER_POWER -> from.standing() && to == PlanetState.DESTROYED;
            case OPERATOR -> (from.standing() && to == PlanetState.DESTROYED)
                    || (from == PlanetState.DESTROYED && to == PlanetState.RESTORED);
        };
    }

    /**
     * Stored by name like PlanetState. PENDING is also what an event with no stored phase reads
     * as.
     */
    public enum Phase
    {
        PENDING, RUNNING, PENDING_RESUME, DONE,
        /** This build does not know this phase. Nothing may start, be joined, or end one. */
        UNKNOWN
    }

    // ------------------------------------------------------------------
    //  Version contract
    // ------------------------------------------------------------------
    //
    //   * Values are stored as NAMES, never ordinals. A name this build does
    //     not know resolves to UNKNOWN, and UNKNOWN is never changed.
    //   * A galaxy written by a NEWER build (version above ours) is READ ONLY:
    //     data() hands out a copy and touched() does not mark it dirty.

    /** Warns once per key; while silenced, only logs at debug level. */
    private static final java.util.Set<String> WARNED = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a change made on one thread is seen by others without locking.
     */
    private static volatile boolean silenced;

    /** Turns warnings into debug logs, for self-tests. */
    public static void silence(boolean on) { silenced = on; }

    private static void warnOnce(String key, String message, Object... args)
    {
        // A silenced warning is not added to WARNED, so it still warns once after silencing is
        // turned off.
        if (silenced)
        {
            DMZSparking.LOGGER.debug("[Galaxy] (self-test) " + message, args);
            return;
        }
        // The key decides what counts as the same warning; a planet carrying a different unknown
        // state warns again.
        if (WARNED.add(key)) DMZSparking.LOGGER.warn("[Galaxy] " + message, args);
    }

    // ------------------------------------------------------------------

    private final CompoundTag data;
    private final int storedVersion;

    /** A fresh galaxy. */
    public GalaxyState() { this(fresh(), VERSION); }

    private GalaxyState(CompoundTag data, int storedVersion)
    {
        this.data = data;
        this.storedVersion = storedVersion;
    }

    public static CompoundTag fresh()
    {
        CompoundTag t = new CompoundTag();
        t.m_128405_("version", VERSION);
        t.m_128365_("planets", new CompoundTag());
        t.m_128365_("events", new CompoundTag());
        t.m_128365_("occupations", new CompoundTag());
        t.m_128365_("visits", new CompoundTag());
        return t;
    }

    public static GalaxyState of(MinecraftServer server)
    {
        // Loads the galaxy from the overworld's data storage under NAME, or creates a fresh one
        // when there is none.
        return server.m_129783_().m_8895_()
                .m_164861_(GalaxyState::load, GalaxyState::new, NAME);
    }

    // ------------------------------------------------------------------
    //  Version contract: readers and the read-only guard
    // ------------------------------------------------------------------

    /**
     * True when the file was written by a NEWER build than this one.
     */
    public boolean readOnly() { return storedVersion > VERSION; }

    /** The version stamped in the file. */
    public int storedVersion() { return storedVersion; }

    /**
     * The tree for READING.
     *
     * <p>Live for files this build understands; a copy for files a newer
     * build wrote, so nothing done to it reaches the file.
     */
    public CompoundTag data() { return readOnly() ? data.m_6426_() : data; }

    // ==================================================================
    //  PLANETS
    // ==================================================================

    /**
     * A planet's state. Planets without a stored state are INTACT.
     *
     * <p>A state this build does not know is {@code UNKNOWN}, and a planet in
     * it is locked.
     */
    public static PlanetState planetState(CompoundTag data, String planet)
    {
        // planets() creates the section when it is absent, so even a read can add an empty planets
        // compound.
        CompoundTag p = planets(data).m_128469_(planet);
        if (!p.m_128441_("state")) return PlanetState.INTACT;
        String raw = p.m_128461_("state");
        try
        {
            PlanetState state = PlanetState.valueOf(raw);
            // A stored literal "UNKNOWN" is treated like any unrecognized name: it warns and
            // locks.
            return state == PlanetState.UNKNOWN ? warnUnknown("planet " + planet, raw) : state;
        }
        catch (IllegalArgumentException unknown)
        {
            return warnUnknown("planet " + planet, raw);
        }
    }

    private static PlanetState warnUnknown(String what, String raw)
    {
        warnOnce(what + "=" + raw,
                "{} carries the state '{}', which this build does not know - treated as UNKNOWN: "
                        + "no travel there, no event, no change, until a build that knows it reads the file.",
                what, raw);
        return PlanetState.UNKNOWN;
    }

    /** Who rules it. The stored ruler, or the planet's default ruler. */
    public static String ruler(CompoundTag data, String planet)
    {
        CompoundTag p = planets(data).m_128469_(planet);
        if (p.m_128441_("ruler")) return p.m_128461_("ruler");
        Planets.Planet known = Planets.byId(planet);
        return known == null ? "" : known.defaultRuler();
    }

    /** The planet's history, oldest first: one entry per change. */
    public static java.util.List<CompoundTag> history(CompoundTag data, String planet)
    {
        java.util.List<CompoundTag> out = new java.util.ArrayList<>();
        // 10 is the compound element type; a history stored with another element type reads as
        // empty.
        ListTag list = planets(data).m_128469_(planet).m_128437_("history", 10);
        for (int i = 0; i < list.size(); i++) out.add(list.m_128728_(i));
        return out;
    }

    /**
     * Move a planet between {@link PlanetState states}.
     *
     * <p>Only legal transitions are accepted ({@link PlanetState#mayBecome}).
     * A planet that currently carries an <em>unknown</em> state is locked
     * ({@link PlanetState#mayBecome} is false for every successor of UNKNOWN):
     * this build must not guess what a newer one meant.
     *
     * @return {@code false} when the move is not allowed; nothing is written.
     */
    public static boolean setPlanetState(CompoundTag data, String planet, PlanetState next,
                                         long stdTime, java.util.List<java.util.UUID> by, String event)
    {
        PlanetState current = planetState(data, planet);
        // UNKNOWN is refused as a target explicitly, and an UNKNOWN current state has no
        // successors, so locked planets stay untouched.
        if (next == null || next == PlanetState.UNKNOWN || !current.mayBecome(next)) return false;
        write(data, planet, next, stdTime, by, event, GalaxyState.Actor.EVENT);
        return true;
    }

    /**
     * Move a planet on behalf of the given actor, if {@link #allowed} lets it.
     *
     * <p>Recorded in the planet's history the same way an event's move is.
     *
     * @return {@code false} when the actor may not make that move. Nothing is written.
     */
    public static boolean transition(CompoundTag data, String planet, PlanetState next,
                                     long stdTime, java.util.List<java.util.UUID> by,
                                     String event, Actor power)
    {
        // allowed() rejects null and UNKNOWN on either side and refuses INTACT as a target.
        if (!allowed(planetState(data, planet), next, power)) return false;
        write(data, planet, next, stdTime, by, event, power);
        return true;
    }

    /**
     * Nothing is checked here; both callers validate the move first. The list "by" must be
     * non-null, and an empty list records nobody.
     */
    private static void write(CompoundTag data, String planet, PlanetState next, long stdTime,
                              java.util.List<java.util.UUID> by, String event, Actor power)
    {
        CompoundTag p = planets(data).m_128469_(planet);
        p.m_128359_("state", next.name());
        p.m_128356_("since", stdTime);
        // A planet without a stored ruler gets its default one written down.
        if (!p.m_128441_("ruler")) p.m_128359_("ruler", ruler(data, planet));
        ListTag who = new ListTag();
        for (java.util.UUID id : by) who.add(net.minecraft.nbt.NbtUtils.m_129226_(id));
        p.m_128365_("by", who);

        // Append the change to the planet's history.
        ListTag history = p.m_128437_("history", 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("state", next.name());
        entry.m_128356_("at", stdTime);
        // A missing event is recorded as an empty string, so every history entry carries the key.
        entry.m_128359_("event", event == null ? "" : event);
        // The actor that made the move.
        entry.m_128359_("actor", power.name().toLowerCase(java.util.Locale.ROOT));
        history.add(entry);
        // Put back because a planet or list read before it existed is not yet part of the tree.
        p.m_128365_("history", history);

        // Put back so a planet that had no entry before this write is stored.
        planets(data).m_128365_(planet, p);
    }

    /** Set the ruler by hand. */
    public static void setRuler(CompoundTag data, String planet, String ruler)
    {
        // Touches only the ruler, so it is not gated by the planet's state and adds no history
        // entry.
        CompoundTag p = planets(data).m_128469_(planet);
        p.m_128359_("ruler", ruler);
        planets(data).m_128365_(planet, p);
    }

    // ==================================================================
    //  EVENTS
    // ==================================================================

    /**
     * The phase of an event. Events without a stored phase are PENDING.
     *
     * <p>A phase this build does not know is {@code UNKNOWN}: starting a
     * round, joining one, resuming it and ending it are all refused.
     */
    public static Phase phase(CompoundTag data, String event)
    {
        CompoundTag e = events(data).m_128469_(event);
        if (!e.m_128441_("phase")) return Phase.PENDING;
        String raw = e.m_128461_("phase");
        try
        {
            Phase phase = Phase.valueOf(raw);
            // A stored literal "UNKNOWN" goes through the same warning path as a name this build
            // does not know.
            if (phase == Phase.UNKNOWN) throw new IllegalArgumentException(raw);
            return phase;
        }
        catch (IllegalArgumentException unknown)
        {
            warnOnce("event " + event + "=" + raw,
                    "event {} carries the phase '{}', which this build does not know - treated as UNKNOWN: "
                            + "it cannot start, be joined or end until a build that knows it reads the file.",
                    event, raw);
            return Phase.UNKNOWN;
        }
    }

    /** The final result. Empty while the phase is not DONE. */
    public static String result(CompoundTag data, String event)
    {
        // Set only when the event finishes.
        return events(data).m_128469_(event).m_128461_("result");
    }

    /** Everyone who joined. Entries that are not UUIDs are skipped. */
    public static java.util.List<java.util.UUID> participants(CompoundTag data, String event)
    {
        java.util.List<java.util.UUID> out = new java.util.ArrayList<>();
        // 11 is the int-array type that UUIDs are stored as; entries that fail to convert are
        // skipped below.
        ListTag list = events(data).m_128469_(event).m_128437_("participants", 11);
        for (net.minecraft.nbt.Tag t : list)
        {
            try { out.add(net.minecraft.nbt.NbtUtils.m_129233_(t)); }
            catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    /**
     * Whether a player has ever joined this round.
     */
    public static boolean participated(CompoundTag data, String event, java.util.UUID player)
    {
        return participants(data, event).contains(player);
    }

    /**
     * Open an event for fighting.
     *
     * @param pos the fight's coordinate; {@code null} = none is recorded
     * @return {@code true} when the event was opened; {@code false} when it
     * was not pending.
     */
    public static boolean startEvent(CompoundTag data, String event, String dimension,
                                     net.minecraft.core.BlockPos pos, long stdTime)
    {
        // Only a PENDING event opens, so a DONE event is never reopened and an UNKNOWN one is
        // refused.
        if (phase(data, event) != Phase.PENDING) return false;
        CompoundTag e = events(data).m_128469_(event);
        e.m_128359_("phase", Phase.RUNNING.name());
        e.m_128356_("startedAt", stdTime);
        e.m_128356_("pausedTicks", 0L);
        e.m_128359_("dimension", dimension == null ? "" : dimension);
        if (pos != null)
        {
            e.m_128405_("x", pos.m_123341_());
            e.m_128405_("y", pos.m_123342_());
            e.m_128405_("z", pos.m_123343_());
        }
        // Opening starts with an empty participant list and zero paused ticks.
        e.m_128365_("participants", new ListTag());
        events(data).m_128365_(event, e);
        return true;
    }

    /** Record that a player fought in this event. */
    public static boolean join(CompoundTag data, String event, java.util.UUID player)
    {
        Phase phase = phase(data, event);
        // Joining is also allowed while paused, so players arriving during a pause are still
        // credited.
        if (phase != Phase.RUNNING && phase != Phase.PENDING_RESUME) return false;
        // Already joined: nothing to record.
        if (participated(data, event, player)) return false;
        CompoundTag e = events(data).m_128469_(event);
        ListTag list = e.m_128437_("participants", 11); // INT_ARRAY entries
        list.add(net.minecraft.nbt.NbtUtils.m_129226_(player));
        e.m_128365_("participants", list);
        events(data).m_128365_(event, e);
        return true;
    }

    /** Close an event: result, phase DONE, and the planet state where there is one. */
    public static boolean finishEvent(CompoundTag data, String event, String result,
                                      String planet, PlanetState planetState, long stdTime)
    {
        Phase phase = phase(data, event);
        if (phase != Phase.RUNNING && phase != Phase.PENDING_RESUME) return false;

        // Validate BEFORE touching anything, so a refused end touches nothing.
        if (planet != null && (planetState == null || planetState == PlanetState.UNKNOWN
                || !planetState(data, planet).mayBecome(planetState))) return false;

        // Resuming first folds the open pause into pausedTicks and clears pausedAt, so elapsed()
        // for the DONE event counts the same paused time a resume would have.
        if (phase == Phase.PENDING_RESUME) resumeEvent(data, event, stdTime);

        CompoundTag e = events(data).m_128469_(event);
        if (planet != null)
        {
            // The state is recorded with everyone who joined the round.
            setPlanetState(data, planet, planetState, stdTime, participants(data, event), event);
        }
        e.m_128359_("phase", Phase.DONE.name());
        e.m_128356_("endedAt", stdTime);
        e.m_128359_("result", result == null ? "" : result);
        events(data).m_128365_(event, e);
        return true;
    }

    // ------------------------------------------------------------------
    //  The PENDING_RESUME state machine (pause -> resume)
    // ------------------------------------------------------------------

    /** RUNNING -> PENDING_RESUME. */
    public static boolean pauseEvent(CompoundTag data, String event, long stdTime)
    {
        if (phase(data, event) != Phase.RUNNING) return false;
        CompoundTag e = events(data).m_128469_(event);
        e.m_128359_("phase", Phase.PENDING_RESUME.name());
        e.m_128356_("pausedAt", stdTime);
        events(data).m_128365_(event, e);
        return true;
    }

    /**
     * PENDING_RESUME -> RUNNING, adding the pause to the paused ticks.
     */
    public static boolean resumeEvent(CompoundTag data, String event, long stdTime)
    {
        if (phase(data, event) != Phase.PENDING_RESUME) return false;
        CompoundTag e = events(data).m_128469_(event);
        // With no pause start recorded, the resume adds nothing rather than guessing a duration.
        long pausedAt = e.m_128441_("pausedAt") ? e.m_128454_("pausedAt") : stdTime;
        // The clamp adds nothing when the clock reads earlier than the pause start.
        e.m_128356_("pausedTicks", e.m_128454_("pausedTicks") + Math.max(0L, stdTime - pausedAt));
        e.m_128473_("pausedAt");
        e.m_128359_("phase", Phase.RUNNING.name());
        events(data).m_128365_(event, e);
        return true;
    }

    /**
     * Repair a pending resume that has no pause timestamp.
     *
     * <p>The missing pause start is set to {@code stdTime}, so the next resume
     * has a stable anchor.
     *
     * @return {@code true} when a timestamp was written.
     */
    public static boolean ensurePausedAt(CompoundTag data, String event, long stdTime)
    {
        // Only a pending resume without a pause start is repaired; an existing pausedAt is never
        // moved.
        if (phase(data, event) != Phase.PENDING_RESUME) return false;
        CompoundTag e = events(data).m_128469_(event);
        if (e.m_128441_("pausedAt")) return false;
        e.m_128356_("pausedAt", stdTime);
        events(data).m_128365_(event, e);
        return true;
    }

    /**
     * Ticks the event actually ran, paused time excluded.
     * Pending and unknown phases have no running clock.
     *
     * <p>For a pending resume, the open pause counts as paused up to
     * {@code stdTime}; the record is not changed.
     */
    public static long elapsed(CompoundTag data, String event, long stdTime)
    {
        Phase phase = phase(data, event);
        if (phase == Phase.PENDING || phase == Phase.UNKNOWN) return 0L;
        CompoundTag e = events(data).m_128469_(event);
        // A DONE event measures to endedAt; one lacking it is measured to stdTime.
        long end = (phase == Phase.DONE && e.m_128441_("endedAt")) ? e.m_128454_("endedAt") : stdTime;
        long paused = e.m_128454_("pausedTicks");
        if (phase == Phase.PENDING_RESUME)
        {
            long pauseStart = e.m_128441_("pausedAt") ? e.m_128454_("pausedAt") : stdTime;
            // Example: startedAt 100, pausedTicks 50, paused at 400, now 500 gives paused = 50 +
            // 100 = 150 and elapsed = 500 - 100 - 150 = 250.
            paused += Math.max(0L, stdTime - pauseStart);
        }
        // Clamped so inconsistent timestamps never give a negative duration.
        return Math.max(0L, end - e.m_128454_("startedAt") - paused);
    }

    /** The record of one event. Null when the event is unknown. */
    public static CompoundTag eventRecord(CompoundTag data, String event)
    {
        CompoundTag events = events(data);
        // Only a compound entry counts as a record; anything else under the key yields null.
        return events.m_128425_(event, 10) ? events.m_128469_(event) : null;
    }

    /**
     * Total paused ticks recorded before the latest resume.
     */
    public static long pausedTicks(CompoundTag data, String event)
    {
        return events(data).m_128469_(event).m_128454_("pausedTicks");
    }

    /** Events that may still be fought. */
    public static java.util.List<String> openEvents(CompoundTag data)
    {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String key : events(data).m_128431_())
        {
            Phase phase = phase(data, key);
            // PENDING events are excluded because they have not been opened yet.
            if (phase == Phase.RUNNING || phase == Phase.PENDING_RESUME) out.add(key);
        }
        return out;
    }

    // ==================================================================
    //  Occupation
    // ==================================================================

    public static String occupant(CompoundTag data, String place)
    {
        // A place nobody occupies reads as an empty string.
        return data.m_128469_("occupations").m_128469_(place).m_128461_("faction");
    }

    public static void occupy(CompoundTag data, String place, String faction, long stdTime)
    {
        CompoundTag o = data.m_128469_("occupations");
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("faction", faction);
        entry.m_128356_("since", stdTime);
        // Replaces any earlier occupant and resets "since".
        o.m_128365_(place, entry);
        data.m_128365_("occupations", o);
    }

    // ==================================================================
    //  First contact
    // ==================================================================

    /** @return {@code true} the first time the planet is ever visited. */
    public static boolean recordVisit(CompoundTag data, String planet, java.util.UUID visitor, long stdTime)
    {
        CompoundTag v = data.m_128469_("visits");
        // The first visitor and time are kept; later visits return false and change nothing.
        if (v.m_128441_(planet)) return false;
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("firstVisit", stdTime);
        // The UUID is stored with its own tag type, and participants() skips entries that do not
        // convert.
        entry.m_128362_("firstVisitor", visitor);
        v.m_128365_(planet, entry);
        data.m_128365_("visits", v);
        return true;
    }

    public static boolean visited(CompoundTag data, String planet)
    {
        return data.m_128469_("visits").m_128441_(planet);
    }

    // ---------------------------------------------------------------------------------------------
    //  Sub-compounds
    // ---------------------------------------------------------------------------------------------

    private static CompoundTag planets(CompoundTag data)
    {
        // Creates the section on demand, so callers always get a compound that is part of the
        // tree.
        if (!data.m_128441_("planets")) data.m_128365_("planets", new CompoundTag());
        return data.m_128469_("planets");
    }
    
    private static CompoundTag events(CompoundTag data)
    {
        if (!data.m_128441_("events")) data.m_128365_("events", new CompoundTag());
        return data.m_128469_("events");
    }

    // ==================================================================
    //  Saving
    // ==================================================================

    /** Writes the tree; a file from a newer build keeps its own version stamp. */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) { tag.m_128391_(data); tag.m_128405_("version", readOnly() ? storedVersion : VERSION); return tag; }

    // ==================================================================
    //  IMPACT STAGES
    // ==================================================================
    //
    // A stage describes a coming impact: planned, verified, launched
    // (incoming) and finally built.

    /** Where a stage stands on the way from decision to landing. */
    public enum StageState
    {
        /** Planned, not yet verified. */
        PLANNED_UNVERIFIED,
        /**
         * Verified. Only this state may be launched or settled.
         */
        PLANNED,
        /** Launched; the impact has not completed yet. */
        INCOMING,
        /** The crater exists. */
        BUILT,
        /** This build does not know this state. Nothing may change it. */
        UNKNOWN
    }

    /**
     * Sets (or replaces) a stage's combat point.
     *
     * @return {@code false} when there is no stage or no point.
     */
    public static boolean setCombatPoint(CompoundTag data, String event, net.minecraft.world.phys.Vec3 point)
    {
        CompoundTag stage = stage(data, event);
        if (stage == null || point == null) return false;
        CompoundTag p = new CompoundTag();
        p.m_128347_("x", point.f_82479_);
        p.m_128347_("y", point.f_82480_);
        p.m_128347_("z", point.f_82481_);
        stage.m_128365_("combatPoint", p);
        return true;
    }

    /** The search cursor stored for an event, or {@code null}. */
    public static CompoundTag searchCursor(CompoundTag data, String event)
    {
        CompoundTag cursors = data.m_128469_("searchCursors");
        return cursors.m_128425_(event, 10) ? cursors.m_128469_(event) : null;
    }

    public static void putSearchCursor(CompoundTag data, String event, CompoundTag cursor)
    {
        // A missing or wrongly typed cursor section is replaced; load() does not seed it.
        if (!data.m_128425_("searchCursors", 10)) data.m_128365_("searchCursors", new CompoundTag());
        data.m_128469_("searchCursors").m_128365_(event, cursor);
    }

    public static CompoundTag stage(CompoundTag data, String event)
    {
        // With no stages section the lookup finds nothing and yields null.
        CompoundTag stages = data.m_128469_("stages");
        return stages.m_128425_(event, 10) ? stages.m_128469_(event) : null;
    }

    /**
     * Where a stage stands, or {@code null} when there is no stage.
     *
     * <p>An unknown stage state is {@code UNKNOWN}: a stage this build
     * cannot read must not be changed.
     */
    public static StageState stageState(CompoundTag data, String event)
    {
        CompoundTag stage = stage(data, event);
        if (stage == null) return null;
        String raw = stage.m_128461_("state");
        try
        {
            StageState state = StageState.valueOf(raw);
            // A stored literal "UNKNOWN" is routed into the warning path like any unknown name.
            if (state == StageState.UNKNOWN) throw new IllegalArgumentException(raw);
            return state;
        }
        catch (IllegalArgumentException unknown)
        {
            warnOnce("stage " + event + "=" + raw,
                    "stage {} carries the state '{}', which this build does not know - treated as UNKNOWN: "
                            + "nothing happens on it until a build that knows it reads the file.",
                    event, raw);
            return StageState.UNKNOWN;
        }
    }

    /**
     * Declare the strike. Only as {@link StageState#PLANNED_UNVERIFIED}, and
     * only where no stage exists yet — a second declaration does nothing.
     */
    public static boolean planStage(CompoundTag data, String event, CompoundTag stage)
    {
        if (stage(data, event) != null) return false;
        // Stored as a copy with the state forced, so later changes to the caller's tag do not
        // reach the galaxy.
        CompoundTag copy = stage.m_6426_();
        copy.m_128359_("state", StageState.PLANNED_UNVERIFIED.name());
        CompoundTag stages = data.m_128469_("stages");
        stages.m_128365_(event, copy);
        data.m_128365_("stages", stages);
        return true;
    }

    /**
     * PLANNED_UNVERIFIED -> PLANNED, replacing the stage with a copy of the
     * verified one. Refused when the stored stage is no longer unverified.
     */
    public static boolean verifyStage(CompoundTag data, String event, CompoundTag verified)
    {
        if (stageState(data, event) != StageState.PLANNED_UNVERIFIED) return false;
        // The verified tag replaces the stage wholesale, as a copy with its state forced to
        // PLANNED.
        CompoundTag copy = verified.m_6426_();
        copy.m_128359_("state", StageState.PLANNED.name());
        CompoundTag stages = data.m_128469_("stages");
        stages.m_128365_(event, copy);
        data.m_128365_("stages", stages);
        return true;
    }

    /** Drop a still-unverified stage. */
    public static boolean discardUnverifiedStage(CompoundTag data, String event)
    {
        if (stageState(data, event) != StageState.PLANNED_UNVERIFIED) return false;
        CompoundTag stages = data.m_128469_("stages");
        stages.m_128473_(event);
        data.m_128365_("stages", stages);
        return true;
    }

    /** The launch: PLANNED -> INCOMING, with the flight recorded. */
    public static boolean incomingStage(CompoundTag data, String event, long impactAt,
                                        int flightTicks, double startX, double startY, double startZ)
    {
        // A single launch is stored under "flight"; incomingArrival stores several under
        // "flights".
        if (stageState(data, event) != StageState.PLANNED) return false;
        CompoundTag stage = stage(data, event);
        stage.m_128359_("state", StageState.INCOMING.name());
        stage.m_128356_("impactAt", impactAt);
        CompoundTag flight = new CompoundTag();
        flight.m_128405_("ticks", flightTicks);
        flight.m_128347_("x", startX);
        flight.m_128347_("y", startY);
        flight.m_128347_("z", startZ);
        stage.m_128365_("flight", flight);
        return true;
    }

    /**
     * Launch an arrival: PLANNED -> INCOMING, with one flight per impact.
     *
     * <p>{@code impactAts} and {@code startPoints} are per flight and must be
     * of the same, non-zero length. Each flight starts out not built.
     */
    public static boolean incomingArrival(CompoundTag data, String event, long[] impactAts,
                                          int flightTicks, double[][] startPoints)
    {
        // Each start point needs three coordinates, read as x, y and z below.
        if (stageState(data, event) != StageState.PLANNED || impactAts.length == 0
                || impactAts.length != startPoints.length) return false;
        CompoundTag stage = stage(data, event);
        stage.m_128359_("state", StageState.INCOMING.name());
        // The first flight's impact is the stage's impact time.
        stage.m_128356_("impactAt", impactAts[0]);
        net.minecraft.nbt.ListTag flights = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < impactAts.length; i++)
        {
            CompoundTag f = new CompoundTag();
            f.m_128356_("impactAt", impactAts[i]);
            f.m_128405_("ticks", flightTicks);
            f.m_128347_("x", startPoints[i][0]);
            f.m_128347_("y", startPoints[i][1]);
            f.m_128347_("z", startPoints[i][2]);
            f.m_128379_("built", false);
            flights.add(f);
        }
        stage.m_128365_("flights", flights);
        return true;
    }

    /** Every flight's {impactAt, ticks, startX, startY, startZ, built (1 or 0)}; null when there are none. */
    public static double[][] flights(CompoundTag data, String event)
    {
        CompoundTag stage = stage(data, event);
        // 9 is the list type; a stage without a flights list has no flights.
        if (stage == null || !stage.m_128425_("flights", 9)) return null;
        net.minecraft.nbt.ListTag list = stage.m_128437_("flights", 10);
        double[][] out = new double[list.size()][];
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag f = list.m_128728_(i);
            // Every field is widened to double; built becomes 1 or 0.
            out[i] = new double[] { f.m_128454_("impactAt"), f.m_128451_("ticks"),
                    f.m_128459_("x"), f.m_128459_("y"), f.m_128459_("z"), f.m_128471_("built") ? 1 : 0 };
        }
        return out;
    }

    /**
     * Mark flight {@code index}'s crater built, while the stage is INCOMING.
     * Returns {@code false} when the index is out of range or the crater is
     * already built.
     */
    public static boolean craterBuilt(CompoundTag data, String event, int index)
    {
        CompoundTag stage = stage(data, event);
        // The checks above confirm the flights list is stored, so the entry marked below is the
        // stored one.
        if (stage == null || stageState(data, event) != StageState.INCOMING
                || !stage.m_128425_("flights", 9)) return false;
        net.minecraft.nbt.ListTag list = stage.m_128437_("flights", 10);
        if (index < 0 || index >= list.size() || list.m_128728_(index).m_128471_("built")) return false;
        list.m_128728_(index).m_128379_("built", true);
        return true;
    }

    /** PLANNED -> BUILT. */
    public static boolean settleStage(CompoundTag data, String event, long stdTime)
    {
        // Settling skips INCOMING: a verified stage becomes BUILT directly, without a flight.
        if (stageState(data, event) != StageState.PLANNED) return false;
        CompoundTag stage = stage(data, event);
        stage.m_128359_("state", StageState.BUILT.name());
        stage.m_128356_("builtAt", stdTime);
        return true;
    }

    /**
     * True exactly once per stage.
     */
    public static boolean thunderOnce(CompoundTag data, String event)
    {
        CompoundTag stage = stage(data, event);
        // A stage that does not exist never thunders.
        if (stage == null || stage.m_128471_("thundered")) return false;
        stage.m_128379_("thundered", true);
        return true;
    }

    /** Whether every flight's crater is built. */
    public static boolean allCratersBuilt(CompoundTag data, String event)
    {
        double[][] flights = flights(data, event);
        // No flights, or none recorded, counts as not all built.
        if (flights == null || flights.length == 0) return false;
        // Built is stored as 1 or 0, so comparing with 0.5 separates the two.
        for (double[] f : flights) if (f[5] < 0.5) return false;
        return true;
    }

    /** The stage's impact time. -1 when none is recorded. */
    public static long impactAt(CompoundTag data, String event)
    {
        CompoundTag stage = stage(data, event);
        return stage != null && stage.m_128441_("impactAt") ? stage.m_128454_("impactAt") : -1;
    }

    /** {@code {ticks, startX, startY, startZ}} of a single launch, or {@code null}. */
    public static double[] flight(CompoundTag data, String event)
    {
        CompoundTag stage = stage(data, event);
        if (stage == null || !stage.m_128425_("flight", 10)) return null;
        CompoundTag f = stage.m_128469_("flight");
        return new double[] { f.m_128451_("ticks"), f.m_128459_("x"),
                f.m_128459_("y"), f.m_128459_("z") };
    }

    /** INCOMING -> BUILT: the crater lands. Who built it travels with it. */
    public static boolean buildStage(CompoundTag data, String event, long stdTime, UUID by)
    {
        // Only an INCOMING stage lands; builtBy is written only when a builder is given.
        if (stageState(data, event) != StageState.INCOMING) return false;
        CompoundTag stage = stage(data, event);
        stage.m_128359_("state", StageState.BUILT.name());
        stage.m_128356_("builtAt", stdTime);
        if (by != null) stage.m_128362_("builtBy", by);
        return true;
    }

    // ==================================================================
    //  Rules of the world, and the chronicle lines that record them.
    // ==================================================================

    /** The adopted value of a world rule; {@code null} = nobody has decided. */
    public static Boolean worldRule(CompoundTag data, String rule)
    {
        CompoundTag rules = data.m_128469_("worldRules");
        // Boxed so "undecided" (null) is distinct from an adopted false.
        return rules.m_128441_(rule) ? rules.m_128471_(rule) : null;
    }

    /** Adopt a world rule. */
    public static void setWorldRule(CompoundTag data, String rule, boolean value)
    {
        CompoundTag rules = data.m_128469_("worldRules");
        rules.m_128379_(rule, value);
        data.m_128365_("worldRules", rules);
    }

    /** The exact wording a rule carries in the chronicle. {@link #ruleDecided}
     *  matches entries on its head, so another rule's wording cannot answer
     *  for this one. */
    public static String ruleLine(String rule, boolean value)
    {
        return "world rule " + rule + " = " + value;
    }

    /** Whether some chronicle entry has ever recorded this rule. */
    public static boolean ruleDecided(CompoundTag data, String rule)
    {
        // The head ends in " = ", so rule "pvp" does not match an entry for "pvpArena". Example:
        // the head "world rule pvp = " is not a prefix of "world rule pvpArena = true".
        String head = "world rule " + rule + " = ";
        // Reading the list as compounds (type 10) makes the cast below hold for every entry.
        for (net.minecraft.nbt.Tag t : data.m_128437_("chronicle", 10))
            if (((CompoundTag) t).m_128461_("what").startsWith(head)) return true;
        return false;
    }

    // ==================================================================
    //  The chronicle — entries in the order they were written.
    // ==================================================================

    /** Append an entry: when, who ({@code null} = nobody), and what. */
    public static void chronicle(CompoundTag data, long stdTime, java.util.UUID who, String what)
    {
        net.minecraft.nbt.ListTag list = data.m_128437_("chronicle", 10);
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("at", stdTime);
        if (who != null) entry.m_128362_("who", who);
        entry.m_128359_("what", what);
        list.add(entry);
        // Put back because a chronicle that did not exist yet is not part of the tree until
        // stored.
        data.m_128365_("chronicle", list);
    }

    /** Every entry, oldest first. */
    public static java.util.List<CompoundTag> chronicle(CompoundTag data)
    {
        java.util.List<CompoundTag> out = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag t : data.m_128437_("chronicle", 10))
            out.add((CompoundTag) t);
        return out;
    }

    // ==================================================================

    public static GalaxyState load(CompoundTag tag)
    {
        // The galaxy works on a copy, so fixing up sections never alters the tag it was handed.
        CompoundTag copy = tag.m_6426_();
        // A file with no stamp counts as version 0, which is older than this build and therefore
        // writable.
        int version = copy.m_128441_("version") ? copy.m_128451_("version") : 0;

        // Newer build: keep everything, but lock the handle — see readOnly().
        if (version > VERSION) warnOnce("version=" + version,
                "{} was written by a newer build (version {}, this one knows {}) - "
                        + "read only: nothing in it will be changed by this build.",
                NAME, version, VERSION);

        // Missing or wrongly typed sections are replaced in the copy.
        for (String key : new String[] { "planets", "events", "occupations", "visits", "stages", "worldRules" })
        {
            // A section that is missing or is not a compound is replaced by an empty one in the
            // copy, so every reader can assume the section is a compound.
            if (!copy.m_128425_(key, 10))
                copy.m_128365_(key, new CompoundTag());
        }

        return new GalaxyState(copy, version);
    }

    /** Marks the state dirty, unless it is read only. */
    void touched() { if (!readOnly()) m_77762_(); }
}
