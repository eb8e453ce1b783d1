package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.quest.Difficulty;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * <p>Everyone waiting for the ring, in one line.</p>
 *
 * <p>A fight against the roster takes ONE fighter and enters the line the moment he does. A
 * fight against another person opens a <b>lobby</b> instead: its host waits alone, a guest
 * joins, both press READY, and only then can it start. A tournament pairing can start as soon
 * as it is in line.</p>
 */
public final class Queue {

    /** The outcome of a queue operation, with a message for the player. */
    public record Result(boolean ok, String message) {
        public static Result yes(String message) { return new Result(true, message); }
        public static Result no(String message) { return new Result(false, message); }
    }

    /**
     * One thing waiting for the ring: a player with a fighter to use, an open lobby, or a
     * tournament pairing.
     */
    public static final class Entry {
        /**
         * A fresh random id for each entry, so byId tells apart two entries with the same owner.
         * Join picks a lobby by this id.
         */
        private final UUID id = UUID.randomUUID();
        private final UUID owner;
        private final Match.Kind kind;
        private final String fighterId;     // chosen at queue time; empty for a lobby
        private final Strength strength;
        private final Difficulty difficulty;
        private final long createdAt;

        // A tournament pairing carries both of its fighters.
        private final Participant first;
        private final Participant second;
        private final String pairingKey;

        // Lobby state.
        private UUID guest;
        private boolean hostReady;
        private boolean guestReady;

        // What each side submitted when it pressed READY; only read while that side is ready.
        private CombatSnapshot hostReadyState;
        private CombatSnapshot guestReadyState;

        private Entry(UUID owner, Match.Kind kind, String fighterId, Strength strength,
                      Difficulty difficulty, long createdAt) {
            // Entries other than tournament pairings have no participants and an empty pairing
            // key.
            this(owner, kind, fighterId, strength, difficulty, createdAt, null, null, "");
        }

        private Entry(UUID owner, Match.Kind kind, String fighterId, Strength strength,
                      Difficulty difficulty, long createdAt, Participant first, Participant second,
                      String pairingKey) {
            this.owner = owner;
            this.kind = kind;
            this.fighterId = fighterId;
            this.strength = strength;
            this.difficulty = difficulty;
            this.createdAt = createdAt;
            this.first = first;
            this.second = second;
            this.pairingKey = pairingKey;
        }

        public Participant first() { return first; }
        public Participant second() { return second; }
        public String pairingKey() { return pairingKey; }

        public UUID id() { return id; }
        public UUID owner() { return owner; }
        public Match.Kind kind() { return kind; }
        public String fighterId() { return fighterId; }
        public Strength strength() { return strength; }
        public Difficulty difficulty() { return difficulty; }
        public long createdAt() { return createdAt; }

        public UUID guest() { return guest; }
        public boolean hostReady() { return hostReady; }
        public boolean guestReady() { return guestReady; }

        /**
         * The state the seat pressed READY with, or {@code null} for someone who is not ready or
         * not seated in this lobby.
         */
        public CombatSnapshot readyState(java.util.UUID who) {
            // The stored state is returned only while the matching flag is set. A state left over
            // from an earlier READY is never handed out.
            if (owner.equals(who)) return hostReady ? hostReadyState : null;
            if (who != null && who.equals(guest)) return guestReady ? guestReadyState : null;
            return null;
        }

        /** Whether {@code who} is the host, the guest, or a player in the pairing. */
        public boolean has(UUID who) {
            // A pairing with no player side has the nil UUID as owner, so only a lookup for that
            // UUID matches it here.
            if (owner.equals(who) || (guest != null && guest.equals(who))) return true;
            // Outside pairings both are null, and instanceof is false for null, so the loop
            // matches nothing.
            for (Participant p : new Participant[]{first, second}) {
                if (p instanceof Participant.PlayerParticipant pp && pp.playerId().equals(who)) return true;
            }
            return false;
        }

        /** A lobby starts only when both sides are ready; the rest are ready by existing. */
        public boolean startable() {
            // Join, kick and leave all clear both flags, so a lobby always needs two fresh READY
            // presses after its guest changes.
            return kind == Match.Kind.PVE_1V1 || kind == Match.Kind.TOURNAMENT_1V1
                    || (guest != null && hostReady && guestReady);
        }
    }

    /** Insertion-ordered, because whoever waited longest steps in first. */
    private final Deque<Entry> entries = new ArrayDeque<>();

    // ------------------------------------------------------------------ lookups

    /** The entry someone is on, or {@code null}. */
    public Entry of(UUID who) {
        // A linear scan in line order. If someone appears in more than one entry, the earliest one
        // is returned.
        for (Entry e : entries) {
            if (e.has(who)) return e;
        }
        return null;
    }

    public Entry byId(UUID id) {
        for (Entry e : entries) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    /** The first entry in line that can start, or {@code null}. */
    public Entry nextStartable() {
        // A lobby that is not ready is skipped, so a later PvE entry or pairing can start ahead of
        // it.
        for (Entry e : entries) {
            if (e.startable()) return e;
        }
        return null;
    }

    /** 1-based position, or 0 for absence. */
    public int position(UUID who) {
        // Every entry ahead counts, whatever its kind. With two entries in front, the answer is 3.
        int i = 0;
        for (Entry e : entries) {
            i++;
            if (e.has(who)) return i;
        }
        return 0;
    }

    /** The open lobbies, in the order they opened. */
    public List<Entry> lobbies() {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.kind == Match.Kind.PVP_1V1) out.add(e);
        }
        return out;
    }

    /** Every entry, in line order. */
    public List<Entry> all() {
        // A copy, so callers can walk it while the line changes.
        return new ArrayList<>(entries);
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    // ------------------------------------------------------------------ commands

    /** Put a player in line for a fight against a roster fighter. */
    public Result enqueuePve(UUID owner, String fighterId, Strength strength, Difficulty difficulty, long now) {
        // Null strength falls back to MATCHED and null difficulty to NORMAL.
        if (of(owner) != null) return Result.no("You are already waiting - leave that first.");
        if (fighterId == null || fighterId.isBlank()) return Result.no("Choose a fighter first.");
        entries.addLast(new Entry(owner, Match.Kind.PVE_1V1, fighterId,
                strength == null ? Strength.MATCHED : strength,
                difficulty == null ? Difficulty.NORMAL : difficulty, now));
        return Result.yes("You are in line for the ring.");
    }

    /** Put a tournament pairing in line, once per pairing key. */
    public Result enqueueTournament(Participant a, Participant b, String pairingKey,
                                    Difficulty difficulty, long now) {
        // Only one waiting entry per pairing key. Nothing here checks whether either player
        // already waits elsewhere.
        if (pairingEntry(pairingKey) != null) {
            return Result.no("That pairing is already in line.");
        }
        // The owner is the first player in the pairing, or the nil UUID when neither side is one.
        UUID owner = new UUID(0, 0);
        for (Participant p : new Participant[]{a, b}) {
            if (p instanceof Participant.PlayerParticipant pp) { owner = pp.playerId(); break; }
        }
        // A pairing always fights at ORIGINAL strength with no chosen fighter id.
        entries.addLast(new Entry(owner, Match.Kind.TOURNAMENT_1V1, "", Strength.ORIGINAL,
                difficulty == null ? Difficulty.NORMAL : difficulty, now, a, b, pairingKey));
        return Result.yes("The pairing is in line.");
    }

    /** The entry waiting for this pairing, or {@code null}. */
    public Entry pairingEntry(String pairingKey) {
        for (Entry e : entries) {
            if (e.kind == Match.Kind.TOURNAMENT_1V1 && e.pairingKey.equals(pairingKey)) return e;
        }
        return null;
    }

    /** Every waiting tournament pairing, in line order. */
    public List<Entry> pairings() {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.kind == Match.Kind.TOURNAMENT_1V1) out.add(e);
        }
        return out;
    }

    /** Open a lobby for a fight against another player. */
    public Result openPvp(UUID owner, long now) {
        if (of(owner) != null) return Result.no("You are already waiting - leave that first.");
        entries.addLast(new Entry(owner, Match.Kind.PVP_1V1, "", Strength.MATCHED, Difficulty.NORMAL, now));
        return Result.yes("Your lobby is open. Wait for a challenger.");
    }

    /** Join an open lobby as its challenger. */
    public Result join(UUID guest, UUID entryId) {
        if (of(guest) != null) return Result.no("You are already waiting - leave that first.");
        Entry e = byId(entryId);
        // byId can also return a PvE entry or a pairing; only a PVP_1V1 entry can be joined.
        if (e == null || e.kind != Match.Kind.PVP_1V1) return Result.no("That lobby is gone.");
        if (e.guest != null) return Result.no("That lobby already has a challenger.");
        e.guest = guest;
        // This clears the flags but not the stored states. Those stay unread until a new READY
        // replaces them.
        e.hostReady = false; e.guestReady = false;
        return Result.yes("You joined. Press READY when you are.");
    }

    /** Press or withdraw READY without a state. */
    public Result setReady(UUID who, boolean ready) {
        return setReady(who, ready, null);
    }

    /**
     * Press or withdraw READY, recording {@code chosen} with the press. Pressing again replaces
     * the recorded state; withdrawing clears it.
     */
    public Result setReady(UUID who, boolean ready, com.nornelio.dmzsparking.arena.v2.CombatSnapshot chosen) {
        Entry e = of(who);
        if (e == null) return Result.no("You are not in a lobby.");
        // of() can return a pairing the player belongs to; those have no READY step.
        if (e.kind != Match.Kind.PVP_1V1) return Result.no("A fight against the roster needs no ready.");
        if (e.guest == null) return Result.no("Wait for a challenger first.");
        // Anyone on the entry who is not the owner is treated as the guest.
        if (e.owner.equals(who)) {
            e.hostReady = ready;
            // With setReady(who, true) and no state, the side is ready but readyState returns null
            // for it.
            e.hostReadyState = ready ? chosen : null;
        } else {
            e.guestReady = ready;
            e.guestReadyState = ready ? chosen : null;
        }
        return Result.yes(ready ? "Ready." : "Not ready.");
    }

    /** The host turns a challenger away. */
    public Result kick(UUID host) {
        Entry e = of(host);
        // A guest calling this is refused, because of() finds his lobby but he is not its owner.
        if (e == null || !e.owner.equals(host)) return Result.no("Only the host can do that.");
        if (e.guest == null) return Result.no("There is nobody to remove.");
        e.guest = null;
        // The host's READY is dropped too, so the next challenger always meets an unready host.
        e.hostReady = false; e.guestReady = false;
        return Result.yes("Challenger removed.");
    }

    /**
     * Leave the line or lobby.
     *
     * @return the entry things changed in, or {@code null} when {@code who} was not anywhere
     */
    public Entry leave(UUID who) {
        Entry e = of(who);
        if (e == null) return null;
        // The owner leaving removes the whole entry, taking any guest with it; so does either
        // player of a tournament pairing.
        if (e.owner.equals(who) || e.kind == Match.Kind.TOURNAMENT_1V1) {
            entries.remove(e);
        } else {
            // A guest leaving a lobby does not end anything: the host waits alone again.
            e.guest = null;
            e.hostReady = false; e.guestReady = false;
        }
        return e;
    }

    /** Drop a particular entry. */
    public boolean remove(Entry e) {
        // Entry does not override equals, so this removes that exact object only.
        return entries.remove(e);
    }

    public void clear() {
        entries.clear();
    }
}
