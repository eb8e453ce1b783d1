package com.nornelio.dmzsparking.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * One tournament: who is in it, which round it is on, what is on screen between fights.
 *
 * <p>
 * The material a {@link TournamentFormat} works on, plus the bookkeeping every game shares - the phase clock, the power level, the team names.
 * </p>
 */
public final class TournamentState {

    /**
     * What is being run.
     */
    public enum Kind {
        TENKAICHI,

        TOURNAMENT_OF_POWER
    }

    /**
     * What the arena is doing.
     */
    public enum Phase {
        /**
         * Gathering contestants.
         */
        SIGNUP,
        /**
         * Two fighters pulled out, waiting on a clock.
         */
        COUNTDOWN,
        /**
         * The fight itself.
         */
        FIGHTING,
        /**
         * Between two bouts.
         */
        BETWEEN,
        DONE
    }

    /**
     * The tournament's handle.
     */
    private final UUID id;

    private final Kind kind;

    private final ResourceKey<Level> arenaLevel;

    private final BlockPos ringCentre;

    private final List<TournamentParticipant> participants = new ArrayList<>();

    /**
     * The handicap every fighter is held at for the whole tournament.
     */
    private TournamentPower power = TournamentPower.EVEN;

    /**
     * Keyed by team number. A team without a name is called by its number.
     */
    private final Map<Integer, String> teamNames = new LinkedHashMap<>();

    /**
     * What the arena is doing right now.
     */
    private Phase phase = Phase.SIGNUP;

    /**
     * The lobby this tournament was started from, if any.
     */
    private UUID sourceLobby;

    /**
     * Set on load when a tournament started from a lobby was saved while still in signup.
     */
    private boolean abandonedDuringSetup;

    /**
     * A count kept for the format; this class only stores and saves it.
     */
    private int doubleOuts;

    /**
     * The bracket that runs the bouts; saved under "bracket".
     */
    private TournamentFormat format;

    /**
     * The current round.
     */
    private int round = 0;

    /**
     * The slots of the two fighters in the ring. -1 when there is no pair.
     */
    private int leftSlot = -1;

    private int rightSlot = -1;

    /**
     * The next slot number to hand out.
     */
    private int nextSlot = 0;

    /**
     * Game-time moment the current Phase ends.
     */
    private long phaseEndsAt = 0L;

    /**
     * Run after every change; does nothing until someone watches.
     */
    private Runnable onChange = TournamentState::nothing;

    private static void nothing() {
    }

    public TournamentState(UUID id, Kind kind, ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        this.id = id;
        this.kind = kind;
        this.arenaLevel = arenaLevel;
        this.ringCentre = ringCentre;
    }

    /**
     * Sets the callback run on every change. The callback is not saved, so it has to be handed over again after a load; null clears it.
     */
    void watchedBy(Runnable watcher) {
        // A null watcher becomes the no-op, so every setter can run the callback without a null
        // check.
        this.onChange = watcher == null ? TournamentState::nothing : watcher;
    }

    public UUID id() {
        return id;
    }

    public Kind kind() {
        return kind;
    }

    public ResourceKey<Level> arenaLevel() {
        return arenaLevel;
    }

    public BlockPos ringCentre() {
        return ringCentre;
    }

    /**
     * This arena's key.
     */
    public String arenaKey() {
        return key(arenaLevel, ringCentre);
    }

    /**
     * The dimension id plus the ring centre packed as a long.
     */
    public static String key(ResourceKey<Level> level, BlockPos ringCentre) {
        return level.m_135782_() + "@" + ringCentre.m_121878_();
    }

    public List<TournamentParticipant> participants() {
        // Callers get a read-only view. Fighters are added through enter, which keeps nextSlot and
        // the change callback in step.
        return Collections.unmodifiableList(participants);
    }

    /**
     * Adds a fighter and moves the next free slot past theirs.
     */
    TournamentParticipant enter(TournamentParticipant one) {
        participants.add(one);
        // Raises the counter only when needed, so a slot is never handed out twice. With nextSlot
        // at 3, entering slot 7 makes it 8, and entering slot 1 leaves it at 3.
        nextSlot = Math.max(nextSlot, one.slot() + 1);
        onChange.run();
        return one;
    }

    public int nextSlot() {
        return nextSlot;
    }

    /**
     * Linear search that returns the first fighter holding the slot. Returns null when no fighter
     * has it.
     */
    public TournamentParticipant bySlot(int slot) {
        for (TournamentParticipant one : participants) {
            if (one.slot() == slot) {
                return one;
            }
        }
        return null;
    }

    void touched() {
        onChange.run();
    }

    public TournamentPower power() {
        return power;
    }

    /**
     * Sets the handicap.
     */
    void power(TournamentPower how) {
        this.power = how;
        onChange.run();
    }

    /**
     * The team's name, or its number.
     */
    public String teamName(int team) {
        String named = teamNames.get(team);
        // Team numbers count from zero, so team 0 is shown as "Team 1".
        return named == null || named.isBlank() ? "Team " + (team + 1) : named;
    }

    /**
     * Call a team as something other than its number; a null or blank name puts the number back.
     */
    void teamName(int team, String name) {
        if (name != null && !name.isBlank()) {
            teamNames.put(team, name);
        } else {
            teamNames.remove(team);
        }
        onChange.run();
    }

    /**
     * Whether a lobby-started tournament was found still in signup on load.
     */
    public boolean abandonedDuringSetup() {
        return abandonedDuringSetup;
    }

    public UUID sourceLobby() {
        return sourceLobby;
    }

    public void sourceLobby(UUID lobby) {
        this.sourceLobby = lobby;
        touched();
    }

    public Phase phase() {
        return phase;
    }

    void phase(Phase now) {
        this.phase = now;
        onChange.run();
    }

    public int doubleOuts() {
        return doubleOuts;
    }

    /**
     * This setter does not run the change callback.
     */
    public void doubleOuts(int howMany) {
        this.doubleOuts = howMany;
    }

    public int round() {
        return round;
    }

    void round(int now) {
        this.round = now;
        onChange.run();
    }

    /**
     * The game-time moment the current phase ends.
     */
    public long phaseEndsAt() {
        return phaseEndsAt;
    }

    void phaseEndsAt(long when) {
        this.phaseEndsAt = when;
        onChange.run();
    }

    public TournamentFormat format() {
        return format;
    }

    void format(TournamentFormat chosen) {
        this.format = chosen;
        onChange.run();
    }

    /**
     * The fighter on the left, or null when there is no pair.
     */
    public TournamentParticipant left() {
        // Also null when a slot is set but no fighter holds it.
        return leftSlot < 0 ? null : bySlot(leftSlot);
    }

    public TournamentParticipant right() {
        return rightSlot < 0 ? null : bySlot(rightSlot);
    }

    void pair(int leftSlot, int rightSlot) {
        this.leftSlot = leftSlot;
        this.rightSlot = rightSlot;
        onChange.run();
    }

    void clearPair() {
        this.leftSlot = -1;
        this.rightSlot = -1;
        onChange.run();
    }

    /**
     * Everyone still in the running.
     */
    public List<TournamentParticipant> stillIn() {
        // A fresh list on each call, in entry order. Changing it does not touch the tournament.
        List<TournamentParticipant> left = new ArrayList<>();
        for (TournamentParticipant one : participants) {
            if (one.inTheRunning()) {
                left.add(one);
            }
        }
        return left;
    }

    /**
     * Whether a team still has anyone to put forward.
     */
    public boolean teamAlive(int team) {
        for (TournamentParticipant one : participants) {
            if (one.team() == team && one.inTheRunning()) {
                return true;
            }
        }
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("kind", kind.name());
        tag.m_128359_("arena", arenaLevel.m_135782_().toString());
        tag.m_128356_("ring", ringCentre.m_121878_());
        tag.m_128359_("phase", phase.name());
        // Written only when set. On load, a missing "lobby" reads back as null.
        if (sourceLobby != null) {
            tag.m_128362_("lobby", sourceLobby);
        }
        tag.m_128405_("round", round);
        tag.m_128405_("doubleOuts", doubleOuts);
        tag.m_128405_("left", leftSlot);
        tag.m_128405_("right", rightSlot);
        tag.m_128405_("nextSlot", nextSlot);
        tag.m_128356_("until", phaseEndsAt);
        tag.m_128359_("power", power.name());
        CompoundTag sides = new CompoundTag();
        // Compound keys are strings, so team numbers are saved as decimal text. Load parses them
        // back and skips any key that is not a number.
        teamNames.forEach((team, name) -> sides.m_128359_(Integer.toString(team), name));
        tag.m_128365_("teamNames", sides);
        ListTag list = new ListTag();
        for (TournamentParticipant one : participants) {
            list.add(one.save());
        }
        tag.m_128365_("entrants", list);
        if (format != null) {
            tag.m_128365_("bracket", format.save());
        }
        return tag;
    }

    /**
     * Null when the tag lacks an id, kind or arena, or the kind or arena cannot be read.
     */
    public static TournamentState load(CompoundTag tag) {
        // Without these three there is nothing to rebuild. Every other field falls back to a
        // default.
        if (!tag.m_128403_("id") || !tag.m_128441_("kind") || !tag.m_128441_("arena")) {
            return null;
        }
        Kind kind;
        try {
            kind = Kind.valueOf(tag.m_128461_("kind"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        ResourceLocation where = ResourceLocation.m_135820_(tag.m_128461_("arena"));
        if (where == null) {
            return null;
        }
        TournamentState state = new TournamentState(tag.m_128342_("id"), kind,
                ResourceKey.m_135785_(Registries.f_256858_, where), BlockPos.m_122022_(tag.m_128454_("ring")));
        // An unknown or missing phase name restarts the tournament at SIGNUP.
        try {
            state.phase = Phase.valueOf(tag.m_128461_("phase"));
        } catch (IllegalArgumentException unknown) {
            state.phase = Phase.SIGNUP;
        }
        state.round = tag.m_128451_("round");
        state.doubleOuts = tag.m_128451_("doubleOuts");
        // A missing slot has to read as -1, not 0, because 0 is a real slot.
        state.leftSlot = tag.m_128441_("left") ? tag.m_128451_("left") : -1;
        state.rightSlot = tag.m_128441_("right") ? tag.m_128451_("right") : -1;
        // Only a starting value. It is raised past every loaded fighter's slot at the end.
        state.nextSlot = tag.m_128451_("nextSlot");
        state.phaseEndsAt = tag.m_128454_("until");
        state.sourceLobby = tag.m_128403_("lobby") ? tag.m_128342_("lobby") : null;
        state.power = TournamentPower.named(tag.m_128461_("power"));
        CompoundTag sides = tag.m_128469_("teamNames");
        for (String key : sides.m_128431_()) {
            try {
                state.teamNames.put(Integer.parseInt(key), sides.m_128461_(key));
            } catch (NumberFormatException ignored) {
            }
        }
        // Type 10 is the NBT compound type, so only compound entries are read. Entries that fail
        // to load are skipped, so their slots can go missing.
        ListTag list = tag.m_128437_("entrants", 10);
        for (int i = 0; i < list.size(); i++) {
            TournamentParticipant one = TournamentParticipant.load(list.m_128728_(i));
            if (one != null) {
                state.participants.add(one);
            }
        }
        // With no "bracket" entry the format stays null, the same way save leaves it out.
        if (tag.m_128441_("bracket")) {
            state.format = TournamentFormat.load(tag.m_128469_("bracket"));
        }
        // A pair naming a fighter that did not load is dropped.
        if (state.leftSlot >= 0 && state.bySlot(state.leftSlot) == null
                || state.rightSlot >= 0 && state.bySlot(state.rightSlot) == null) {
            state.leftSlot = -1;
            state.rightSlot = -1;
        }
        // Tested on the phase as saved. SIGNUP is never rewritten below, so the order of these two
        // steps does not change the result.
        if (state.phase == Phase.SIGNUP && state.sourceLobby != null) {
            state.abandonedDuringSetup = true;
        }
        // A bout cut off by the save resumes between bouts with no pair.
        if (state.phase == Phase.COUNTDOWN || state.phase == Phase.FIGHTING) {
            state.phase = Phase.BETWEEN;
            state.leftSlot = -1;
            state.rightSlot = -1;
            // Clears the clock, so the BETWEEN phase starts with no stale deadline.
            state.phaseEndsAt = 0L;
        }
        // Covers a saved counter that is missing (read as 0) or lower than a loaded slot, so new
        // entrants cannot reuse a slot.
        for (TournamentParticipant one : state.participants) {
            state.nextSlot = Math.max(state.nextSlot, one.slot() + 1);
        }
        return state;
    }
}
