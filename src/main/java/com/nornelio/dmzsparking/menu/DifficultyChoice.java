package com.nornelio.dmzsparking.menu;

import com.dragonminez.common.quest.Difficulty;

import java.util.ArrayList;
import java.util.List;

/**
 * The client side of choosing a DragonMineZ difficulty: which difficulties the
 * menu offers, which state the menu shows, whether a choice may be sent, and
 * whether the multipliers of a difficulty are known.
 * <p>
 * OPEN, the choice can be made. WAITING, a choice was sent and waits for the
 * server. NO_ANSWER, the server did not answer in time and the choice opens
 * again. GUEST, the player cannot choose. ALREADY, a difficulty was already
 * chosen. ACCEPTED, the watched choice was accepted.
 */
public final class DifficultyChoice {
    /**
     * The three difficulties of DragonMineZ, from easiest to hardest.
     */
    public static final List<Difficulty> DMZ_OWN = List.of(
            Difficulty.EASY, Difficulty.NORMAL, Difficulty.HARD);

    /**
     * How long a sent choice waits for the server's answer.
     */
    public static final long ANSWER_WAIT_MS = 5000L;

    /** The states of the difficulty menu. */
    public enum Phase { OPEN, WAITING, NO_ANSWER, GUEST, ALREADY, ACCEPTED }

    private DifficultyChoice() {
    }

    /**
     * The state the menu shows. A chosen difficulty wins over everything else,
     * then a choice waiting for the server, then a guest, then a choice that
     * got no answer.
     */
    public static Phase phase(boolean sentThisOne, boolean watching, boolean waitingServer,
                              boolean noAnswer, boolean gray) {
        // A chosen difficulty is checked first, so a guest who has chosen still sees ALREADY or
        // ACCEPTED.
        if (sentThisOne)
            return watching ? Phase.ACCEPTED : Phase.ALREADY;
        if (waitingServer)
            return Phase.WAITING;
        // Guest is checked after waiting, so a pending send keeps showing WAITING for a guest as
        // well.
        if (gray)
            return Phase.GUEST;
        return noAnswer ? Phase.NO_ANSWER : Phase.OPEN;
    }

    /**
     * The difficulties the menu offers.
     * <p>
     * The given list as it is, or DragonMineZ' own three when it is missing or
     * empty, or holds a null, a duplicate or a value that does not survive the
     * ordinal round trip.
     */
    public static List<Difficulty> options(Difficulty[] difficulties) {
        // The fallback is the shared immutable DMZ_OWN itself, not a copy.
        if (difficulties == null || difficulties.length == 0)
            return DMZ_OWN;
        var out = new ArrayList<Difficulty>(difficulties.length);
        for (var d : difficulties) {
            // One bad entry rejects the whole list in favour of the fallback, instead of just
            // being dropped; fromOrdinal must map each value's ordinal back to that same value.
            if (d == null || out.contains(d) || Difficulty.fromOrdinal(d.ordinal()) != d)
                return DMZ_OWN;
            out.add(d);
        }
        // The returned list is immutable, so callers cannot change the menu's options.
        return List.copyOf(out);
    }

    /** Whether a sent choice has waited too long for an answer. */
    public static boolean timedOut(long sentAt, long now) {
        // The wait ends exactly at 5000 ms: sent at 1000, the choice times out at 6000 but not at
        // 5999. If the clock runs backwards the difference is negative and the choice never times
        // out.
        return now - sentAt >= ANSWER_WAIT_MS;
    }

    /**
     * Whether confirm may send the picked difficulty: only with one picked, and
     * only while the menu is open or got no answer.
     */
    public static boolean maySend(Phase phase, Difficulty chosen) {
        return chosen != null && (phase == Phase.OPEN || phase == Phase.NO_ANSWER);
    }

    /**
     * Whether the multipliers of a difficulty are known.
     * <p>
     * NORMAL's always are; the others of DragonMineZ' three only once the
     * server's config has been synced.
     */
    public static boolean known(Difficulty difficulty, boolean overHandshaked) {
        // && binds before ||, so NORMAL is known without the config, and an enum value outside the
        // three is never known.
        return difficulty == Difficulty.NORMAL
                || overHandshaked && DMZ_OWN.contains(difficulty);
    }

    /**
     * A multiplier as text, whole numbers without decimals, or "?" when it is
     * unknown, not finite or negative.
     */
    public static String multiplier(boolean known, double value) {
        if (!known || !Double.isFinite(value) || value < 0.0)
            return "?";
        // 2.0 reads "2" and 0.75 reads "0.75"; -0.0 passes the check above and reads "0".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Checks the rules above; returns what is wrong, empty when all hold. */
    public static String probe() {
        var problems = new StringBuilder();
        if (!DMZ_OWN.equals(List.of(Difficulty.EASY, Difficulty.NORMAL, Difficulty.HARD)))
            problems.append("the fallback is not DragonMineZ' three in its order; ");

        var easy = Difficulty.EASY;
        var normal = Difficulty.NORMAL;
        var hard = Difficulty.HARD;
        // Each row holds an input and the list it must give. An input equal to DMZ_OWN passes by
        // equality, and {hard, easy} keeps its own order.
        Object[][] lists = {
                {null,                                    DMZ_OWN},
                {new Difficulty[0],                       DMZ_OWN},
                {new Difficulty[] {easy, normal, hard},   DMZ_OWN},
                {new Difficulty[] {hard, easy},           List.of(hard, easy)},
                {new Difficulty[] {easy, null, hard},     DMZ_OWN},
                {new Difficulty[] {easy, easy, hard},     DMZ_OWN}
        };
        for (var l : lists) {
            var got = options((Difficulty[]) l[0]);
            if (!got.equals(l[1]))
                problems.append("DragonMineZ' menu list ")
                        .append(l[0] == null ? "null" : List.of((Difficulty[]) l[0]))
                        .append(" gives ").append(got).append(" instead of ").append(l[1]).append("; ");
        }
        // The enum's own values are offered as they are.
        if (!options(Difficulty.values()).equals(List.of(Difficulty.values())))
            problems.append("the enum's own values ").append(List.of(Difficulty.values()))
                    .append(" are not offered as they are; ");
        // Extra enum values must stay unknown even once the config is synced.
        for (var extra : Difficulty.values())
            if (!DMZ_OWN.contains(extra) && known(extra, true))
                problems.append(extra).append(" claims to know its numbers; ");
        // Each value must survive the ordinal round trip of DragonMineZ' packet.
        for (var option : Difficulty.values())
            if (Difficulty.fromOrdinal(option.ordinal()) != option)
                problems.append(option).append(" does not survive DragonMineZ' packet; ");

        Object[][] numbers = {
                {true,  2.0,                 "2"},
                {true,  1.0,                 "1"},
                {true,  0.75,                "0.75"},
                {true,  1.25,                "1.25"},
                {true,  0.5,                 "0.5"},
                {true,  0.0,                 "0"},
                {false, 2.0,                 "?"},
                {false, 1.0,                 "?"},
                {true,  Double.NaN,          "?"},
                {true,  Double.POSITIVE_INFINITY, "?"},
                {true,  -1.0,                "?"}
        };
        for (var n : numbers) {
            var got = multiplier((boolean) n[0], (Double) n[1]);
            if (!got.equals(n[2]))
                problems.append("a multiplier ").append(n[1]).append(" known=").append(n[0])
                        .append(" reads '").append(got).append("' instead of '").append(n[2]).append("'; ");
        }
        if (!known(Difficulty.NORMAL, false) || known(Difficulty.EASY, false) || known(Difficulty.HARD, false)
                || !known(Difficulty.EASY, true) || !known(Difficulty.HARD, true))
            problems.append("the numbers count as known without the server's config, or not with it; ");

        // The columns are sentThisOne, watching, waitingServer, noAnswer and gray, followed by the
        // expected phase.
        Object[][] phases = {
                {true,  true,  false, false, false, Phase.ACCEPTED},
                {true,  true,  true,  false, false, Phase.ACCEPTED},
                {true,  false, false, false, false, Phase.ALREADY},
                {true,  false, false, false, true,  Phase.ALREADY},
                {false, true,  true,  false, false, Phase.WAITING},
                {false, true,  true,  false, true,  Phase.WAITING},
                {false, true,  false, false, true,  Phase.GUEST},
                {false, true,  false, true,  true,  Phase.GUEST},
                {false, true,  false, true,  false, Phase.NO_ANSWER},
                {false, true,  false, false, false, Phase.OPEN},
                {false, false, false, false, false, Phase.OPEN}
        };
        for (var ph : phases) {
            var got = phase((boolean) ph[0], (boolean) ph[1], (boolean) ph[2], (boolean) ph[3], (boolean) ph[4]);
            if (got != ph[5])
                problems.append("chosen=").append(ph[0]).append(" watched=").append(ph[1])
                        .append(" waiting=").append(ph[2]).append(" unanswered=").append(ph[3])
                        .append(" guest=").append(ph[4]).append(" shows ").append(got)
                        .append(" instead of ").append(ph[5]).append("; ");
        }

        // These two calls pin the exact edge of ANSWER_WAIT_MS: 4999 ms must not time out, and
        // 5000 must.
        if (timedOut(1000L, 5999L) || !timedOut(1000L, 6000L))
            problems.append("a sent choice runs out of time at the wrong moment; ");

        for (var phase : Phase.values()) {
            var may = phase == Phase.OPEN || phase == Phase.NO_ANSWER;
            // A null difficulty must never be sent, whatever the phase.
            if (maySend(phase, Difficulty.HARD) != may || maySend(phase, null))
                problems.append("confirm sends in ").append(phase).append(" when it should ")
                        .append(may ? "" : "not ").append("; ");
        }

        return problems.toString();
    }
}
