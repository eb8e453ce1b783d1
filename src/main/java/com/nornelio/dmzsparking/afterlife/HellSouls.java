package com.nornelio.dmzsparking.afterlife;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Which saga figures wait in Hell, derived from the player's quest progress.
 */
public final class HellSouls {

    /** Where a figure stands after its quest key has been answered with {@code completed}. */
    public enum State {
        /** Has not been killed yet. */
        ALIVE,
        /** Killed; its quest sends its soul to Hell. */
        DEAD_IN_HELL,
        /**
         * No entry may use this state, because OPEN lists it and check() reports any entry that
         * sets it.
         */
        IMPRISONED,
        PERSONAL_PUNISHMENT,
        /** Out of Hell only while its quest runs. */
        TEMPORARILY_RELEASED,
        REVIVED,
        /**
         * kid_buu takes this state from buu_saga:34, and it keeps him out of inHell.
         */
        REINCARNATED,
        ERASED
    }

    /**
     * {@code figure} takes {@code state} once {@code quest} is completed; a {@code whileRunning}
     * entry applies only while its quest runs and is not completed.
     */
    public record Entry(String figure, String quest, State state, boolean whileRunning) {
        /**
         * Applies once the quest is completed, never merely while it runs.
         */
        Entry(String figure, String quest, State state) { this(figure, quest, state, false); }
    }

    /** Every figure with a quest key. */
    static final List<Entry> ENTRIES = List.of(
            // --- Saiyan Saga ---
            new Entry("raditz",      "saiyan_saga:1",   State.DEAD_IN_HELL),
            new Entry("nappa",       "saiyan_saga:9",   State.DEAD_IN_HELL),
            // --- Frieza Saga ---
            new Entry("guldo",       "frieza_saga:7",   State.DEAD_IN_HELL),
            new Entry("recoome",     "frieza_saga:8",   State.DEAD_IN_HELL),
            new Entry("burter",      "frieza_saga:9",   State.DEAD_IN_HELL),
            new Entry("jeice",       "frieza_saga:9",   State.DEAD_IN_HELL),
            // Frieza dies only as Mecha Frieza.
            new Entry("frieza",      "android_saga:1",  State.DEAD_IN_HELL),
            // --- Androids and Cell Saga ---
            new Entry("king_cold",   "android_saga:2",  State.DEAD_IN_HELL),
            new Entry("cell",        "android_saga:15", State.DEAD_IN_HELL),
            // --- Buu Saga ---
            new Entry("kid_buu",     "buu_saga:34",     State.REINCARNATED),
            // The GT escape lets Nappa out of Hell while it runs.
            new Entry("nappa",       "gt_saga:25",      State.TEMPORARILY_RELEASED, true)
    );

    /** The states no DragonMineZ quest carries yet, with the reason. */
    static final Map<State, String> OPEN = Map.of(
            State.IMPRISONED, "the prison's allocation of souls",
            State.PERSONAL_PUNISHMENT, "the punishment areas (Doku/67 §3, later regions)",
            State.REVIVED, "no DragonMineZ quest revives a villain (Resurrection F is not in 2.2)",
            State.ERASED, "no DragonMineZ quest erases a soul (Zamasu is not in 2.2)"
    );

    private HellSouls() { }

    /** Where every figure stands at {@code completed}'s progress — in {@link #ENTRIES} order. */
    public static Map<String, State> of(Predicate<String> completed) {
        // Nothing counts as running, so a whileRunning entry never applies.
        return of(completed, quest -> false);
    }

    /**
     * Where every figure stands at {@code completed}'s progress while the quests in
     * {@code running} are active. A {@link Entry#whileRunning()} entry only applies to a figure
     * that is dead in Hell, while its quest runs and is not completed.
     */
    public static Map<String, State> of(Predicate<String> completed, Predicate<String> running) {
        Map<String, State> out = new LinkedHashMap<>();
        // Every figure starts ALIVE. putIfAbsent keeps each figure at its first place in ENTRIES,
        // so nappa appears once, after raditz, and the map and inHell follow that order.
        for (Entry e : ENTRIES) out.putIfAbsent(e.figure(), State.ALIVE);
        for (Entry e : ENTRIES) {
            // Completed entries apply in ENTRIES order, so a later completed entry for the same
            // figure overwrites an earlier one. Running-only entries are skipped here.
            if (!e.whileRunning() && completed.test(e.quest())) out.put(e.figure(), e.state());
        }
        // This runs as a separate pass after every completion, so a release only finds figures
        // already dead. With saiyan_saga:9 done and gt_saga:25 running, nappa is
        // TEMPORARILY_RELEASED. Once gt_saga:25 is completed he stays DEAD_IN_HELL. If he never
        // died, he stays ALIVE.
        for (Entry e : ENTRIES) {
            if (e.whileRunning() && out.get(e.figure()) == State.DEAD_IN_HELL
                    && running.test(e.quest()) && !completed.test(e.quest())) {
                out.put(e.figure(), e.state());
            }
        }
        return out;
    }

    /** The figures whose quest has been completed and which therefore wait in Hell. */
    public static List<String> inHell(Predicate<String> completed) {
        return inHell(completed, quest -> false);
    }

    /** The figures in Hell at the given progress and while these quests run — see {@link #of}. */
    public static List<String> inHell(Predicate<String> completed, Predicate<String> running) {
        List<String> out = new ArrayList<>();
        // IMPRISONED and PERSONAL_PUNISHMENT count as in Hell. TEMPORARILY_RELEASED, REINCARNATED,
        // REVIVED and ERASED do not.
        of(completed, running).forEach((figure, state) -> {
            // imprisoned and personally punished souls are in Hell too
            if (state == State.DEAD_IN_HELL || state == State.IMPRISONED
                    || state == State.PERSONAL_PUNISHMENT) {
                out.add(figure);
            }
        });
        return out;
    }

    /**
     * Checks the decision table; returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // fresh progress: nobody waits in Hell
        Map<String, State> fresh = of(quest -> false);
        if (fresh.values().stream().anyMatch(s -> s != State.ALIVE)) {
            wrong.add("a fresh player's file holds a soul that is not alive");
        }

        // Raditz' quest does not end Nappa
        Map<String, State> raditz = of(Set.of("saiyan_saga:1")::contains);
        if (raditz.get("raditz") != State.DEAD_IN_HELL || raditz.get("nappa") != State.ALIVE) {
            wrong.add("after Raditz' quest the file says raditz " + raditz.get("raditz")
                    + ", nappa " + raditz.get("nappa"));
        }

        // Kid Buu is reincarnated and not in Hell
        Map<String, State> buu = of(Set.of("buu_saga:34")::contains);
        if (buu.get("kid_buu") != State.REINCARNATED
                || inHell(Set.of("buu_saga:34")::contains).contains("kid_buu")) {
            wrong.add("Kid Buu is not reincarnated, or stands in Hell");
        }

        // one quest, two souls
        if (!inHell(Set.of("frieza_saga:9")::contains).equals(List.of("burter", "jeice"))) {
            wrong.add("one quest does not end both Burter and Jeice");
        }

        // Frieza survives Namek
        if (inHell(Set.of("frieza_saga:15", "frieza_saga:16")::contains).contains("frieza")) {
            wrong.add("Frieza is in Hell after Namek - he dies only as Mecha Frieza");
        }

        // Nappa is out of Hell while the GT escape runs, and back once it is done
        Predicate<String> nappaDead = Set.of("saiyan_saga:9")::contains;
        Predicate<String> escape = Set.of("gt_saga:25")::contains;
        // Nappa needs his death quest completed and the escape running to count as released.
        if (of(nappaDead, escape).get("nappa") != State.TEMPORARILY_RELEASED
                || inHell(nappaDead, escape).contains("nappa")) {
            wrong.add("Nappa is not out of Hell while the GT escape runs");
        }
        if (of(Set.of("saiyan_saga:9", "gt_saga:25")::contains, escape).get("nappa")
                != State.DEAD_IN_HELL) {
            wrong.add("Nappa is not back in Hell once the GT escape is done");
        }
        // without a death there is no release
        if (of(quest -> false, escape).get("nappa") != State.ALIVE) {
            wrong.add("the GT escape lets out a Nappa who never died");
        }

        // no entry may use an open state
        for (Entry e : ENTRIES) {
            // A state in OPEN must not appear in ENTRIES.
            if (OPEN.containsKey(e.state())) {
                wrong.add(e.figure() + " is set to " + e.state() + " from " + e.quest()
                        + ", a state no DragonMineZ quest carries");
            }
        }

        // the quest keys read "<saga>:<id>"
        for (Entry e : ENTRIES) {
            // The key needs lowercase letters, then "_saga:", then an id of 1 or more with no
            // leading zero. "saiyan_saga:1" passes, while "saiyan_saga:01" and "Saga:1" fail.
            if (!e.quest().matches("[a-z]+_saga:[1-9][0-9]*")) {
                wrong.add("quest key " + e.quest() + " is not DragonMineZ' <saga>:<id>");
            }
        }
        return wrong;
    }
}
