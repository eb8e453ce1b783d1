package com.nornelio.dmzsparking.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout decisions for the dialog UI, kept free of rendering so they can be self-tested.
 */
public final class UiFit {
    private UiFit() {
    }

    /**
     * The question left waiting after a packet: nothing when closing, otherwise the new packet
     * if it belongs behind the character, else nothing.
     */
    public static <T> T pendingAfter(T pending, T packet, boolean close, boolean behindCharacter) {
        // The waiting question is never kept. The result is either the new packet or nothing.
        if (close) {
            return null;
        }
        return behindCharacter ? packet : null;
    }

    /**
     * How many companion rows of height {@code row} fit into {@code room}, at most
     * {@code entries}. No row height, no rows.
     */
    public static int companionRows(int entries, float room, float row) {
        // For example, room 50 and row 11 give floor(4.54) = 4, capped at entries. A negative room
        // gives 0.
        return row <= 0 ? 0 : Math.max(0, Math.min(entries, (int) Math.floor(room / row)));
    }

    /**
     * Width for a companion's name. Returns {1, width} when the name shares the row with state
     * and owner, {0, width} when it does not.
     */
    public static int[] companionName(int room, int name, int state, int owner) {
        // Worked cases with state 30 and owner 40: room 200 gives {1, 60}. Room 100 gives {1, 30},
        // because 30 is at least 24. Room 80 leaves only 10, so the result is {0, max(12, 50)} =
        // {0, 50}.
        if (name + state + owner <= room) {
            return new int[]{1, name};
        }
        if (owner > 0 && room - state - owner >= 24) {
            return new int[]{1, room - state - owner};
        }
        // A name on its own row is never narrower than 12.
        return new int[]{0, Math.max(12, room - state)};
    }

    /**
     * Rows cut to a maximum; {@code cut} tells whether rows were dropped.
     */
    public record Cut<T>(List<T> rows, boolean cut) {}

    public static <T> Cut<T> cut(List<T> rows, int max) {
        // A max of zero or below means no limit. The cut list is a subList view of the given rows.
        if (max > 0 && rows.size() > max) {
            return new Cut<>(rows.subList(0, max), true);
        }
        return new Cut<>(rows, false);
    }

    /** Checks the rules above; returns a description of every one that fails. */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        if (pendingAfter("old", "close", true, true) != null
                || pendingAfter("old", "close", true, false) != null) {
            wrong.add("start question: CLOSE left the waiting question");
        }
        if (!"new".equals(pendingAfter("old", "new", false, true))
                || pendingAfter("old", "new", false, false) != null) {
            wrong.add("start question: a new question did not replace or open");
        }
        if (companionRows(9, 50f, 11f) != 4 || companionRows(2, 50f, 11f) != 2
                || companionRows(3, 5f, 11f) != 0) {
            wrong.add("companion rows do not follow the room");
        }
        // One row while everything fits or the owner leaves enough room; two rows otherwise.
        if (companionName(200, 60, 30, 40)[1] != 60 || companionName(100, 60, 30, 40)[1] != 30
                || companionName(80, 60, 30, 40)[0] != 0 || companionName(80, 60, 30, 40)[1] != 50) {
            wrong.add("companion row width does not follow the room");
        }
        List<String> rows = List.of("a", "b", "c", "d", "e", "f", "g");
        UiFit.Cut<String> cut = cut(rows, 3);
        if (!cut.rows().equals(List.of("a", "b", "c")) || !cut.cut()) {
            wrong.add("board rows: seven cut to " + cut.rows() + ", dots " + cut.cut());
        }
        if (!cut(rows.subList(0, 4), 3).cut() || cut(rows.subList(0, 3), 3).cut()
                || !cut(rows.subList(0, 3), 3).rows().equals(List.of("a", "b", "c"))
                || cut(List.of(), 3).cut() || !cut(List.of(), 3).rows().isEmpty()) {
            wrong.add("board rows: the edge at three rows is not where the dots begin");
        }
        return wrong;
    }
}
