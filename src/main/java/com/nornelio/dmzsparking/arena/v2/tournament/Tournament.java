package com.nornelio.dmzsparking.arena.v2.tournament;

import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.arena.v2.Participant;
import com.nornelio.dmzsparking.arena.v2.Ring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The elimination tournament: players sign up, the organiser draws the bracket, and the pairings are
 * fought one at a time on the tournament's ring.
 *
 * <p>Saved to the world. A tournament that was running when it was saved comes back paused, and the
 * organiser decides when to go on.
 */
public final class Tournament {

    /** One minute, in ticks. */
    public static final int WALKOVER_TICKS = 20 * 60;
    /** The rest between two fights. */
    public static final int REST_TICKS = 20 * 10;
    /** How long a fight that could not be staged waits before it is tried again. */
    public static final int RETRY_TICKS = 20 * 5;
    /** After this many unfinished meetings of one pairing, the organiser is asked. */
    public static final int HOLD_AFTER = 3;
    /** Default number of places. */
    public static final int DEFAULT_PLACES = 8;
    /** At least this many places. */
    public static final int MIN_PLACES = 2;
    /** At most this many places. */
    public static final int MAX_PLACES = 64;

    /**
     * SIGNUP leads to RUNNING only through close(). RUNNING moves to PAUSED or HELD and comes back
     * through resume() or replayHeld(). DONE is never left once reached.
     */
    public enum Phase { SIGNUP, RUNNING, PAUSED, HELD, DONE }

    /** A signed-up fighter; without a player it is a CPU fighter. */
    public record Entrant(int slot, UUID player, String fighterId, String name) {
        /**
         * A null player marks a CPU entrant; its roster fighter id is what identifies it.
         */
        public boolean cpu() { return player == null; }

        public Participant participant() {
            return cpu() ? new Participant.RosterParticipant(fighterId, null)
                    : new Participant.PlayerParticipant(player);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("slot", slot);
            // A CPU entrant gets no player key, so load() gives it a null player back and it stays
            // a CPU.
            if (player != null) tag.m_128362_("player", player);
            tag.m_128359_("fighter", fighterId);
            tag.m_128359_("name", name);
            return tag;
        }

        static Entrant load(CompoundTag tag) {
            return new Entrant(tag.m_128451_("slot"), tag.m_128403_("player") ? tag.m_128342_("player") : null,
                    tag.m_128461_("fighter"), tag.m_128461_("name"));
        }
    }

    /** The ring the tournament owns; every fight is staged on it. */
    public record RingSpec(ResourceKey<Level> level, BlockPos centre, BlockPos floor,
                           BlockPos spotA, BlockPos spotB, AABB bounds) {
        public static RingSpec of(Ring ring) {
            return new RingSpec(ring.level(), ring.centre(), ring.floor(), ring.spotA(), ring.spotB(), ring.bounds());
        }

        public Ring toRing() { return new Ring(level, centre, floor, spotA, spotB, bounds); }

        public boolean same(Ring ring) {
            // Only the level and the centre are compared, so a ring with other spots or bounds at
            // the same centre still counts as the same.
            return ring != null && ring.level().equals(level) && ring.centre().equals(centre);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("level", level.m_135782_().toString());
            tag.m_128365_("centre", NbtUtils.m_129224_(centre));
            tag.m_128365_("floor", NbtUtils.m_129224_(floor));
            tag.m_128365_("a", NbtUtils.m_129224_(spotA));
            tag.m_128365_("b", NbtUtils.m_129224_(spotB));
            tag.m_128347_("minX", bounds.f_82288_); tag.m_128347_("minY", bounds.f_82289_); tag.m_128347_("minZ", bounds.f_82290_);
            tag.m_128347_("maxX", bounds.f_82291_); tag.m_128347_("maxY", bounds.f_82292_); tag.m_128347_("maxZ", bounds.f_82293_);
            return tag;
        }

        static RingSpec load(CompoundTag tag) {
            ResourceLocation where = ResourceLocation.m_135820_(tag.m_128461_("level"));
            // An unreadable level name makes the whole tournament load return null.
            if (where == null) return null;
            return new RingSpec(ResourceKey.m_135785_(Registries.f_256858_, where),
                    NbtUtils.m_129239_(tag.m_128469_("centre")),
                    NbtUtils.m_129239_(tag.m_128469_("floor")),
                    NbtUtils.m_129239_(tag.m_128469_("a")),
                    NbtUtils.m_129239_(tag.m_128469_("b")),
                    new AABB(tag.m_128459_("minX"), tag.m_128459_("minY"), tag.m_128459_("minZ"),
                            tag.m_128459_("maxX"), tag.m_128459_("maxY"), tag.m_128459_("maxZ")));
        }
    }

    private final UUID id;
    private final RingSpec ring;
    private Phase phase = Phase.SIGNUP;
    private final List<Entrant> entrants = new ArrayList<>();
    /** Slot -> why they are out. Never cleared: elimination happens once. */
    private final Map<Integer, String> out = new LinkedHashMap<>();
    private Bracket bracket;

    // -------- in-flight (runtime) --------
    /** Tick when the pairing was called, {@code -1} while it is not. */
    private long calledAt = -1;
    /** Server tick before which nothing new is called. */
    private long restUntil = 0L;
    /** Server tick before which a failed staging is not retried. */
    private long retryAt = 0L;
    /** The staged match being fought, blank when nothing is on. */
    private String matchId = "";
    /** Replays at the start of the current organiser hold. */
    private int holdBase;
    private String note = "Sign-up is open.";
    /** Signup places the organiser chose. */
    private int places = DEFAULT_PLACES;
    /** Whether open places are to be filled with CPU fighters. Default: yes. */
    private boolean cpuFill = true;
    private Difficulty cpuDifficulty = Difficulty.NORMAL;

    /** Told after anything that is worth writing to the world. */
    private Runnable dirty = () -> {};
    /** How often the next fight would not stage in a row. */
    private int stageFailures;

    public Tournament(Ring ring) { this(UUID.randomUUID(), RingSpec.of(ring)); }

    private Tournament(UUID id, RingSpec ring) {
        this.id = id;
        this.ring = ring;
    }

    /**
     * A null watcher becomes a no-op, so changed() never has to check for null.
     */
    public void watch(Runnable dirty) { this.dirty = dirty == null ? () -> {} : dirty; }

    private void changed() { dirty.run(); }

    public UUID id() { return id; }
    public Phase phase() { return phase; }
    public RingSpec ring() { return ring; }
    /**
     * A copy is returned, so callers cannot change the field behind the tournament's back.
     */
    public List<Entrant> entrants() { return new ArrayList<>(entrants); }
    public Bracket bracket() { return bracket; }
    public String note() { return note; }
    public String matchId() { return matchId; }
    public long calledAt() { return calledAt; }
    public long restUntil() { return restUntil; }
    public long retryAt() { return retryAt; }

    public Entrant entrant(int slot) {
        for (Entrant e : entrants) if (e.slot() == slot) return e;
        return null;
    }

    public Entrant entrantOf(UUID player) {
        // A null player never matches, and CPU entrants have no player, so they are never found
        // here.
        for (Entrant e : entrants) if (player != null && player.equals(e.player())) return e;
        return null;
    }

    public int slotOf(Participant who) {
        if (who instanceof Participant.PlayerParticipant p) {
            Entrant e = entrantOf(p.playerId());
            return e == null ? -1 : e.slot();
        }
        if (who instanceof Participant.RosterParticipant r) {
            // fill() does not reject repeated fighter ids, so one roster fighter can hold several
            // slots. The first such slot that is still in is the one returned.
            for (Entrant e : entrants) {
                if (e.cpu() && e.fighterId().equals(r.fighterId()) && !out.containsKey(e.slot())) return e.slot();
            }
        }
        return -1;
    }

    public boolean isOut(int slot) { return out.containsKey(slot); }
    public String outReason(int slot) { return out.getOrDefault(slot, ""); }

    /** Is this player an entrant still in a tournament that is not over? */
    public boolean binds(UUID player) {
        if (phase == Phase.DONE) return false;
        Entrant e = entrantOf(player);
        return e != null && !out.containsKey(e.slot());
    }

    /** Does the tournament currently hold its ring? */
    public boolean holdsRing() {
        return phase == Phase.RUNNING || phase == Phase.PAUSED || phase == Phase.HELD;
    }

    /**
     * Null before the draw, and also when the bracket has no pairing left.
     */
    public Bracket.Pairing current() { return bracket == null ? null : bracket.next(); }

    public int cpuCount() { int n = 0; for (Entrant e : entrants) n += e.cpu() ? 1 : 0; return n; }

    public int places() { return places; }
    public boolean cpuFill() { return cpuFill; }
    public Difficulty cpuDifficulty() { return cpuDifficulty; }
    public int humanCount() { return entrants.size() - cpuCount(); }
    /** Where the tournament lives: dimension path and ring centre. */
    public String ringLabel() {
        BlockPos c = ring.centre();
        // For a centre at 10 64 -3 in the overworld, this gives "overworld  10 64 -3", with two
        // spaces after the path.
        return ring.level().m_135782_().m_135815_() + "  " + c.m_123341_() + " " + c.m_123342_() + " " + c.m_123343_();
    }

    /**
     * The settings can only be changed before the draw.
     *
     * @return {@code null} on success, otherwise why not.
     */
    public String configure(int places, boolean cpuFill, Difficulty difficulty) {
        if (phase != Phase.SIGNUP) return "The settings are fixed once the draw is made.";
        if (places < MIN_PLACES || places > MAX_PLACES) {
            return "Places must be between " + MIN_PLACES + " and " + MAX_PLACES + ".";
        }
        // Places may never drop below the number already signed up. With 6 in, choosing 4 is
        // refused.
        if (places < entrants.size()) return entrants.size() + " are already in - choose at least "
                + entrants.size() + " places.";
        this.places = places;
        this.cpuFill = cpuFill;
        // A null difficulty falls back to NORMAL.
        this.cpuDifficulty = difficulty == null ? Difficulty.NORMAL : difficulty;
        changed();
        return null;
    }

    /**
     * Remove somebody from the signup before the draw.
     *
     * @return {@code null} on success, otherwise why not.
     */
    public String remove(UUID player) {
        if (phase != Phase.SIGNUP) return "Sign-up is closed - an entrant leaves by withdrawing.";
        if (entrantOf(player) == null) return "Nobody by that name is signed up.";
        // During signup, withdraw() takes the name off the list and renumbers the rest.
        return withdraw(player);
    }

    /**
     * @return {@code null} on success, otherwise the reason shown to the player.
     */
    public String signup(UUID player, String name) {
        if (phase != Phase.SIGNUP) return "Sign-up is closed.";
        if (entrantOf(player) != null) return "You are already signed up.";
        // A new slot is the list size. This only works because renumber() keeps the slots at
        // 0..n-1 with no gaps.
        if (entrants.size() >= places) return "The field is full (" + places + " places).";
        // Players carry an empty fighter id. Names are not checked for repeats.
        entrants.add(new Entrant(entrants.size(), player, "", name));
        changed();
        return null;
    }

    /**
     * Before the draw a pull-out is just a name leaving the list; after the draw it is a forfeit.
     *
     * @return {@code null} on success, otherwise why not.
     */
    public String withdraw(UUID player) {
        Entrant e = entrantOf(player);
        if (e == null) return "You are not in the tournament.";
        if (phase == Phase.SIGNUP) {
            entrants.remove(e);
            // Removing slot 1 from 0,1,2 leaves 0,1, and the old slot 2 becomes 1. Without this,
            // the next signup would reuse slot 2.
            renumber();
            changed();
            return null;
        }
        // After the draw, slots are fixed because the bracket refers to them, so a pull-out only
        // marks the entrant out.
        if (phase == Phase.DONE || out.containsKey(e.slot())) return "You are already out.";
        markOut(e.slot(), "withdrew");
        Bracket.Pairing p = current();
        // If the leaver is in the pairing up now, it is settled at once in favour of the opponent.
        if (p != null && p.has(e.slot())) settleAbsent(List.of(e.slot()));
        changed();
        return null;
    }

    /**
     * Take a set of fighters, usually the CPU roster, as tournament entrants.
     *
     * @param fighterIds roster fighter ids to join
     * @param nameOf resolves a fighter id to its display name
     * @return {@code null} on success, otherwise why they could not join.
     */
    public String fill(List<String> fighterIds, Function<String, String> nameOf) {
        if (phase != Phase.SIGNUP) return "Sign-up is closed.";
        // All or nothing: with 8 places and 6 taken, 3 ids are refused outright and none of them
        // join.
        if (entrants.size() + fighterIds.size() > places) {
            return "Only " + (places - entrants.size()) + " of " + places + " places are left.";
        }
        for (String id : fighterIds) entrants.add(new Entrant(entrants.size(), null, id, nameOf.apply(id)));
        changed();
        return null;
    }

    private void renumber() {
        List<Entrant> again = new ArrayList<>();
        for (int i = 0; i < entrants.size(); i++) {
            Entrant e = entrants.get(i);
            again.add(new Entrant(i, e.player(), e.fighterId(), e.name()));
        }
        entrants.clear();
        entrants.addAll(again);
    }

    /**
     * Close the signup and draw the bracket.
     *
     * @return {@code null} on success, otherwise why not.
     */
    public String close(long seed) {
        if (phase != Phase.SIGNUP) return "Sign-up is already closed.";
        // The bracket is drawn from the slot numbers, not from the entrants themselves.
        if (entrants.size() < 2) return "A tournament needs at least two entrants.";
        List<Integer> slots = new ArrayList<>();
        for (Entrant e : entrants) slots.add(e.slot());
        bracket = Bracket.draw(slots, seed);
        phase = Phase.RUNNING;
        note = "The draw is made.";
        changed();
        return null;
    }

    /**
     * Continue a paused or held tournament.
     *
     * @return {@code null} on success, otherwise why not.
     */
    public String resume() {
        if (phase != Phase.PAUSED && phase != Phase.HELD) return "There is nothing to resume.";
        phase = Phase.RUNNING;
        // Clearing the call and the match makes the referee call the pairing afresh. holdBase is
        // kept, so resuming a held pairing without replayHeld() can hold it again after one more
        // draw.
        calledAt = -1;
        matchId = "";
        note = "Resumed.";
        changed();
        return null;
    }

    public void pause(String why) {
        // Ignored unless running, so pausing a paused, held or finished tournament does nothing.
        if (phase != Phase.RUNNING) return;
        phase = Phase.PAUSED;
        calledAt = -1;
        matchId = "";
        note = why;
        changed();
    }

    /**
     * Allowed from any phase. The bracket and the eliminations stay, and the saved data drops DONE
     * tournaments.
     */
    public void cancel() {
        phase = Phase.DONE;
        note = "The tournament was cancelled.";
        changed();
    }

    // -------- called by the referee --------

    public void called(long now) {
        // Only the first call sets the tick. Repeated calls keep it until it is reset to -1.
        if (calledAt < 0) {
            calledAt = now;
            changed();
        }
    }

    /** Records the match staged for the current pairing. */
    public void staged(String matchId) {
        this.matchId = matchId;
        changed();
    }

    /**
     * Not saved and does not mark the data dirty, so it starts at 0 again after a load.
     */
    public void retryLater(long now) { this.retryAt = now + RETRY_TICKS; }

    /**
     * The result of the staged match: an interruption or a draw has the pairing fought again, a win puts
     * the loser out for good and advances the bracket.
     */
    public void report(String matchId, int winner, boolean aborted, long now) {
        // A report for any other match than the staged one is ignored.
        if (!this.matchId.equals(matchId)) return;
        Bracket.Pairing p = current();
        this.matchId = "";
        this.calledAt = -1;
        // The rest follows every report, including an interruption and a draw.
        this.restUntil = now + REST_TICKS;
        if (p == null) { changed(); return; }

        // An interruption is not reported to the bracket, so it does not count towards the hold.
        if (aborted) {
            note = "The pairing was interrupted and will be fought again.";
            changed();
            return;
        }
        if (winner == -1) {
            bracket.report(p, -1, true);
            // Counts only the draws since holdBase. With holdBase 3, the next hold comes once
            // replays reach 6.
            if (p.replays() - holdBase >= HOLD_AFTER) {
                phase = Phase.HELD;
                note = "Nobody won " + HOLD_AFTER + " times - the organiser decides.";
            } else {
                note = "Nobody won - the pairing is fought again.";
            }
            changed();
            return;
        }
        // There may be no opponent (-1). Then nobody is put out.
        int loser = p.opponentOf(winner);
        if (loser != -1) markOut(loser, "defeated");
        bracket.report(p, winner, false);
        settle(now);
    }

    /**
     * Put everyone absent out and give the current pairing to whoever remains.
     *
     * @param absent the absent slots of the current pairing
     */
    public void settleAbsent(List<Integer> absent) {
        Bracket.Pairing p = current();
        // An empty absent list changes nothing.
        if (p == null || absent.isEmpty()) return;
        // Those already out keep their first reason, for example "withdrew".
        for (int slot : absent) if (!out.containsKey(slot)) markOut(slot, "absent");
        int winner = -1;
        // The last slot of the pairing still in wins. If both are out, the pairing is reported
        // with no winner (-1).
        for (int slot : new int[]{p.a(), p.b()}) if (slot != -1 && !out.containsKey(slot)) winner = slot;
        bracket.report(p, winner, false);
        calledAt = -1;
        matchId = "";
        // No rest is set here, unlike in report(); restUntil keeps its old value.
        settle(0);
    }

    /** A withdrawal during a match in flight: the player is out, the pairing is not settled here. */
    public String withdrawInPlay(UUID player) {
        Entrant e = entrantOf(player);
        if (e == null) return "You are not in the tournament.";
        if (phase == Phase.DONE || out.containsKey(e.slot())) return "You are already out.";
        // The pairing is left for the match's own report to settle.
        markOut(e.slot(), "withdrew");
        changed();
        return null;
    }

    public void hold(String why) {
        // Only a running tournament can be held.
        if (phase != Phase.RUNNING) return;
        phase = Phase.HELD;
        calledAt = -1;
        matchId = "";
        note = why;
        changed();
    }

    /** Counts a failed staging; returns how many failed in a row. */
    public int stagingFailed() { return ++stageFailures; }

    /** A staging that worked resets the failure count. */
    public void stagingWorked() { stageFailures = 0; }

    // -------- administration --------

    /** Try the held pairing once more. The replay count starts over, so the organiser gets a full set of tries. */
    public String replayHeld() {
        if (phase != Phase.HELD) return "No pairing is held.";
        Bracket.Pairing p = current();
        // Replays counted so far become the new base, giving another HOLD_AFTER draws before the
        // next hold.
        this.holdBase = p == null ? 0 : p.replays();
        this.stageFailures = 0;
        phase = Phase.RUNNING;
        calledAt = -1;
        matchId = "";
        note = "The held pairing is fought again.";
        changed();
        return null;
    }

    // -------- internals --------

    private void markOut(int slot, String why) {
        // put() overwrites any earlier reason, which is why callers check isOut first.
        out.put(slot, why);
    }

    private void settle(long now) {
        // The hold and failure counts belong to one pairing, so they start over for the next.
        holdBase = 0;
        stageFailures = 0;
        if (bracket.finished()) {
            phase = Phase.DONE;
            int champion = bracket.champion();
            Entrant e = entrant(champion);
            // The champion slot may not map to an entrant.
            note = e == null ? "The tournament ends without a champion." : e.name() + " wins the tournament!";
        } else {
            Bracket.Pairing next = current();
            note = next == null ? "Next round." : "Next: " + nameOf(next.a()) + " vs " + nameOf(next.b());
        }
        changed();
    }

    public String nameOf(int slot) {
        Entrant e = entrant(slot);
        // "-" for any slot without an entrant, including -1.
        return e == null ? "-" : e.name();
    }

    /** The model for the screens, as seen by the given viewer. */
    public TournamentView view(UUID viewer) {
        List<TournamentView.Entrant> rows = new ArrayList<>();
        for (Entrant e : entrants) {
            rows.add(new TournamentView.Entrant(e.slot(), e.name(), e.cpu(), out.containsKey(e.slot()),
                    out.getOrDefault(e.slot(), ""), e.player()));
        }
        List<List<TournamentView.PairingView>> rounds = new ArrayList<>();
        String current = "";
        if (bracket != null) {
            for (int r = 0; r < bracket.rounds().size(); r++) {
                List<TournamentView.PairingView> round = new ArrayList<>();
                List<Bracket.Pairing> pairings = bracket.rounds().get(r);
                for (int i = 0; i < pairings.size(); i++) {
                    Bracket.Pairing p = pairings.get(i);
                    round.add(new TournamentView.PairingView(p.a(), p.b(), p.winner(), p.replays()));
                    // Identity comparison with the bracket's next pairing. The result reads
                    // round/index, e.g. "1/0", and stays blank when nothing is up.
                    if (p == bracket.next()) current = r + "/" + i;
                }
                rounds.add(round);
            }
        }
        Entrant me = entrantOf(viewer);
        // A viewer who is not an entrant gets slot -1.
        return new TournamentView(phase.name(), rows, rounds, me == null ? -1 : me.slot(), current, note,
                places, cpuFill, cpuDifficulty.name(), humanCount(), cpuCount(), ringLabel());
    }

    // -------- persistence --------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // calledAt, restUntil, retryAt, matchId and stageFailures are not saved. That is why
        // load() turns RUNNING into PAUSED.
        tag.m_128362_("id", id);
        tag.m_128365_("ring", ring.save());
        tag.m_128359_("phase", phase.name());
        ListTag list = new ListTag();
        for (Entrant e : entrants) list.add(e.save());
        tag.m_128365_("entrants", list);
        ListTag outs = new ListTag();
        for (Map.Entry<Integer, String> o : out.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("slot", o.getKey());
            t.m_128359_("why", o.getValue());
            outs.add(t);
        }
        tag.m_128365_("out", outs);
        if (bracket != null) tag.m_128365_("bracket", bracket.save());
        tag.m_128359_("note", note);
        tag.m_128405_("holdBase", holdBase);
        // These key names must stay identical to the ones load() reads, or the settings fall back
        // to their defaults.
        tag.m_128405_("plaetze", places);
        tag.m_128379_("cpu_auffuellen", cpuFill);
        tag.m_128359_("cpu_schwierigkeit", cpuDifficulty.name());
        return tag;
    }

    /** @return the tournament, or {@code null} when what was saved is not good enough to resume. */
    public static Tournament load(CompoundTag tag) {
        // Without an id or a ring there is nothing to resume, so the save is dropped.
        if (!tag.m_128403_("id") || !tag.m_128441_("ring")) return null;
        RingSpec ring = RingSpec.load(tag.m_128469_("ring"));
        if (ring == null) return null;
        Tournament t = new Tournament(tag.m_128342_("id"), ring);
        try {
            // An unknown phase name drops the whole save.
            t.phase = Phase.valueOf(tag.m_128461_("phase"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        // 10 is the compound tag type. A list stored with another type reads as empty.
        ListTag list = tag.m_128437_("entrants", 10);
        for (int i = 0; i < list.size(); i++) t.entrants.add(Entrant.load(list.m_128728_(i)));
        ListTag outs = tag.m_128437_("out", 10);
        for (int i = 0; i < outs.size(); i++) {
            CompoundTag o = outs.m_128728_(i);
            t.out.put(o.m_128451_("slot"), o.m_128461_("why"));
        }
        if (tag.m_128441_("bracket")) t.bracket = Bracket.load(tag.m_128469_("bracket"));
        t.note = tag.m_128461_("note");
        t.holdBase = tag.m_128451_("holdBase");
        // A save without this key keeps the defaults (8, true, NORMAL). The stored count is
        // clamped, so 100 loads as 64 and 0 as 2.
        if (tag.m_128441_("plaetze")) {
            t.places = Math.max(MIN_PLACES, Math.min(MAX_PLACES, tag.m_128451_("plaetze")));
            t.cpuFill = tag.m_128471_("cpu_auffuellen");
            try {
                t.cpuDifficulty = Difficulty.valueOf(tag.m_128461_("cpu_schwierigkeit"));
            } catch (IllegalArgumentException unknown) {
                t.cpuDifficulty = Difficulty.NORMAL;
            }
        }
        // Keeps configure()'s rule after a load: 10 entrants with 8 saved places load as 10.
        t.places = Math.max(t.places, t.entrants.size());

        // A running fight cannot be picked up mid-call because its runtime state was not saved.
        if (t.phase == Phase.RUNNING) {
            t.phase = Phase.PAUSED;
            t.note = "Paused after a restart - the organiser resumes.";
        }
        // Past signup, a tournament without a bracket cannot go on and is dropped.
        if (t.phase != Phase.SIGNUP && t.bracket == null) return null;
        return t;
    }
}
