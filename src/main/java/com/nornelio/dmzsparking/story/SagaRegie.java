/*
 * Builds a fixed stage-direction table, keyed by scene strings such as "saiyan_saga:3" or
 * "frieza_saga:17", where each row maps a figure name to a Regie.Part that pairs an arrival with
 * an ending. The static initializer fills the table once through the small builder B and then adds
 * two extra figures to six rows. The lookup methods stack on each other: part finds the entry,
 * exit reads its ending, and staysAfter, remains and remaining build on exit. selfTest checks the
 * finished table against fixed expectations and returns one message per problem.
 */
package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <h1>The stage directions of the Saiyan and Frieza sagas</h1>
 *
 * <p>One row of the table per scene that calls on a figure. Each called
 * figure gets an arrival and an ending.</p>
 */
public final class SagaRegie {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private SagaRegie() { }

    /** One row: arrival and ending per called figure. */
    record Row(String quest, Map<String, Regie.Part> cast) { }

    /**
     * Written only while the class initializes. It is a LinkedHashMap, so iteration follows the
     * order in which rows were first added, and re-putting an existing key keeps that key's
     * original position.
     */
    private static final Map<String, Row> ROWS = new LinkedHashMap<>();

    /**
     * Short aliases for the enum constants keep each table row on a few lines. Later code compares
     * these constants with ==, which is reliable for enum values.
     */
    private static final Regie.Arrival LANDS = Regie.Arrival.LANDS;
    private static final Regie.Arrival PRESENT = Regie.Arrival.PRESENT;
    private static final Regie.Arrival WALKS_IN = Regie.Arrival.WALKS_IN;
    private static final Regie.Arrival SNEAKS = Regie.Arrival.SNEAKS;
    private static final Regie.Arrival APPEARS = Regie.Arrival.APPEARS;
    private static final Regie.Arrival POD = Regie.Arrival.POD;
    private static final Regie.Arrival BROUGHT = Regie.Arrival.BROUGHT;
    private static final Regie.Arrival GROWS = Regie.Arrival.GROWS;
    private static final Regie.Exit DOWN = Regie.Exit.STAYS_DOWN;
    private static final Regie.Exit RETREATS = Regie.Exit.RETREATS_HURT;
    private static final Regie.Exit FLIES = Regie.Exit.FLIES_OFF;
    private static final Regie.Exit STAYS = Regie.Exit.STAYS;
    private static final Regie.Exit NEXT = Regie.Exit.NEXT_SCENE;
    private static final Regie.Exit CARRIED = Regie.Exit.CARRIED_OFF;
    private static final Regie.Exit PERISHES = Regie.Exit.PERISHES;

    /**
     * Collects one scene's cast in call order. Calling cast again with the same figure replaces
     * that figure's part but keeps its first position.
     */
    private static final class B {
        final String quest;
        final Map<String, Regie.Part> cast = new LinkedHashMap<>();

        B(String quest) { this.quest = quest; }

        B cast(String figure, Regie.Arrival arrival, Regie.Exit exit) {
            this.cast.put(figure, new Regie.Part(arrival, exit));
            return this;
        }

        /**
         * Nothing reaches the table until done() is called. The cast is copied and wrapped as
         * read-only, so later cast calls on the same builder leave the stored row unchanged, and
         * calling done twice for one quest replaces the row.
         */
        void done() { ROWS.put(quest, new Row(quest, Collections.unmodifiableMap(new LinkedHashMap<>(cast)))); }
    }

    /**
     * Builds the key prefix, for example s(3) starts the row "saiyan_saga:3" and f(17) starts
     * "frieza_saga:17".
     */
    private static B s(int n) { return new B("saiyan_saga:" + n); }
    private static B f(int n) { return new B("frieza_saga:" + n); }

    static {
        // "foe" is an ordinary cast entry. remaining leaves it out, while staysAfter reads only
        // it.
        s(1).cast("foe", POD, PERISHES).cast("goku", LANDS, PERISHES)
                .cast("piccolo", LANDS, CARRIED).cast("gohan", PRESENT, CARRIED).done();
        s(2).cast("piccolo", PRESENT, STAYS).cast("gohan", PRESENT, STAYS).done();
        s(3).cast("foe", WALKS_IN, RETREATS).done();
        s(4).cast("foe", PRESENT, DOWN).cast("piccolo", LANDS, FLIES)
                .cast("gohan", PRESENT, CARRIED).done();
        s(5).cast("foe", PRESENT, STAYS).cast("piccolo", PRESENT, STAYS).done();
        s(6).cast("popo", PRESENT, STAYS).done();
        s(7).cast("foe", PRESENT, STAYS).done();
        s(8).cast("foe", GROWS, PERISHES).cast("vegeta", POD, STAYS).cast("nappa", POD, STAYS)
                .cast("yamcha", LANDS, DOWN).cast("tien", LANDS, STAYS)
                .cast("chiaotzu", LANDS, STAYS).cast("krillin", LANDS, STAYS)
                .cast("gohan", LANDS, STAYS).cast("piccolo", LANDS, STAYS).done();
        s(9).cast("foe", PRESENT, PERISHES).cast("vegeta", PRESENT, FLIES)
                .cast("chiaotzu", PRESENT, PERISHES).cast("tien", PRESENT, DOWN)
                .cast("piccolo", PRESENT, DOWN).cast("yamcha", PRESENT, DOWN)
                .cast("krillin", PRESENT, STAYS).cast("gohan", PRESENT, STAYS)
                .cast("goku", LANDS, FLIES).done();
        s(10).cast("korin", PRESENT, STAYS).cast("yajirobe", WALKS_IN, STAYS).done();
        s(11).cast("foe", PRESENT, NEXT).cast("goku", PRESENT, NEXT).done();
        s(12).cast("foe", PRESENT, RETREATS).cast("krillin", LANDS, FLIES)
                .cast("gohan", LANDS, FLIES).cast("yajirobe", SNEAKS, STAYS)
                .cast("goku", PRESENT, CARRIED).done();
        s(13).cast("goku", BROUGHT, DOWN).cast("krillin", PRESENT, STAYS)
                .cast("bulma", PRESENT, STAYS).cast("roshi", PRESENT, STAYS).done();
        s(14).cast("bulma", PRESENT, STAYS).done();
        s(15).cast("bulma", PRESENT, NEXT).cast("krillin", PRESENT, NEXT)
                .cast("gohan", WALKS_IN, NEXT).cast("goku", PRESENT, DOWN).done();
        s(16).cast("bulma", POD, NEXT).cast("krillin", POD, NEXT)
                .cast("gohan", POD, NEXT).done();

        // Bubbles and Gregory stand through saiyan_saga 2 to 7.
        for (int n = 2; n <= 7; n++) {
            // This loop must run after rows 2 to 7 exist. A missing row would make r null,
            // r.cast() would throw, and class initialization would fail.
            Row r = ROWS.get("saiyan_saga:" + n);
            // The stored maps are read-only, so each row is copied, extended and stored again
            // under the same key. The two added figures come after the existing cast.
            var withKai = new LinkedHashMap<>(r.cast());
            withKai.put("bubbles", new Regie.Part(PRESENT, STAYS));
            withKai.put("gregory", new Regie.Part(PRESENT, STAYS));
            ROWS.put(r.quest(), new Row(r.quest(), Collections.unmodifiableMap(withKai)));
        }

        // Frieza rows are added out of numeric order, with 17 to 22 placed between the others.
        // That source order becomes the table's iteration order, and so the order of selfTest
        // messages.
        f(1).cast("foe", LANDS, DOWN).cast("krillin", POD, FLIES)
                .cast("gohan", POD, FLIES).cast("bulma", PRESENT, STAYS).done();
        f(17).cast("dende", PRESENT, NEXT).cast("krillin", PRESENT, NEXT)
                .cast("gohan", PRESENT, NEXT).done();
        f(2).cast("foe", LANDS, DOWN).cast("vegeta", LANDS, FLIES).done();
        f(3).cast("foe", LANDS, DOWN).cast("namekian", PRESENT, STAYS)
                .cast("krillin", PRESENT, FLIES).cast("gohan", PRESENT, FLIES)
                .cast("dende", PRESENT, FLIES).done();
        f(4).cast("foe", LANDS, PERISHES).cast("vegeta", LANDS, FLIES).done();
        f(5).cast("foe", LANDS, PERISHES).cast("vegeta", LANDS, FLIES).done();
        f(18).cast("guru", PRESENT, STAYS).cast("nail", PRESENT, STAYS)
                .cast("dende", PRESENT, STAYS).done();
        f(6).cast("foe", LANDS, RETREATS).done();
        f(19).cast("foe", PRESENT, DOWN).cast("vegeta", LANDS, FLIES).done();
        f(7).cast("foe", LANDS, DOWN).cast("ginyu", LANDS, FLIES)
                .cast("recoome", LANDS, STAYS).cast("burter", LANDS, STAYS)
                .cast("jeice", LANDS, STAYS).cast("vegeta", PRESENT, STAYS)
                .cast("krillin", PRESENT, STAYS).cast("gohan", PRESENT, STAYS).done();
        f(8).cast("foe", PRESENT, PERISHES).cast("goku", LANDS, STAYS)
                .cast("gohan", PRESENT, STAYS).cast("vegeta", PRESENT, STAYS)
                .cast("krillin", PRESENT, STAYS).done();
        f(9).cast("foe", PRESENT, DOWN).cast("jeice", PRESENT, RETREATS)
                .cast("goku", PRESENT, STAYS).cast("vegeta", PRESENT, STAYS)
                .cast("krillin", PRESENT, STAYS).cast("gohan", PRESENT, STAYS).done();
        f(10).cast("foe", LANDS, NEXT).cast("jeice", LANDS, STAYS)
                .cast("goku", PRESENT, NEXT).cast("vegeta", PRESENT, STAYS)
                .cast("krillin", PRESENT, STAYS).cast("gohan", PRESENT, STAYS).done();
        f(11).cast("foe", PRESENT, NEXT).cast("goku_ginyu", PRESENT, CARRIED)
                .cast("vegeta", PRESENT, FLIES).cast("krillin", PRESENT, FLIES)
                .cast("gohan", PRESENT, FLIES).cast("frog", APPEARS, STAYS).done();
        f(20).cast("foe", WALKS_IN, DOWN).cast("goku", BROUGHT, STAYS)
                .cast("vegeta", PRESENT, FLIES).done();
        f(21).cast("nail", PRESENT, FLIES).cast("dende", PRESENT, FLIES).done();
        f(22).cast("dende", LANDS, STAYS).cast("porunga", APPEARS, NEXT).done();
        f(12).cast("foe", LANDS, NEXT).cast("krillin", PRESENT, STAYS)
                .cast("vegeta", PRESENT, STAYS).cast("gohan", PRESENT, STAYS).done();
        f(13).cast("foe", PRESENT, NEXT).cast("piccolo", LANDS, STAYS)
                .cast("krillin", PRESENT, STAYS).cast("vegeta", PRESENT, STAYS)
                .cast("gohan", PRESENT, STAYS).done();
        f(14).cast("foe", PRESENT, NEXT).cast("goku", LANDS, STAYS)
                .cast("vegeta", PRESENT, DOWN).cast("krillin", PRESENT, STAYS)
                .cast("gohan", PRESENT, STAYS).cast("piccolo", PRESENT, STAYS).done();
        f(15).cast("foe", PRESENT, DOWN).cast("krillin", PRESENT, PERISHES)
                .cast("goku", PRESENT, NEXT).cast("goku_ssj", PRESENT, STAYS)
                .cast("gohan", PRESENT, FLIES).cast("piccolo", PRESENT, FLIES).done();
        f(16).cast("goku_ssj", LANDS, FLIES).done();
    }

    /** The arrival and ending the table gives this figure in this scene, or {@code null}. */
    public static Regie.Part part(String questKey, String figure) {
        // A null key or an unknown scene gives null, and so does a figure the row does not name.
        Row r = questKey == null ? null : ROWS.get(questKey);
        return r == null ? null : r.cast().get(figure);
    }

    /** The ending, or {@code null} where the table is silent. */
    public static Regie.Exit exit(String questKey, String figure) {
        Regie.Part p = part(questKey, figure);
        // A missing row or figure passes through as null instead of throwing.
        return p == null ? null : p.exit();
    }

    /** The foe stands on after his stage direction. */
    public static boolean staysAfter(String questKey) {
        // Only an explicit STAYS ending for "foe" counts. A missing row or foe gives null, which
        // is not STAYS, so the result is false. For example, saiyan_saga:5 returns true, while
        // saiyan_saga:9, where the foe perishes, returns false.
        return exit(questKey, "foe") == STAYS;
    }

    /** The figure is still on the stage after the scene: it stays or lies down. */
    public static boolean remains(String questKey, String figure) {
        Regie.Exit e = exit(questKey, figure);
        // A figure lying down still counts as on stage. For example, vegeta at frieza_saga:14
        // (PRESENT, STAYS_DOWN) remains, while FLIES_OFF, CARRIED_OFF, PERISHES, NEXT_SCENE,
        // RETREATS_HURT and null all count as gone.
        return e == STAYS || e == DOWN;
    }

    /** Every figure but the foe that remains after the scene. */
    public static List<String> remaining(String questKey) {
        // Always returns a new list, which is empty for a null or unknown key. Names appear in the
        // row's cast order.
        List<String> out = new ArrayList<>();
        Row r = questKey == null ? null : ROWS.get(questKey);
        if (r != null) {
            for (var c : r.cast().entrySet()) {
                // For frieza_saga:3 this skips the foe, keeps namekian (STAYS) and drops krillin,
                // gohan and dende (FLIES_OFF), giving ["namekian"], which selfTest expects.
                if (!"foe".equals(c.getKey()) && remains(questKey, c.getKey())) {
                    out.add(c.getKey());
                }
            }
        }
        return out;
    }

    /** Checks the table; returns the problems found. */
    public static List<String> selfTest() {
        // An empty result means every check passed. The checks only add messages and never stop
        // early.
        List<String> out = new ArrayList<>();
        // The scene numbers must be contiguous: 1 to 16 for the Saiyan saga and 1 to 22 for the
        // Frieza saga.
        for (int n = 1; n <= 16; n++) {
            if (!ROWS.containsKey("saiyan_saga:" + n)) {
                out.add("regie saiyan/frieza: saiyan_saga:" + n + " has no row of the table");
            }
        }
        for (int n = 1; n <= 22; n++) {
            if (!ROWS.containsKey("frieza_saga:" + n)) {
                out.add("regie saiyan/frieza: frieza_saga:" + n + " has no row of the table");
            }
        }
        // Every figure of a row has an arrival and an ending.
        for (Row r : ROWS.values()) {
            for (var c : r.cast().entrySet()) {
                // All the alias constants are non-null, so this can only trip if a null is passed
                // to cast directly.
                if (c.getValue().arrival() == null || c.getValue().exit() == null) {
                    out.add("regie saiyan/frieza: " + r.quest() + " " + c.getKey()
                            + " has no arrival or no ending of the palette");
                }
            }
        }
        // Goku lands at Nappa and flies off; at Gizard he is already present.
        if (part("saiyan_saga:9", "goku") == null
                || part("saiyan_saga:9", "goku").arrival() != LANDS
                || exit("saiyan_saga:9", "goku") != FLIES
                || part("saiyan_saga:11", "goku").arrival() != PRESENT) {
            out.add("regie saiyan/frieza: Goku does not land at Nappa, does not leave "
                    + "with Vegeta, or lands at Gizard a second time");
        }
        // The deaths of the canon must perish.
        String[][] dead = {
                {"saiyan_saga:9", "chiaotzu"}, {"saiyan_saga:9", "foe"},
                {"saiyan_saga:8", "foe"}, {"frieza_saga:4", "foe"},
                {"frieza_saga:5", "foe"}, {"frieza_saga:8", "foe"},
                {"frieza_saga:15", "krillin"}
        };
        for (String[] d : dead) {
            // A missing row or figure yields null, which also fails this check.
            if (exit(d[0], d[1]) != PERISHES) {
                out.add("regie saiyan/frieza: " + d[0] + " " + d[1]
                        + " dies in the canon but does not perish");
            }
        }
        // Nobody perishes among those still alive except Krillin at
        // frieza_saga:15.
        for (Row r : ROWS.values()) {
            // Any of these six names ending in PERISHES is reported, except krillin at
            // frieza_saga:15. Scenes that do not name a figure return null and pass.
            for (String living : List.of("krillin", "gohan", "vegeta",
                    "goku_ssj", "dende", "bulma")) {
                if (exit(r.quest(), living) == PERISHES
                        && (!"frieza_saga:15".equals(r.quest()) || !"krillin".equals(living))) {
                    out.add("regie saiyan/frieza: " + r.quest() + " lets " + living
                            + " perish - he lives on in the canon");
                }
            }
        }
        // The Saibamen grow out of the ground.
        if (part("saiyan_saga:8", "foe").arrival() != GROWS) {
            out.add("regie saiyan/frieza: the Saibamen do not grow out of the ground");
        }
        // Bubbles and Gregory stay exactly in saiyan_saga 2 to 7.
        for (int n = 1; n <= 16; n++) {
            boolean kai = n >= 2 && n <= 7;
            // == and != have equal precedence and group left to right, so this compares (ending is
            // STAYS) with kai. For n=1 the figure is absent, so false is compared with false and
            // passes. For n=4 the figure stays, so true is compared with true and passes. A
            // mismatch in either direction is reported.
            if (exit("saiyan_saga:" + n, "bubbles") == STAYS != kai
                    || exit("saiyan_saga:" + n, "gregory") == STAYS != kai) {
                out.add("regie saiyan/frieza: Bubbles or Gregory are "
                        + (kai ? "missing at" : "there at") + " saiyan_saga:" + n);
            }
        }
        // The foe stays after the sparring bouts, and nowhere else.
        if (!staysAfter("saiyan_saga:5") || !staysAfter("saiyan_saga:7")
                || staysAfter("saiyan_saga:9") || staysAfter("saiyan_saga:11")
                || staysAfter(null) || staysAfter("classic_saga:8")) {
            out.add("regie saiyan/frieza: a sparring friend leaves after his bout, or an enemy stays standing");
        }
        // Kami's ship is dropped from the table.
        for (Row r : ROWS.values()) {
            // The message text is fixed. The check only looks for the key "kami_ship" in any row.
            if (r.cast().containsKey("kami_ship")) {
                out.add("regie saiyan/frieza: " + r.quest()
                        + " still names Kami's ship - it is dropped (Kenji 14.11.2026)");
            }
        }
        // Table spot-checks, figure by figure: Frieza-3 Namekian, 11 Goku,
        // 14 Vegeta, 15 Krillin, 20 Goku and Vegeta, 21 both, 22 Dende,
        // 1 Krillin and Bulma.
        if (!remaining("frieza_saga:3").equals(List.of("namekian"))
                || exit("frieza_saga:11", "goku_ginyu") != CARRIED
                || exit("frieza_saga:20", "goku") != STAYS
                || exit("frieza_saga:20", "vegeta") != FLIES
                || exit("frieza_saga:21", "nail") != FLIES
                || exit("frieza_saga:21", "dende") != FLIES
                || exit("frieza_saga:22", "dende") != STAYS
                || !remains("frieza_saga:14", "vegeta")
                || remains("frieza_saga:15", "krillin")
                || remains("frieza_saga:1", "krillin") || !remains("frieza_saga:1", "bulma")) {
            out.add("regie saiyan/frieza: an ending per figure differs from the table "
                    + "(3 Namekian, 11, 14 Vegeta, 15 Krillin, 20, 21, 22, 1)");
        }
        // Every figure whose ending a scene plays has an ending in the table.
        String[][] ended = {
                {"saiyan_saga:2", "gohan"}, {"saiyan_saga:4", "piccolo"},
                {"saiyan_saga:9", "yamcha"}, {"saiyan_saga:9", "tien"},
                {"saiyan_saga:9", "chiaotzu"}, {"saiyan_saga:9", "krillin"},
                {"saiyan_saga:9", "gohan"}, {"saiyan_saga:9", "piccolo"},
                {"saiyan_saga:9", "goku"}, {"saiyan_saga:10", "yajirobe"},
                {"saiyan_saga:12", "krillin"}, {"saiyan_saga:12", "gohan"},
                {"saiyan_saga:12", "yajirobe"}, {"saiyan_saga:13", "goku"},
                {"saiyan_saga:13", "bulma"}, {"saiyan_saga:15", "goku"},
                {"saiyan_saga:15", "bulma"}, {"saiyan_saga:15", "gohan"},
                {"frieza_saga:1", "krillin"}, {"frieza_saga:1", "gohan"},
                {"frieza_saga:1", "bulma"}, {"frieza_saga:2", "vegeta"},
                {"frieza_saga:4", "vegeta"}, {"frieza_saga:5", "vegeta"},
                {"frieza_saga:6", "foe"}, {"frieza_saga:7", "ginyu"},
                {"frieza_saga:9", "jeice"}, {"frieza_saga:10", "jeice"},
                {"frieza_saga:11", "vegeta"}, {"frieza_saga:11", "krillin"},
                {"frieza_saga:11", "gohan"}, {"frieza_saga:11", "frog"},
                {"frieza_saga:15", "krillin"}, {"frieza_saga:15", "foe"},
                {"frieza_saga:16", "goku_ssj"}, {"frieza_saga:17", "dende"},
                {"frieza_saga:17", "krillin"}, {"frieza_saga:17", "gohan"},
                {"frieza_saga:18", "dende"}, {"frieza_saga:19", "vegeta"},
                {"frieza_saga:20", "vegeta"}, {"frieza_saga:20", "goku"},
                {"frieza_saga:21", "nail"}, {"frieza_saga:21", "dende"},
                {"frieza_saga:22", "dende"}
        };
        // Only the presence of some ending is required here, not any particular value.
        for (String[] e : ended) {
            if (exit(e[0], e[1]) == null) {
                out.add("regie saiyan/frieza: the scene ends " + e[1] + " at " + e[0]
                        + ", but the table's row names no ending for him");
            }
        }
        // Every ally standing at a Frieza saga fight has an ending in the table.
        for (int n = 1; n <= 22; n++) {
            String q = "frieza_saga:" + n;
            // FriezaScenes supplies the allies for each scene key. Its answers are checked against
            // this table, so the two must agree on scene keys and figure names.
            for (String ally : FriezaScenes.allies(q)) {
                boolean stands = false;
                // An ally counts as standing if its pose at any index from 0 to 3 is not GONE. |=
                // does not short-circuit, so all four poses are queried.
                for (int b = 0; b <= 3; b++) {
                    stands |= FriezaScenes.pose(q, b, ally) != FriezaScenes.Pose.GONE;
                }
                // A standing ally must have an entry in the row, whatever its ending is.
                if (stands && exit(q, ally) == null) {
                    out.add("regie saiyan/frieza: " + ally + " stands at " + q
                            + "'s fight, but the table's row names no ending for him");
                }
            }
        }
        // The carried are carried off, and their carriers fly off.
        if (exit("saiyan_saga:4", "gohan") != CARRIED
                || exit("saiyan_saga:12", "goku") != CARRIED
                || exit("frieza_saga:11", "goku_ginyu") != CARRIED
                || exit("saiyan_saga:4", "piccolo") != FLIES
                || exit("saiyan_saga:12", "krillin") != FLIES
                || exit("saiyan_saga:12", "gohan") != FLIES
                || exit("frieza_saga:11", "vegeta") != FLIES) {
            out.add("regie saiyan/frieza: the carried (4 Gohan, 12 Goku, 11 Goku) "
                    + "or their carriers (Piccolo, Krillin and Gohan, Vegeta) end otherwise");
        }
        // Messages follow the order of the checks, and within a check the order of the table or of
        // the key arrays.
        return out;
    }
}
