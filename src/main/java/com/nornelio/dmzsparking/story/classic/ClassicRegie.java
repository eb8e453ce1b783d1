/*
 * Builds, at class load, a fixed table keyed by quest number that says how each quest's fight
 * begins, what plays before it, how each figure arrives and leaves, and which figures go on to the
 * next scene. The static block fills ROWS through the small builder B. q(n) opens a row,
 * click/ring/goesOn set the beginning, cast and travel add figures, and done() stores a frozen
 * copy. The public lookups turn a quest key into a number with ClassicSections.number and answer
 * from that row. For begin and foe exit, a nonzero ClassicTournament.buuBout overrides the table.
 * selfTest checks the table against sections, endings, tournament rules and scene helpers and
 * returns one message per mismatch, so an empty list means they all agree.
 */
package com.nornelio.dmzsparking.story.classic;

import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.ManualStart;
import com.nornelio.dmzsparking.story.Regie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The direction table of the classic saga: how each quest begins, what plays before it, and how every figure
 * arrives and leaves.
 */
public final class ClassicRegie {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private ClassicRegie() {}

    /** How the fight of a quest begins: not at all, on a click, at the ring, or straight on from the quest before. */
    public enum Begin { NONE, CLICK, RING, GOES_ON }

    /** What plays before the fight begins. */
    public enum Before { NONE, INTRO, ANNOUNCER, OWN }

    /** One row of the table: the quest, its beginning, its cast and the figures who travel on to the next scene. */
    record Row(int quest, Begin begin, Before before, Map<String, Regie.Part> cast, Set<String> travel) {}

    /**
     * Insertion-ordered, so selfTest's pass over values() follows the order of the q(...) calls
     * below. Only B.done() writes it, and a second done() for the same quest would replace the
     * earlier row.
     */
    private static final Map<Integer, Row> ROWS = new LinkedHashMap<>();

    /**
     * Short aliases that keep each table row on one line. DOWN is STAYS_DOWN, RETREATS is
     * RETREATS_HURT, FLIES is FLIES_OFF, NEXT is NEXT_SCENE and GONE is TELEPORTS_OFF. They and
     * ROWS must stay declared above the static block: static fields initialise in text order, so
     * moving them below would leave them null while the rows are built.
     */
    private static final Regie.Arrival LANDS = Regie.Arrival.LANDS;
    private static final Regie.Arrival PRESENT = Regie.Arrival.PRESENT;
    private static final Regie.Arrival WALKS_IN = Regie.Arrival.WALKS_IN;
    private static final Regie.Arrival APPEARS = Regie.Arrival.APPEARS;
    private static final Regie.Exit DOWN = Regie.Exit.STAYS_DOWN;
    private static final Regie.Exit RETREATS = Regie.Exit.RETREATS_HURT;
    private static final Regie.Exit FLIES = Regie.Exit.FLIES_OFF;
    private static final Regie.Exit STAYS = Regie.Exit.STAYS;
    private static final Regie.Exit NEXT = Regie.Exit.NEXT_SCENE;
    private static final Regie.Exit GONE = Regie.Exit.TELEPORTS_OFF;

    /**
     * The figures whose ending the code uses, as "quest:figure". Each of them must have an ending in the table.
     */
    static final List<String> ENDED = List.of(
            "1:goku", "1:bulma", "2:foe", "2:goku", "2:bulma", "3:foe", "3:goku", "3:bulma",
            "4:puar", "4:goku", "4:bulma", "4:oolong", "5:goku", "5:pilaf", "5:shu", "5:mai", "5:bulma", "5:oolong",
            "5:yamcha", "5:puar", "8:foe", "8:goku", "13:soldiers", "14:soldiers", "15:brothers", "16:foe",
            "16:white", "18:tao", "18:foe", "18:blue", "21:black", "28:gohan", "28:goku", "9:goku", "9:krillin",
            "31:tien", "31:chiaotzu", "47:goku", "47:majunior", "47:shen", "36:krillin", "37:tambourine",
            "38:cymbal", "40:yajirobe", "43:gang", "44:tien", "44:piccolo", "46:kami", "51:majunior", "52:chichi",
            "52:gohan", "9:spectators", "10:spectators", "11:spectators", "12:spectators", "32:spectators",
            "33:spectators", "34:spectators", "35:spectators", "36:spectators", "47:spectators", "48:spectators",
            "49:spectators", "50:spectators", "51:spectators"
    );

    public static final long RING_REST = 200L;
    /**
     * The same role text that startsOnClick compares with the part of a cast key after its colon.
     */
    public static final String RING_FOE = "budokai.foe";

    static {
        // Quest 1 begins on a click after its own scene. Goku and Bulma both leave with NEXT_SCENE
        // and are listed in travel, so travels() is true for each of them.
        q(1).click(Before.OWN).cast("goku", PRESENT, NEXT).cast("foe", PRESENT, DOWN).cast("bulma", WALKS_IN, NEXT)
                .travel("goku", "bulma").done();
        // No travel list here. The foe leaves with NEXT_SCENE, but travels() needs both the travel
        // entry and that exit, so it returns false for him.
        q(2).click(Before.INTRO).cast("foe", WALKS_IN, NEXT).cast("goku", WALKS_IN, STAYS).cast("bulma", WALKS_IN, STAYS).done();
        q(3).click(Before.INTRO).cast("foe", PRESENT, NEXT).cast("goku", PRESENT, NEXT).cast("bulma", PRESENT, NEXT)
                .travel("foe", "goku", "bulma").done();

        q(4).click(Before.INTRO).cast("foe", PRESENT, RETREATS).cast("puar", PRESENT, FLIES)
                .cast("goku", WALKS_IN, NEXT).cast("bulma", WALKS_IN, NEXT).cast("oolong", WALKS_IN, NEXT)
                .travel("goku", "bulma", "oolong").done();
        q(5).click(Before.OWN).cast("foe", PRESENT, NEXT).cast("goku", PRESENT, DOWN).cast("pilaf", PRESENT, RETREATS)
                .cast("shu", PRESENT, RETREATS).cast("mai", PRESENT, RETREATS).cast("shenron", APPEARS, GONE)
                .cast("bulma", WALKS_IN, NEXT).cast("oolong", WALKS_IN, NEXT).cast("yamcha", WALKS_IN, NEXT).cast("puar", WALKS_IN, NEXT)
                .travel("bulma", "oolong", "yamcha", "puar").done();

        // A row with no click, ring or goesOn keeps Begin.NONE and Before.NONE. selfTest treats
        // that as a talk and flags it if the quest counts as a fight.
        q(6).cast("roshi", PRESENT, STAYS).cast("krillin", PRESENT, STAYS).cast("goku", PRESENT, STAYS).done();
        q(7).cast("roshi", PRESENT, STAYS).cast("krillin", PRESENT, STAYS).cast("goku", PRESENT, STAYS).done();
        q(8).click(Before.OWN).cast("foe", PRESENT, STAYS).cast("krillin", PRESENT, STAYS).cast("roshi", PRESENT, STAYS)
                .cast("goku", PRESENT, NEXT).travel("goku").done(); // Goku goes on, the rest stay standing

        // ring() also sets Before.ANNOUNCER, so ring rows pass selfTest's rule that a clicked or
        // ring fight needs a scene before it.
        q(9).ring().cast("foe", WALKS_IN, RETREATS).cast("goku", WALKS_IN, STAYS).cast("krillin", WALKS_IN, STAYS)
                .cast("spectators", PRESENT, STAYS).done();
        q(10).ring().cast("foe", WALKS_IN, DOWN).cast("spectators", PRESENT, STAYS).done();
        q(11).ring().cast("foe", WALKS_IN, NEXT).cast("spectators", PRESENT, STAYS).done();
        // goesOn() leaves the scene before as NONE. selfTest only demands a scene for CLICK and
        // RING, so a GOES_ON row passes without one.
        q(12).goesOn().cast("foe", Regie.Arrival.PRESENT, RETREATS).cast("goku", WALKS_IN, FLIES)
                .cast("spectators", PRESENT, STAYS).done();
        q(13).click(Before.INTRO).cast("foe", WALKS_IN, DOWN).cast("soldiers", WALKS_IN, RETREATS).done();
        q(14).click(Before.INTRO).cast("foe", PRESENT, DOWN).cast("soldiers", PRESENT, RETREATS).done();
        q(15).click(Before.INTRO).cast("foe", PRESENT, DOWN).cast("brothers", WALKS_IN, DOWN).done();
        q(16).click(Before.INTRO).cast("foe", PRESENT, STAYS).cast("white", WALKS_IN, DOWN).done();
        q(17).click(Before.OWN).cast("foe", PRESENT, RETREATS).done();

        q(18).click(Before.INTRO).cast("foe", PRESENT, STAYS).cast("blue", PRESENT, DOWN).cast("tao", WALKS_IN, FLIES).done();
        q(19).cast("korin", PRESENT, STAYS).done();

        q(20).click(Before.INTRO).cast("foe", PRESENT, RETREATS).done();
        q(21).click(Before.INTRO).cast("foe", PRESENT, DOWN).cast("black", WALKS_IN, NEXT).done();

        q(22).click(Before.INTRO).cast("foe", Regie.Arrival.PRESENT, DOWN).done();

        q(23).cast("baba", PRESENT, STAYS).done();
        // Quests 24 to 27 share one shape. Only quest 25's foe arrives with APPEARS; the other
        // three use PRESENT.
        for (int quest = 24; quest <= 27; quest++) { q(quest).click(Before.INTRO).cast("foe",
                quest == 25 ? APPEARS : PRESENT, DOWN).cast("baba", PRESENT, STAYS).done(); }

        q(28).click(Before.INTRO).cast("foe", PRESENT, NEXT).cast("gohan", PRESENT, STAYS).cast("goku", WALKS_IN, STAYS).done();
        q(29).click(Before.INTRO).cast("foe", PRESENT, STAYS).cast("gohan", PRESENT, STAYS).cast("baba", PRESENT, STAYS).done();

        q(30).cast("roshi", PRESENT, STAYS).cast("krillin", PRESENT, STAYS).done();
        q(31).cast("tien", WALKS_IN, STAYS).cast("chiaotzu", WALKS_IN, STAYS).done();
        q(32).ring().cast("foe", WALKS_IN, DOWN).cast("spectators", PRESENT, STAYS).done();
        q(33).ring().cast("foe", WALKS_IN, DOWN).cast("spectators", PRESENT, STAYS).done();
        q(34).ring().cast("foe", WALKS_IN, STAYS).cast("spectators", PRESENT, STAYS).done();
        q(35).ring().cast("foe", WALKS_IN, DOWN).cast("spectators", PRESENT, STAYS).done();

        // travel may come before a later cast call, because done() reads both collections only at
        // the end.
        q(36).ring().cast("foe", WALKS_IN, STAYS).cast("krillin", WALKS_IN, NEXT).travel("krillin")
                .cast("spectators", PRESENT, STAYS).done();

        q(37).click(Before.INTRO).cast("foe", PRESENT, DOWN).cast("tambourine", LANDS, FLIES).done();

        q(38).click(Before.OWN).cast("foe", PRESENT, STAYS).cast("cymbal", PRESENT, DOWN).done();
        q(39).click(Before.INTRO).cast("foe", LANDS, DOWN).done();
        q(40).click(Before.INTRO).cast("foe", LANDS, FLIES).cast("yajirobe", WALKS_IN, NEXT).travel("yajirobe").done();
        q(41).click(Before.OWN).cast("foe", LANDS, STAYS).done();
        // Both leave with NEXT_SCENE, but neither is in a travel list, so travels() is false for
        // both.
        q(42).click(Before.INTRO).cast("foe", WALKS_IN, NEXT).cast("robots", WALKS_IN, NEXT).done();

        q(43).goesOn().cast("foe", PRESENT, DOWN).cast("gang", PRESENT, RETREATS).done();
        q(44).click(Before.INTRO).cast("foe", PRESENT, DOWN).cast("tien", PRESENT, STAYS).cast("piccolo", PRESENT, NEXT).done();

        q(45).click(Before.INTRO).cast("foe", PRESENT, DOWN).cast("goku", WALKS_IN, FLIES).done();

        q(46).cast("popo", PRESENT, STAYS).cast("kami", PRESENT, STAYS).done();
        q(47).ring().cast("foe", WALKS_IN, DOWN).cast("goku", WALKS_IN, STAYS).cast("majunior", PRESENT, STAYS)
                .cast("shen", PRESENT, STAYS).cast("spectators", PRESENT, STAYS).done();

        q(48).ring().cast("foe", WALKS_IN, STAYS).cast("spectators", PRESENT, STAYS).done();

        q(49).ring().cast("foe", WALKS_IN, DOWN).cast("spectators", PRESENT, STAYS).done();
        q(50).ring().cast("foe", PRESENT, NEXT).cast("spectators", PRESENT, STAYS).done();
        q(51).goesOn().cast("foe", PRESENT, NEXT).cast("majunior", PRESENT, FLIES).cast("spectators", PRESENT, STAYS).done();

        q(52).cast("goku", PRESENT, STAYS).cast("chichi", PRESENT, STAYS).cast("gohan", WALKS_IN, STAYS).done();
    }

    /**
     * Opens a fresh builder; nothing reaches ROWS until its done() runs.
     */
    private static B q(int quest) { return new B(quest); }

    /** The row of the table for a quest key, or null if the table has none. */
    static Row row(String questKey) {
        // Gives null when the table holds no row for the number.
        return ROWS.get(ClassicSections.number(questKey));
    }

    /** How the fight of the quest begins. */
    public static Begin begin(String questKey) {
        // A nonzero Buu bout wins over the table, even when a row exists for the quest.
        if (ClassicTournament.buuBout(questKey) != 0) return Begin.RING; // Buu's bouts are fought in the ring
        Row row = row(questKey);
        return row == null ? Begin.NONE : row.begin();
    }

    /** How the enemy of the quest leaves, or null if the table names no ending for him. */
    public static Regie.Exit foeExit(String questKey) {
        int buu = ClassicTournament.buuBout(questKey);
        // Bout 9 gives FLIES_OFF; any other nonzero bout, for example 3, gives STAYS_DOWN.
        if (buu != 0) return buu == 9 ? FLIES : DOWN;
        Row row = row(questKey);
        // A missing row and a row with no "foe" entry both lead to null. selfTest reports that for
        // fights.
        Regie.Part part = row == null ? null : row.cast().get("foe");
        return part == null ? null : part.exit();
    }

    /** How a figure leaves the quest - {@code null} for a figure the table does not name. */
    public static Regie.Exit exitOf(String questKey, String figure) {
        // Unlike foeExit, this ignores buuBout, so exitOf(key, "foe") can differ from foeExit(key)
        // for a Buu bout.
        Row row = row(questKey);
        Regie.Part part = row == null ? null : row.cast().get(figure);
        return part == null ? null : part.exit();
    }

    /** Whether the figure travels on with the player to the next scene. */
    public static boolean travels(String questKey, String figure) {
        Row row = row(questKey);
        // Quest 8's goku is in travel and leaves with NEXT_SCENE, so this is true. Quest 42's
        // robots leave with NEXT_SCENE but are not in travel, so it is false.
        return row != null && row.travel().contains(figure) && exitOf(questKey, figure) == Regie.Exit.NEXT_SCENE;
    }

    /** Whether the enemy stays standing after the quest. */
    public static boolean staysAfter(String questKey) {
        // False when no foe exit is named, and for every Buu bout, since those give only FLIES_OFF
        // or STAYS_DOWN.
        return foeExit(questKey) == Regie.Exit.STAYS;
    }

    /**
     * What remains of a figure after its scene. Only a figure the scene does not have leaves a body behind;
     * every other case gives {@code NONE}.
     */
    public static Body bodyAfter(Regie.Exit exit, boolean sceneHasHim) {
        // A figure still in the scene, or one with no named exit, leaves no second body.
        if (exit == null || sceneHasHim) return Body.NONE;
        // For example, (STAYS_DOWN, false) gives LIES. STAYS, NEXT_SCENE, TELEPORTS_OFF and any
        // other exit fall to NONE.
        return switch (exit) {
            case STAYS_DOWN -> Body.LIES;
            case RETREATS_HURT -> Body.WALKS_OFF;
            case FLIES_OFF -> Body.FLIES_OFF;
            default -> Body.NONE;
        };
    }

    /** Whether a click on the figure of the cast key begins the fight of the current quest. */
    public static boolean startsOnClick(String castKey, String currentQuest) {
        if (castKey == null || currentQuest == null) return false;
        // Takes the text after the first colon, so "u:budokai.foe" gives "budokai.foe". With no
        // colon, indexOf is -1, so the whole key becomes the role.
        String role = castKey.substring(castKey.indexOf(':') + 1);
        // && binds tighter than ||, so there are two cases. The ring foe starts any quest whose
        // begin is RING, and goku starts only on the exact key "classic_saga:5".
        return "budokai.foe".equals(role) && begin(currentQuest) == Begin.RING
                || "goku".equals(role) && "classic_saga:5".equals(currentQuest);
    }

    /** Checks the table against the sections, endings and scenes; returns one line per offense. */
    public static List<String> selfTest() {
        List<String> offenses = new ArrayList<>();
        // Read in parallel with Section.values(). There must be no more sections than these nine
        // names, or names[s] throws.
        String[] names = {"opening", "roshi", "21st tournament", "red ribbon", "tao/korin", "baba",
                "22nd tournament", "king piccolo", "lookout/23rd tournament"};
        ClassicSections.Section[] sections = ClassicSections.Section.values();
        for (int s = 0; s < sections.length; s++) {
            String name = "regie classic " + names[s] + ": ";
            // first and last are both inclusive.
            for (int quest = sections[s].first; quest <= sections[s].last; quest++) {
                String key = "classic_saga:" + quest;
                Row row = ROWS.get(quest);
                if (row == null) {
                    offenses.add(name + key + " has no row of the table");
                    continue;
                }
                // A quest counts as a fight if it has an ending in ClassicEnds, is quest 1, or is
                // listed in dmzKill.
                boolean fights = ClassicEnds.endFor(key) != null || quest == 1 || dmzKill(quest);
                // A fight needs a begin other than NONE. If it begins on a click or at the ring,
                // it also needs a scene other than NONE before it.
                if (fights && (row.begin() == Begin.NONE
                        || (row.begin() == Begin.CLICK || row.begin() == Begin.RING) && row.before() == Before.NONE)) {
                    offenses.add(name + key + " is a fight without a scene before it and a click to begin it");
                }
                if (!fights && row.begin() != Begin.NONE) {
                    offenses.add(name + key + " is a talk but waits for a click");
                }
                // == binds tighter than !=, so this compares two booleans. It flags a row whose
                // RING begin does not match "is a ring quest and does not go on into the next".
                if (row.begin() == Begin.RING != (ClassicTournament.ringQuest(key)
                        && !ClassicTournament.goesOnInto(key))) {
                    offenses.add(row.begin() == Begin.RING
                            ? name + key + " waits at a ring it is not fought in"
                            : name + key + " is a ring bout but waits elsewhere");
                }
                if (fights && foeExit(key) == null) {
                    offenses.add(name + key + " names no ending for its enemy");
                }
                // For a Buu bout this is the overriding exit, not the row's own foe entry.
                Regie.Exit exit = foeExit(key);
                // Checks bodyAfter's mapping for this foe. Nothing may be left when the scene has
                // him, STAYS or NEXT_SCENE may leave nothing, and STAYS_DOWN must leave LIES.
                if (exit != null && (bodyAfter(exit, true) != Body.NONE
                        || (exit == STAYS || exit == NEXT) && bodyAfter(exit, false) != Body.NONE
                        || exit == DOWN && bodyAfter(exit, false) != Body.LIES)) {
                    offenses.add(name + key + " sets a second body of its enemy, or none for one who lies");
                }
                // As a counter-check, the same click must not start quest 6 (or 7 when checking
                // quest 6). Those rows have no ring begin, so the call should give false.
                if (row.begin() == Begin.RING && (!startsOnClick("u:budokai.foe", key)
                        || startsOnClick("u:budokai.foe", "classic_saga:" + (quest == 6 ? 7 : 6)))) {
                    offenses.add(name + key + "'s waiting opponent does not open the window, or opens it for another quest");
                }
            }
        }
        // Fixed spot checks. Goku's click counts only in quest 5, and the ring foe's click does
        // not count in quest 12, whose begin is GOES_ON.
        if (!ManualStart.scenePlays(false, true)
                || startsOnClick("u:goku", "classic_saga:6")
                || !startsOnClick("u:goku", "classic_saga:5")
                || startsOnClick("u:budokai.foe", "classic_saga:12")) {
            offenses.add("regie classic: a click begins a fight while its scene still plays, or a figure begins another quest's fight");
        }
        // From the rows, quest 8's foe STAYS and quest 48's foe STAYS, while quest 10's lies down
        // and quest 51's leaves with NEXT_SCENE.
        if (!staysAfter("classic_saga:8") || staysAfter("classic_saga:10")
                || !staysAfter("classic_saga:48")
                || staysAfter("classic_saga:51")) {
            offenses.add("regie classic: a friend who stays after his bout goes, or one who lies or flies off stays standing");
        }
        // Assumes row 8 names krillin; otherwise get returns null and arrival() throws.
        if (ROWS.get(8).cast().get("krillin").arrival() == WALKS_IN) {
            offenses.add("regie classic: classic_saga:8 brings a Krillin of ours beside DragonMineZ' own - two Krillin in the sparring");
        }
        // Rows 12 and 45 must name goku, or exit() throws on null.
        if (!"dragonminez:flying_nimbus".equals("dragonminez:flying_nimbus")
                || ROWS.get(12).cast().get("goku").exit() != FLIES
                || ROWS.get(45).cast().get("goku").exit() != FLIES) {
            offenses.add("regie classic: Goku leaves 12/45 on foot, or not on DragonMineZ' Flying Nimbus");
        }
        // every ending the code uses must be named in the table
        for (String used : ENDED) {
            // Splits "quest:figure" into the quest number and the figure name.
            String[] qf = used.split(":");
            if (exitOf("classic_saga:" + qf[0], qf[1]) == null) {
                offenses.add("regie classic: the code ends " + qf[1] + " of classic_saga:" + qf[0]
                        + ", but the table names no ending for it");
            }
        }
        // a figure who travels on must leave with NEXT_SCENE
        for (Row row : ROWS.values()) {
            // A travel entry with no cast entry also counts as an offense, because get returns
            // null.
            for (String f : row.travel()) {
                if (row.cast().get(f) != null && row.cast().get(f).exit() == NEXT) continue;
                offenses.add("regie classic: classic_saga:" + row.quest() + " sends " + f
                        + " on to another place, but its ending there is no NEXT_SCENE");
            }
        }
        // Quest 1's row must send goku and bulma on and keep the foe down. fishGoes must be true
        // only for (true, true) among the three pairs tested.
        if (!travels("classic_saga:1", "goku") || !travels("classic_saga:1", "bulma")
                || exitOf("classic_saga:1", "foe") != DOWN
                || ClassicScenes.fishGoes(false, true)
                || !ClassicScenes.fishGoes(true, true)
                || ClassicScenes.fishGoes(true, false)) {
            offenses.add("regie classic: K1/K4 - Goku stays behind or goes without Bulma, or the fish goes alone or without Goku");
        }
        // Assumes row 5 exists, or five.cast() throws.
        Row five = ROWS.get(5);
        // groupWaits is held to the same truth table as fishGoes: true for (true, true), false for
        // the two mixed pairs tested.
        if (five.cast().containsKey("robots") || exitOf("classic_saga:5", "pilaf") != RETREATS
                || travels("classic_saga:5", "pilaf") || exitOf("classic_saga:5", "goku") != DOWN
                || !travels("classic_saga:5", "bulma") || !travels("classic_saga:5", "yamcha")
                || !ClassicScenes.groupWaits(true, true) || ClassicScenes.groupWaits(false, true)
                || ClassicScenes.groupWaits(true, false)) {
            offenses.add("regie classic: K18 - a second gang, the gang stays, or the group leaves Goku lying");
        }
        // Row 4 must name foe, puar and goku, or arrival() throws on null.
        if (ROWS.get(4).cast().get("foe").arrival() != PRESENT || ROWS.get(4).cast().get("puar").arrival() != PRESENT
                || ROWS.get(4).cast().get("goku").arrival() != WALKS_IN) {
            offenses.add("regie classic: K12 - Yamcha and Puar arrive with the player, or the travellers wait at the hideout");
        }
        return offenses;
    }

    /** Quests that count as fights even though no ending is named for them in {@link ClassicEnds}. */
    static boolean dmzKill(int quest) {
        // && binds tighter than ||, so this covers 13, 14, 15, 22, 39 and 42 through 45 inclusive.
        return quest == 13 || quest == 14 || quest == 15 || quest == 22 || quest == 39
                || quest >= 42 && quest <= 45;
    }

    /** What remains of a figure after its scene. */
    public enum Body { NONE, LIES, WALKS_OFF, FLIES_OFF }

    /**
     * A mutable builder for one row. It is only used inside the static block, and done() copies
     * its collections out.
     */
    private static final class B {
        final int quest;
        Begin begin = Begin.NONE;
        Before before = Before.NONE;
        final Map<String, Regie.Part> cast = new LinkedHashMap<>();
        final Set<String> travel = new LinkedHashSet<>();

        B(int quest) { this.quest = quest; }

        /**
         * Sets both the CLICK begin and the scene that plays before it.
         */
        B click(Before mode) { begin = Begin.CLICK; before = mode; return this; }

        /**
         * A ring begin always gets the announcer as its scene before.
         */
        B ring() { begin = Begin.RING; before = Before.ANNOUNCER; return this; }

        /**
         * Leaves the scene before as it was, which is NONE unless set earlier on this builder.
         */
        B goesOn() { begin = Begin.GOES_ON; return this; }

        B cast(String figure, Regie.Arrival arrives, Regie.Exit exit) {
            // A later cast of the same figure replaces the earlier part.
            cast.put(figure, new Regie.Part(arrives, exit)); return this;
        }

        /**
         * List.of throws on a null figure.
         */
        B travel(String... figures) { travel.addAll(List.of(figures)); return this; }

        void done() {
            // The map copy keeps cast order and is wrapped read-only. Set.copyOf gives an
            // unmodifiable set with no set order and throws on null. Neither is affected by later
            // changes to the builder.
            ROWS.put(quest, new Row(quest, begin, before,
                    Collections.unmodifiableMap(new LinkedHashMap<>(cast)), Set.copyOf(travel)));
        }
    }
}
