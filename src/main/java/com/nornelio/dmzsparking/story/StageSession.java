package com.nornelio.dmzsparking.story;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The live state of one stage's battlefield: who holds it, and who waits their turn.
 *
 * <p>The session keeps a small ownership field so a second party cannot throw itself
 * onto a fight already in progress, and a FIFO {@link #queue} of the parties waiting
 * their turn.
 *
 * <p>A reservation nobody approaches expires after {@link #RESERVE_TICKS}; a fight
 * with no party presence is abandoned after {@link #ABANDON_TICKS}.
 */
public final class StageSession {

    /** Free ground, ground reserved for a party, or a fight in progress. */
    public enum State { FREE, RESERVED, FIGHTING }

    /** Reservation floor: an untapped reservation is released after one minute. */
    public static final long RESERVE_TICKS = 1200L;

    /** Abandonment floor: a fight with the whole party absent is closed after one minute. */
    public static final long ABANDON_TICKS = 1200L;

    /**
     * One session object per stage id, reused across fights; only the fields below change between
     * them.
     */
    private final String stageId;
    private State state = State.FREE;
    /**
     * A fresh random id for each reservation or straight engage, null while FREE. Actors whose
     * session id no longer matches any stage are treated as orphans and removed.
     */
    private UUID sessionId;
    private UUID controller;
    private final Set<UUID> members = new LinkedHashSet<>();
    /**
     * Set when a session starts and kept when a reservation turns into a fight, so it measures
     * from the first hold.
     */
    private long since;
    private long lastPresence;
    private UUID waitingActor;

    /** Parties waiting for a free stage, in arrival order. */
    private final Deque<UUID> queue = new ArrayDeque<>();

    public StageSession(String stageId) { this.stageId = stageId; }

    public String stageId() { return stageId; }
    public State state() { return state; }
    public UUID sessionId() { return sessionId; }
    /**
     * A copy, so callers cannot change membership without going through reserve, fight or
     * refreshMembers.
     */
    public Set<UUID> members() { return Set.copyOf(members); }
    public UUID controller() { return controller; }
    public long since() { return since; }

    /** The waiting entity's uuid for this stage, or null. */
    public UUID waitingActor() { return waitingActor; }
    public void setWaitingActor(UUID actor) { this.waitingActor = actor; }

    /** Whether {@code player} is involved in this stage's current battle. */
    public boolean owns(UUID player) {
        return state != State.FREE && members.contains(player);
    }

    /**
     * Take hold of the free stage ground for a party. Fails unless {@link State#FREE}.
     * No battle has begun yet: the fight opens only with {@link #fight}.
     */
    public boolean reserve(UUID controller, List<UUID> party, long now) {
        // Only from FREE. A held stage cannot be re-reserved or taken over; it must expire or be
        // freed first.
        if (state != State.FREE || controller == null || party == null || party.isEmpty()) return false;
        this.state = State.RESERVED;
        this.sessionId = UUID.randomUUID();
        this.controller = controller;
        this.members.clear();
        this.members.addAll(party);
        this.since = now;
        // Reset so abandonment is not measured from an earlier session's last presence.
        this.lastPresence = now;
        this.waitingActor = null;
        return true;
    }

    /** Mark the battle as begun. Fails if a fight is already in progress. */
    public boolean fight(UUID controller, List<UUID> party, long now) {
        // Accepts FREE or RESERVED. From RESERVED the reservation's session id and start are kept,
        // while controller and party may differ from the reserving ones.
        if (state == State.FIGHTING || controller == null || party == null || party.isEmpty()) return false;
        // A straight engage (no reservation) starts a new session now.
        if (state == State.FREE) { this.sessionId = UUID.randomUUID(); this.since = now; }
        this.state = State.FIGHTING;
        this.controller = controller;
        this.members.clear();
        this.members.addAll(party);
        this.lastPresence = now;
        this.waitingActor = null;
        return true;
    }

    /** Release the stage entirely. */
    public void free() {
        // since and lastPresence are left stale; reservationExpired and abandoned check the state
        // first, so stale values are never read.
        this.state = State.FREE;
        this.sessionId = null;
        this.controller = null;
        this.members.clear();
        this.waitingActor = null;
    }

    /**
     * Free the stage only if nobody of the holding party remains.
     *
     * @return true if the stage was freed
     */
    public boolean freeIfNobodyLeft(List<UUID> remaining) {
        if (state == State.FREE) return false;
        // A null list counts as nobody left.
        if (remaining != null && !remaining.isEmpty()) return false;
        free();
        return true;
    }

    /** A reservation nobody approaches expires on the absolute floor. */
    public boolean reservationExpired(long now) {
        // Reserved at 1000, this is false at 2199 and true from 2200 on.
        return state == State.RESERVED && now - since >= RESERVE_TICKS;
    }

    /** Mark that a party member is present just now. */
    public void present(long now) { lastPresence = now; }

    /** Whether a fight has seen no party presence for {@link #ABANDON_TICKS}. */
    public boolean abandoned(long now) {
        // Present last at 5000, the fight counts as abandoned from 6200 on.
        return state == State.FIGHTING && now - lastPresence >= ABANDON_TICKS;
    }

    /**
     * Re-sync {@link #members} with the controller's party. When the controller is
     * offline, the controller of the first online member takes over; if there is none,
     * the membership is left as it is.
     */
    public void refreshMembers(Predicate<UUID> online,
                               Function<UUID, List<UUID>> partyOf,
                               Function<UUID, UUID> controllerOf) {
        if (state == State.FREE) return;
        UUID effective = controller;
        if (effective == null || !online.test(effective)) {
            effective = null;
            // Members keep insertion order, so the takeover goes to the first online member in the
            // order of the last sync.
            for (UUID u : new ArrayList<>(members)) {
                if (online.test(u)) {
                    effective = controllerOf.apply(u);
                    break;
                }
            }
            if (effective == null) return; // nobody to take over - leave it as it was
            controller = effective;
        }
        // A null or empty party leaves the membership untouched, even after the controller has
        // changed above.
        List<UUID> pl = partyOf.apply(effective);
        if (pl != null && !pl.isEmpty()) {
            members.clear();
            members.addAll(pl);
        }
    }

    // ── the waiting queue ──────────────────────────────────────────────────

    /** Add a party to the queue (idempotent - re-joining keeps one's place in the line). */
    public int enqueue(UUID key) {
        // A linear scan. A key already queued keeps its place, and its current position is
        // returned either way.
        if (!queue.contains(key)) queue.addLast(key);
        return position(key);
    }

    /** 1-based place in the queue, or 0 if not waiting. */
    public int position(UUID key) {
        int i = 1;
        for (UUID k : queue) { if (k.equals(key)) return i; i++; }
        return 0;
    }

    /**
     * An empty queue lets anyone through, even a key that never enqueued.
     */
    public boolean isNext(UUID key) { return queue.isEmpty() || key.equals(queue.peekFirst()); }
    public void dequeue(UUID key) { queue.remove(key); }

    /** Drop every waiter that is no longer waiting. */
    public void prune(Predicate<UUID> stillWaiting) {
        queue.removeIf(k -> !stillWaiting.test(k));
    }

    public int queued() { return queue.size(); }
    public List<UUID> queueSnapshot() { return List.copyOf(queue); }
}
