package com.nornelio.dmzsparking.battlepower;

import com.dragonminez.common.quest.Difficulty;

/**
 * TP rewards for roster fights, and the text that explains them.
 *
 * <p>Only a single fight against an opponent at its original strength, above Easy, pays.
 * Tournaments, PvP and fights matched to the player pay nothing.</p>
 */
public final class RosterRewardPolicy {
    private RosterRewardPolicy() {}

    /** Bounds of a base reward. */
    public static final int MIN = 250;
    public static final int MAX = 70_000;

    /** Whether the opponent was matched to the player or fought at its original strength. */
    public enum Basis { MATCHED, ORIGINAL }

    /** The kind of fight. */
    public enum Bout { SINGLE, TOURNAMENT, PVP }

    /**
     * The payout curve: COEFFICIENT · worth^EXPONENT, clamped to {@link #MIN}..{@link #MAX}.
     */
    static final double COEFFICIENT = 80.0;
    static final double EXPONENT = 0.233;

    /**
     * The base reward for an opponent of the given table worth; 0 when it has none.
     */
    public static int base(long tableWorth) {
        // This also keeps pow away from zero and negative worths.
        if (tableWorth <= 0) return 0; // nothing to price

        // Worth 1_000_000 gives 80 × 25 = 2000. Worth 1 gives 80, which is raised to 250.
        return (int) Math.max(MIN, Math.min(MAX, Math.round(COEFFICIENT * Math.pow(tableWorth, EXPONENT))));
    }

    /**
     * What the winner collects: only a single fight at original strength above Easy pays, and Hard
     * applies its TP multiplier, never going below the base.
     */
    public static int reward(Bout bout, Basis basis, Difficulty difficulty, long tableWorth) {
        // A null difficulty pays nothing.
        if (bout != Bout.SINGLE || basis != Basis.ORIGINAL
                || difficulty == null || difficulty == Difficulty.EASY) return 0;

        int pay = base(tableWorth);
        if (difficulty == Difficulty.HARD) {
            // A multiplier below 1 is treated as 1, so Hard never pays less than the base.
            pay = (int) Math.round(pay * Math.max(1.0, difficulty.tpMultiplier()));
        }

        return pay;
    }

    /**
     * Why a fight pays what it does, as text for the player.
     */
    public static String describe(Bout bout, Basis basis, Difficulty difficulty, long tableWorth) {
        if (bout == Bout.TOURNAMENT) return "No TP - tournament";
        if (bout == Bout.PVP) return "No TP";
        if (basis == Basis.MATCHED) return "No TP - matched to you";
        if (difficulty == null) return "No TP";
        if (difficulty == Difficulty.EASY) return "No TP - training";

        int pay = base(tableWorth);
        // The figure shown is the base, before the Hard multiplier.
        return difficulty == Difficulty.HARD ? pay + " TP + Hard bonus" : pay + " TP";
    }
}
