package com.nornelio.dmzsparking.tournament;

/**
 * How strong summoned fighters are made relative to the fight.
 */
public enum TournamentPower {
    /** Matches the opponent's power, or the fighter's own if that is unknown. */
    EVEN(1.0),
    /** Half the fighter's own power. */
    EASY(0.5),
    /** Twice the fighter's own power. */
    HARD(2.0);

    private final double factor;

    TournamentPower(double factor) {
        this.factor = factor;
    }

    /**
     * The power a fighter is given, never below 1 outside EVEN.
     */
    public long scale(long own, long opponent) {
        // EVEN ignores the factor. An opponent power of 0 or less falls back to the fighter's own,
        // which is not raised to 1.
        if (this == EVEN) return opponent > 0 ? opponent : own;
        // EASY with own 3 gives round(1.5) = 2. Own 1 gives round(0.5) = 1. Own 0 is lifted to 1.
        return Math.max(1, Math.round(own * factor));
    }

    /** The setting with this name, or EVEN when there is none. */
    public static TournamentPower named(String what) {
        // The name must match exactly, including case; null or unknown gives EVEN.
        for (TournamentPower one : values()) if (one.name().equals(what)) return one;
        return EVEN;
    }

    public TournamentPower next() {
        // Cycles in declaration order: EVEN, EASY, HARD, then back to EVEN.
        return values()[(ordinal() + 1) % values().length];
    }

    public String label() {
        return switch (this) {
            case EVEN -> "Even";
            case EASY -> "Easy";
            case HARD -> "Hard";
        };
    }
}
