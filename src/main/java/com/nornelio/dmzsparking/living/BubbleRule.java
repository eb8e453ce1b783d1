package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;

/**
 * Ob eine Textblase gezeigt werden darf, als reine Funktion ohne Minecraft.
 * <ul>
 *   <li>hoert kein Spieler innerhalb von {@link #HEARD} Bloecken zu, schweigt die Blase;</li>
 *   <li>liegt eine offene Blase naeher als {@link #APART}, ist es zu eng;</li>
 *   <li>liegt dieselbe Zeile innerhalb von {@link #SAME} Bloecken, ist sie eine Wiederholung.</li>
 * </ul>
 */
public final class BubbleRule {
    private BubbleRule() {}

    /** Hoerweite eines Spielers in Bloecken. */
    static final double HEARD = 12;

    /** Mindestabstand zwischen zwei Blasen in Bloecken. */
    static final double APART = 8;

    /** Abstand in Bloecken, innerhalb dessen dieselbe Zeile als Wiederholung gilt. */
    static final double SAME = 16;

    /** Entscheidung ueber eine Blase. */
    enum Verdict { SHOW, NOBODY, CROWDED, REPEATED }

    /** Ort einer Blase oder eines Spielers. */
    record Spot(double x, double y, double z) {
        /**
         * Squared distance, so callers compare against squared limits and no square root is
         * needed.
         */
        double distanceSqr(Spot o) {
            double dx = x - o.x, dy = y - o.y, dz = z - o.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /** Eine offene Textblase: Ort und Thema. */
    record Shown(Spot at, String key) {}

    /** Darf das Thema {@code key} am Ort {@code at} sprechen? */
    static Verdict judge(Spot at, String key, List<Spot> players, List<Shown> showing) {
        // With nobody in earshot the check ends before any bubble is looked at, so NOBODY wins
        // over CROWDED and REPEATED.
        if (!heard(at, players)) return Verdict.NOBODY;
        boolean echo = false;
        for (Shown shown : showing) {
            double d = at.distanceSqr(shown.at());
            // Crowding returns at once, even after an earlier echo, so CROWDED beats REPEATED
            // whatever the order of showing. A same-line bubble at 5 blocks is crowded, not
            // repeated. The limit is strict: a bubble at exactly 8 blocks (64 < 64 is false) does
            // not crowd.
            if (d < APART * APART) return Verdict.CROWDED;
            // Inclusive: the same line at exactly 16 blocks (256 <= 256) still counts as a repeat.
            if (d <= SAME * SAME && shown.key().equals(key)) echo = true;
        }
        return echo ? Verdict.REPEATED : Verdict.SHOW;
    }

    /** Steht mindestens ein Spieler in Hoerweite von {@code at}? */
    static boolean heard(Spot at, List<Spot> players) {
        // Inclusive: a player exactly 12 blocks away on any axis, height included, still hears
        // (144 <= 144). An empty player list means nobody hears.
        for (Spot p : players) if (at.distanceSqr(p) <= HEARD * HEARD) return true;
        return false;
    }

    /**
     * Erste sprechbare Zeile der Probierfolge - oder {@code null}, wenn keine kommen darf.
     * Eine wiederholte Zeile laesst die naechste versuchen; jedes andere Nein beendet die Suche.
     */
    static String choose(Spot at, List<String> candidates, List<Spot> players, List<Shown> showing) {
        for (String key : candidates) {
            // NOBODY and CROWDED do not depend on the key, so every later candidate would get the
            // same answer. Only REPEATED is worth trying the next line. An empty candidate list
            // gives null.
            Verdict v = judge(at, key, players, showing);
            if (v == Verdict.SHOW) return key;
            if (v != Verdict.REPEATED) return null;
        }
        return null;
    }

    /**
     * Welche der offenen Blasen eine neue Blase mit {@code key} am Ort {@code at} beendet:
     * die zu nahen und die gleichzeiligen innerhalb von {@link #SAME}, als Indizes in ihrer
     * Reihenfolge.
     */
    static List<Integer> silenced(Spot at, String key, List<Shown> showing) {
        List<Integer> end = new ArrayList<>();
        for (int i = 0; i < showing.size(); i++) {
            Shown s = showing.get(i);
            double d = at.distanceSqr(s.at());
            // These are the same limits as in judge. && binds tighter than ||, so the key matters
            // only within SAME. Anything closer than APART ends whatever its line. Indices come
            // out ascending.
            if (d < APART * APART || d <= SAME * SAME && s.key().equals(key)) end.add(i);
        }
        return end;
    }

    /**
     * Die Zeilen ab {@code rolled} gedreht; {@code last} kommt ans Ende, wenn es mehr als
     * eine Zeile gibt.
     */
    static List<String> order(List<String> lines, int rolled, String last) {
        List<String> out = new ArrayList<>(lines.size());
        int n = lines.size();
        // floorMod keeps a negative or oversized rolled in range: with 3 lines, rolled -1 starts
        // at index 2. An empty list never reaches floorMod, so n = 0 causes no division by zero.
        for (int k = 0; k < n; k++) out.add(lines.get(Math.floorMod(rolled + k, n)));
        // Only the first equal entry moves, and nothing moves if last is absent. Example: k0,k1,k2
        // rolled by 1 gives k1,k2,k0, then k2 goes last, giving k1,k0,k2.
        if (n > 1 && out.remove(last)) out.add(last);
        return out;
    }

    /** Prueft die Regel an festen Faellen und meldet, was falsch ist. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Spot o = new Spot(0, 64, 0);
        List<Spot> near = List.of(new Spot(HEARD, 64, 0));
        expect(wrong, "player at 12", judge(o, "a", near, List.of()), Verdict.SHOW);
        expect(wrong, "player at 12.01",
                judge(o, "a", List.of(new Spot(HEARD + 0.01, 64, 0)), List.of()), Verdict.NOBODY);
        expect(wrong, "no player", judge(o, "a", List.of(), List.of()), Verdict.NOBODY);
        // Hoehenunterschiede zaehlen mit.
        expect(wrong, "player 12 above", judge(o, "a",
                List.of(new Spot(0, 64 + HEARD, 0)), List.of()), Verdict.SHOW);

        expect(wrong, "bubble at 7.99", judge(o, "a", near, List.of(new Shown(new Spot(APART - 0.01, 64, 0), "b"))), Verdict.CROWDED);
        expect(wrong, "bubble at 8", judge(o, "a", near, List.of(new Shown(new Spot(APART, 64, 0), "b"))), Verdict.SHOW);
        expect(wrong, "same line at 16", judge(o, "a", near, List.of(new Shown(new Spot(SAME, 64, 0), "a"))), Verdict.REPEATED);
        expect(wrong, "same line at 16.01", judge(o, "a", near, List.of(new Shown(new Spot(SAME + 0.01, 64, 0), "a"))), Verdict.SHOW);
        expect(wrong, "other line at 10", judge(o, "a", near, List.of(new Shown(new Spot(10, 64, 0), "b"))), Verdict.SHOW);
        expect(wrong, "same line at 5", judge(o, "a", near, List.of(new Shown(new Spot(5, 64, 0), "a"))), Verdict.CROWDED);

        // Echo-Fall: dieselbe Zeile in Reichweite - die Probierfolge sucht die naechste.
        List<Shown> echo = List.of(new Shown(new Spot(HEARD, 64, 0), "a"));
        if (!"b".equals(choose(o, List.of("a", "b"), near, echo))) wrong.add("an echo did not try the next line");
        if (choose(o, List.of("a"), near, echo) != null) wrong.add("a topic with only the echoed line still spoke");
        if (choose(o, List.of("a", "b"), near, List.of(new Shown(new Spot(3, 64, 0), "c"))) != null)
            wrong.add("a crowded line was said");
        if (choose(o, List.of("a", "b"), List.of(), List.of()) != null) wrong.add("a line nobody hears was said");

        List<Shown> around = List.of(
                new Shown(new Spot(4, 64, 0), "x"),       // zu eng
                new Shown(new Spot(14, 64, 0), "a"),      // gleiche Zeile innerhalb von SAME
                new Shown(new Spot(14, 64, 0), "y"),      // andere Zeile - bleibt
                new Shown(new Spot(20, 64, 0), "a"));     // gleiche Zeile, ausserhalb von SAME
        if (!silenced(o, "a", around).equals(List.of(0, 1)))
            wrong.add("an answer ended " + silenced(o, "a", around) + " instead of [0, 1]");
        if (!order(List.of("k0", "k1", "k2"), 1, "k2").equals(List.of("k1", "k0", "k2")))
            wrong.add("line order " + order(List.of("k0", "k1", "k2"), 1, "k2"));
        if (!order(List.of("k0"), 0, "k0").equals(List.of("k0"))) wrong.add("a single line was dropped");

        // Gegenproben: falsche Regeln muessen an diesen Faellen scheitern.
        if (brokenIgnoresDistance(o, "a", near, List.of(new Shown(new Spot(APART - 0.01, 64, 0), "b"))) == Verdict.CROWDED)
            wrong.add("Gegenprobe: a rule blind to distance passed the crowding case");
        if (brokenIgnoresLine(o, "a", near, List.of(new Shown(new Spot(10, 64, 0), "b"))) == Verdict.SHOW)
            wrong.add("Gegenprobe: a rule blind to the line passed the other-line case");
        return wrong;
    }

    /**
     * Records a mismatch under its case name instead of stopping, so one run lists every failing
     * case.
     */
    private static void expect(List<String> wrong, String what, Verdict got, Verdict want) {
        if (got != want) wrong.add(what + ": " + got + " instead of " + want);
    }

    /** Gegenprobe 1: beachtet nur die Hoerweite, nicht den Abstand zu anderen Blasen. */
    private static Verdict brokenIgnoresDistance(Spot at, String key, List<Spot> players, List<Shown> showing) {
        return heard(at, players) ? Verdict.SHOW : Verdict.NOBODY;
    }

    /** Gegenprobe 2: behandelt jede nahe Blase als Wiederholung, gleich welche Zeile. */
    private static Verdict brokenIgnoresLine(Spot at, String key, List<Spot> players, List<Shown> showing) {
        for (Shown s : showing) if (at.distanceSqr(s.at()) <= SAME * SAME) return Verdict.REPEATED;
        return Verdict.SHOW;
    }
}
