package com.nornelio.dmzsparking.form.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The saved states of running shots, one per player, each with a deadline in
 * server ticks. A state is handed out only once, so it is written back only
 * once, whichever way the shot ends.
 *
 * <p>The state is generic so that the rules can be checked away from Minecraft.
 */
public final class ShotLedger<S> {

    private record Entry<S>(S before, long deadline) {
    }

    private final Map<UUID, Entry<S>> open = new HashMap<>();

    /**
     * Registers a shot, or does nothing and returns {@code false} when the key
     * already has one: the first saved state is the one that stands.
     */
    public boolean begin(UUID id, S before, long deadline) {
        // When an entry exists, its state and deadline stay as they were.
        return open.putIfAbsent(id, new Entry<>(before, deadline)) == null;
    }

    /** Whether a shot is open for this key. */
    public boolean holds(UUID id) {
        return open.containsKey(id);
    }

    /**
     * Removes the shot and hands over its saved state, or returns {@code null}
     * when there is none. A second call on the same key is always {@code null}.
     */
    public S end(UUID id) {
        // The single place a saved state leaves the ledger. Removing it is what makes a second
        // call return null.
        Entry<S> entry = open.remove(id);
        return entry == null ? null : entry.before();
    }

    /** The keys whose deadline has passed by the server tick {@code now} - without ending them. */
    public List<UUID> due(long now) {
        List<UUID> out = new ArrayList<>();
        open.forEach((id, e) -> {
            // Inclusive: a deadline of 100 is due at tick 100. due does not remove, so an unended
            // key is reported again on every later call.
            if (now >= e.deadline()) {
                out.add(id);
            }
        });
        return out;
    }

    /** Every key with an open shot, as a copy. */
    public List<UUID> ids() {
        // A copy, so the caller can end entries while looping over it.
        return new ArrayList<>(open.keySet());
    }

    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        UUID player = new UUID(0, 1);
        UUID other = new UUID(0, 2);
        // The ledger gets clones, so later writes to state never reach the saved copy.
        int[] original = {6000, 0, 17, 0, 0};
        // The restoration is checked through every way a shot can end.
        for (String way : List.of("done", "deadline", "logout", "world change", "server stop", "failure")) {
            int[] state = original.clone();
            ShotLedger<int[]> ledger = new ShotLedger<>();
            if (!ledger.begin(player, state.clone(), 100)) {
                wrong.add(way + ": the first shot was refused");
            }
            // Plays the world being changed while the shot runs.
            state[0] = 6000;
            state[1] = 1;
            state[2] = 99;
            state[3] = 2;
            state[4] = 1;
            if (ledger.begin(player, state.clone(), 200)) {
                wrong.add(way + ": a second shot was taken over the first");
            }
            if (!ledger.due(99).isEmpty()) {
                wrong.add(way + ": due before its deadline");
            }
            // The keys each way out would end. Done, logout, world change and failure name the
            // player directly.
            List<UUID> leaving = way.equals("deadline") ? ledger.due(100)
                    : way.equals("server stop") ? ledger.ids()
                    : List.of(player);
            if (leaving.size() != 1 || !leaving.contains(player)) {
                wrong.add(way + ": the way out does not find the shot");
            }
            if (ledger.end(other) != null || !ledger.holds(player)) {
                wrong.add(way + ": another player's end touched this shot");
            }
            // Every way out writes back through the same single end.
            for (UUID id : leaving) {
                int[] taken = ledger.end(id);
                if (taken != null) {
                    System.arraycopy(taken, 0, state, 0, state.length);
                }
            }
            if (!Arrays.equals(state, original)) {
                wrong.add(way + ": the state is not back as it was");
            }
            if (ledger.end(player) != null || ledger.holds(player) || !ledger.due(1000).isEmpty()) {
                wrong.add(way + ": the state would be restored twice");
            }
            // Ending frees the key for a new shot.
            if (!ledger.begin(player, state.clone(), 300)) {
                wrong.add(way + ": a new shot is refused after the old one ended");
            }
        }
        // A shot past its deadline stays held until it is ended.
        ShotLedger<int[]> forgotten = new ShotLedger<>();
        // due(10) with a deadline of 10 also checks that the deadline is inclusive.
        forgotten.begin(player, original.clone(), 10);
        if (forgotten.due(10).isEmpty() || !forgotten.holds(player)) {
            wrong.add("an unended shot does not stay held");
        }
        return wrong;
    }
}
