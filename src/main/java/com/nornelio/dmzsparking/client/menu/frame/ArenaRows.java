package com.nornelio.dmzsparking.client.menu.frame;

/**
 * The arena page's rows: which modes it offers, and whether each of them is open.
 */
public final class ArenaRows {
    /**
     * Each key is a lang key segment, so renaming one breaks the text lookups built from it.
     */
    public enum Mode {
        ROSTER("roster"),
        PLAYER("player"),
        TOURNAMENT("tournament"),
        ORGANISE("organise");

        /** The lang key segment: {@code gui.dmzsparking.frame.arena.mode.<key>}. */
        public final String key;

        Mode(String key) {
            this.key = key;
        }
    }

    public record Row(Mode mode, boolean open) {
    }

    private ArenaRows() {
    }

    /**
     * The rows as they are now, top to bottom.
     *
     * @param parked   the arena is parked; every row is closed then
     * @param tourney  a tournament exists
     * @param operator the player is an operator
     */
    public static java.util.List<Row> rows(boolean parked, boolean tourney, boolean operator) {
        java.util.List<Row> out = new java.util.ArrayList<>();
        out.add(new Row(Mode.ROSTER, !parked));
        out.add(new Row(Mode.PLAYER, !parked));
        if (tourney) {
            out.add(new Row(Mode.TOURNAMENT, !parked));
        }
        if (operator) {
            out.add(new Row(Mode.ORGANISE, !parked));
        }
        return out;
    }

    /** Checks every combination of inputs and returns what was wrong. */
    public static java.util.List<String> selfTest() {
        java.util.List<String> complaints = new java.util.ArrayList<>();
        // The three bits of 0 to 7 cover all eight input combinations once.
        for (int bits = 0; bits < 8; bits++) {
            boolean parked = (bits & 1) != 0;
            boolean tourney = (bits & 2) != 0;
            boolean operator = (bits & 4) != 0;
            var rows = rows(parked, tourney, operator);
            String c = "arena page (parked " + parked + ", tournament " + tourney
                    + ", operator " + operator + "): ";
            if (rows.size() < 2 || rows.get(0).mode() != Mode.ROSTER
                    || rows.get(1).mode() != Mode.PLAYER) {
                complaints.add(c + "roster and player rows must always lead");
            }
            if (rows.stream().anyMatch(r -> r.mode() == Mode.TOURNAMENT) != tourney) {
                complaints.add(c + "tournament row must show exactly while a tournament exists");
            }
            if (rows.stream().anyMatch(r -> r.mode() == Mode.ORGANISE) != operator) {
                complaints.add(c + "organise row must show exactly for operators");
            }
            // Fails if any row's open flag equals parked, i.e. open while parked or closed while
            // not.
            if (rows.stream().anyMatch(r -> r.open() == parked)) {
                complaints.add(c + "a row's door must be open exactly when the arena is not "
                        + "parked");
            }
        }
        // Empty when every combination passed. Each failed check adds one line naming its inputs.
        return complaints;
    }
}
