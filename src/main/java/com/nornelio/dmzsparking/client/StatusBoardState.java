/*
 * Keeps the latest status board for each of two slots, urgent and normal, with the time it
 * arrived. now hands a board back only while its hold time has not run out, so a board that is
 * never replaced still disappears. A cleared board empties its slot, and every update restarts the
 * slot's clock.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.hud.StatusBoard;

import net.minecraft.Util;

public final class StatusBoardState {

    private static final StatusBoard.Board[] BOARDS = new StatusBoard.Board[2];
    private static final long[] SINCE = new long[2];

    private StatusBoardState() {}

    public static void apply(StatusBoard.Board next) {
        int place = next.urgent() ? 1 : 0;
        BOARDS[place] = next.cleared() ? null : next;
        // The clock restarts even when the board is cleared, so age measures time since the last
        // update of any kind.
        SINCE[place] = Util.m_137550_();
    }

    public static StatusBoard.Board now(boolean urgent) {
        int place = urgent ? 1 : 0;
        StatusBoard.Board board = BOARDS[place];
        return board != null && shown(board, age(urgent)) ? board : null;
    }

    public static long age(boolean urgent) {
        return Util.m_137550_() - SINCE[urgent ? 1 : 0];
    }

    static boolean shown(StatusBoard.Board board, long ageMillis) {
        // hold is multiplied by 50 to reach milliseconds; a countdown also ends 250 ms after its
        // seconds, e.g. 5 seconds with hold 200 gives 5250.
        long hold = board.hold() * 50L;
        if (board.kind() == StatusBoard.Kind.COUNTDOWN)
            hold = Math.min(hold, board.seconds() * 1000L + 250L);
        return ageMillis < hold;
    }

    public static void clear() {
        // SINCE is left as it is; the next apply sets it again.
        BOARDS[0] = null;
        BOARDS[1] = null;
    }
}
