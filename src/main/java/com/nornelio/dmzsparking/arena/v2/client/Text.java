/*
 * Holds static text helpers shared by the v2 screens: a one-line standing built from a status
 * packet, and compact number formatting.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;

import java.util.Locale;

/** Small shared formatters for the v2 screens. */
final class Text {
    private Text() {}

    static String standing(StatusS2CPacket st) {
        return switch (st.state()) {
            case "QUEUED" -> "In line: #" + st.position();
            // Unlike the PvpScreen version, a lobby standing also shows the queue position.
            case "LOBBY" -> "In a lobby: #" + st.position() + " in line";
            case "FIGHTING" -> "You are fighting";
            default -> st.ringBusy() ? "Ring busy - you would wait" : "Ring free";
        };
    }

    /** 12400 -> 12.4K. */
    static String compact(long value) {
        // Checks the largest unit first and keeps one decimal, so 1_500_000 gives 1.5M; values
        // just under a threshold can round up (999_960 gives 1000.0K), and negatives come back
        // unformatted.
        if (value >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1fB", value / 1e9);
        if (value >= 1_000_000L) return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        if (value >= 1_000L) return String.format(Locale.ROOT, "%.1fK", value / 1e3);
        return String.valueOf(value);
    }
}
