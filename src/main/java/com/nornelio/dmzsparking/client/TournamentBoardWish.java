package com.nornelio.dmzsparking.client;

/**
 * Remembers that the player asked for the tournament board, until the wish is taken once.
 */
public final class TournamentBoardWish {

    /**
     * The flag is static, so the whole client shares one wish. Setting it twice before a take
     * still gives a single true.
     */
    private static boolean wanted;

    private TournamentBoardWish() {}

    /** Marks the board as wanted. */
    public static void set() { wanted = true; }

    /** Returns whether the board was wanted, and clears the wish. */
    public static boolean take() {
        // The flag is read and then cleared, so each wish is honoured at most once.
        boolean was = wanted;
        wanted = false;
        return was;
    }
}
