package com.nornelio.dmzsparking.story;

/**
 * The state of one encounter toward one player.
 */
public final class Encounter {

    public enum State {
        /** Its gate is not open yet. */
        LOCKED,
        /** Gate open, not yet accepted. */
        AVAILABLE,
        /** Accepted, not yet resolved. */
        ACTIVE,
        /** Already resolved. */
        RESOLVED
    }

    private Encounter() {}

    /**
     * Order matters: a resolved encounter stays resolved even if its gate is no
     * longer open, and an accepted one is active whatever its gate.
     */
    public static State of(boolean resolved, boolean accepted, boolean gateOpen) {
        // Resolved is checked first, then accepted; only then does the gate decide.
        if (resolved) return State.RESOLVED;
        if (accepted) return State.ACTIVE;
        return gateOpen ? State.AVAILABLE : State.LOCKED;
    }
}
