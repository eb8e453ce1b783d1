package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.quest.Difficulty;

/**
 * How strong the roster fighter is in a PvE match. The {@link Difficulty} is chosen
 * separately.
 */
public enum Strength {
    MATCHED("Matched"),
    ORIGINAL("Original");

    private final String label;

    Strength(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /** The strength from its name; stray input means {@link #MATCHED}. */
    public static Strength named(String name) {
        for (Strength s : values()) {
            // Matches the exact, case-sensitive constant name, not the label. "Original" and null
            // both give MATCHED.
            if (s.name().equals(name)) return s;
        }
        return MATCHED;
    }

    /** The difficulty from its name; stray input means {@link Difficulty#NORMAL}. */
    public static Difficulty difficultyNamed(String name) {
        // The same exact-name rule applies. null or a differently cased name gives NORMAL.
        for (Difficulty d : Difficulty.values()) {
            if (d.name().equals(name)) return d;
        }
        return Difficulty.NORMAL;
    }
}
