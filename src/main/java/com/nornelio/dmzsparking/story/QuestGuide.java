package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The places a quest sends you to, read from the quest's own prerequisites and
 * objectives, and the guide lines (as language keys) for a quest in the story.
 *
 * <p>It reads {@link QuestPrerequisites} and {@link StructureObjective} and
 * nothing else.  It does not ask which quests are done, so it cannot change
 * which quest comes next.
 *
 * <p>Each row is one place: the spots in a single row are alternatives for the
 * same place (Classic 1's river, beach and ocean are one place, three waters);
 * separate rows are separate places.
 */
public final class QuestGuide {

    public enum Kind { BIOME, STRUCTURE, DIMENSION }

    /** One place a quest wants.  {@code located} is true only when DragonMineZ
     *  itself gives this structure coordinates (see
     *  {@link QuestPrerequisites.StructureHint}); every other spot is a bare id. */
    public record Spot(Kind kind, String id, boolean located) {}

    /** One place the quest sends you to.
     *
     *  {@code goal} is true when the place comes from a structure objective,
     *  i.e. it is the quest's own place; such a row holds that one structure.
     *  Rows read from the start conditions keep {@link #goal()} false. */
    public record Place(List<Spot> anyOf, boolean goal) {}

    /** The dimension every quest is given in; it names no place to go to. */
    static final String HOME = "minecraft:overworld";

    /** Prefix of the guide's per-quest step lines. */
    static final String STEP = "gui.dmzsparking.menu.now.guide.step.";

    /** True when {@code group} can only be met in {@code dimension}: an AND
     *  group needs one condition requiring it, an OR group needs every
     *  alternative to. */
    public static boolean requiresDimension(QuestPrerequisites group, String dimension) {
        return requiresDimension(group, dimension, 0);
    }

    /**
     * Groups nested deeper than 16 levels, and empty groups, count as not requiring the dimension,
     * so the answer is always false there rather than a deep recursion.
     */
    private static boolean requiresDimension(QuestPrerequisites group, String dimension, int depth) {
        if (group == null || dimension == null || group.conditions() == null
                || group.conditions().isEmpty() || depth > 16) return false;
        // An AND group stops at the first condition that needs the dimension and answers true; an
        // OR group stops at the first alternative that does not and answers false. If the loop
        // ends without stopping, AND answers false and OR answers true.
        boolean either = group.operator() == QuestPrerequisites.Operator.OR;

        for (QuestPrerequisites.Condition c : group.conditions()) {
            // A null condition, and any condition that is not a dimension, never requires it. So
            // in an OR group a single biome alternative is enough to make the answer false.
            boolean needs = c != null && (c.isNestedGroup()
                    ? requiresDimension(c.getNested(), dimension, depth + 1)
                    : c.getType() != null && switch (c.getType()) {
                        case DIMENSION -> dimension.equals(c.getDimensionId());
                        default -> false;
                    });
            // Example: OR[namek, overworld] asked for namek gives true for namek, then false for
            // the overworld, and returns false there.
            if (needs != either) return needs;
        }
        return either;
    }

    private QuestGuide() {}

    /** The places the quest sends you to: the structures its goals name, then
     *  one row per place its start condition lists.  The overworld itself
     *  names no place.  Each condition of an AND group is its own row; an OR
     *  group is one row of all its places. */
    public static List<Place> places(QuestPrerequisites start, List<QuestObjective> goals) {
        List<Place> out = new ArrayList<>();

        // Structure objectives come first, one row each, always with goal true and located false,
        // because an objective carries no hint.
        if (goals != null) {
            for (QuestObjective o : goals) {
                if (o instanceof StructureObjective s && s.getStructureId() != null) {
                    out.add(new Place(List.of(new Spot(Kind.STRUCTURE, s.getStructureId(), false)), true));
                }
            }
        }

        // Without start conditions only the goal rows are returned.
        if (start == null || start.conditions() == null) return out;

        // At the top, an OR means one row. Nested groups are flattened into it whatever their own
        // operator, so an AND inside an OR also becomes alternatives.
        if (start.operator() == QuestPrerequisites.Operator.OR) {
            List<Spot> any = new ArrayList<>();
            collect(start, any);
            if (!any.isEmpty()) out.add(new Place(List.copyOf(any), false));
        } else {
            // Any operator other than OR is read as AND, with one row per condition. A nested
            // group of either operator collapses into that single row. Classic 1, AND[overworld,
            // OR[river, beach, ocean]], gives exactly one row of three.
            for (QuestPrerequisites.Condition c : start.conditions()) {
                List<Spot> any = new ArrayList<>();
                if (c != null && c.isNestedGroup()) {
                    collect(c.getNested(), any);
                } else {
                    spot(c, any);
                }
                // Conditions that name no place, such as the overworld or other condition types,
                // give an empty list and add no row.
                if (!any.isEmpty()) out.add(new Place(List.copyOf(any), false));
            }
        }
        return out;
    }

    /**
     * Flattens every level, keeping the conditions in their written order.
     */
    private static void collect(QuestPrerequisites group, List<Spot> into) {
        if (group == null || group.conditions() == null) return;
        for (QuestPrerequisites.Condition c : group.conditions()) {
            if (c != null && c.isNestedGroup()) collect(c.getNested(), into);
            else spot(c, into);
        }
    }

    /**
     * Null conditions and conditions without a type add nothing.
     */
    private static void spot(QuestPrerequisites.Condition c, List<Spot> into) {
        if (c == null || c.getType() == null) return;
        switch (c.getType()) {
            case DIMENSION -> {
                // The overworld names no place to go to: every quest is given
                // there.  Anywhere else is a real address.
                if (c.getDimensionId() != null && !"minecraft:overworld".equals(c.getDimensionId())) {
                    into.add(new Spot(Kind.DIMENSION, c.getDimensionId(), false));
                }
            }
            case BIOME -> {
                // The id is kept exactly as written, including a leading '#' tag mark; placeKey
                // strips that mark.
                if (c.getBiomeId() != null) into.add(new Spot(Kind.BIOME, c.getBiomeId(), false));
            }
            case STRUCTURE -> {
                if (c.getStructureId() != null) {
                    // Only a hint with coordinates makes the structure located.
                    QuestPrerequisites.StructureHint h = c.getStructureHint();
                    into.add(new Spot(Kind.STRUCTURE, c.getStructureId(),
                            h != null && h.hasCoordinates()));
                }
            }
            default -> {
                // other condition types name no place
            }
        }
    }

    /** The structure ids in a set of places, once each, in the order given. */
    public static List<String> structures(List<Place> places) {
        // The first occurrence wins. A structure that is both a goal and a start condition is
        // listed once, at its goal's position.
        List<String> out = new ArrayList<>();
        for (Place p : places) {
            for (Spot s : p.anyOf()) {
                if (s.kind() == Kind.STRUCTURE && !out.contains(s.id())) out.add(s.id());
            }
        }
        return out;
    }

    /** The quest that comes after {@code questKey} following the saga order
     *  and each saga's quest list, or "" when there is none. */
    public static String next(String questKey, List<String> order, Function<String, List<String>> questsOf) {
        // Reads all sagas as one running list and returns the entry right after the first match,
        // even across a saga boundary: classic_saga:52 gives saiyan_saga:1. Sagas whose list is
        // null are skipped. The result is "" for the very last quest or for an unlisted key.
        boolean found = false;
        for (String saga : order) {
            List<String> quests = questsOf.apply(saga);
            if (quests == null) continue;
            for (String q : quests) {
                if (found) return q;
                // Only the first occurrence of a duplicated key counts.
                if (q.equals(questKey)) found = true;
            }
        }
        return "";
    }

    /** When {@code next} belongs to a different saga than {@code questKey},
     *  that saga's id; "" otherwise, and "" when either key is missing. */
    public static String entersSaga(String questKey, String next) {
        if (questKey == null || next == null || next.isEmpty()) return "";
        // The saga id is everything before the first ':'. A key without ':' is its own saga id, so
        // "classic_saga:52" gives "classic_saga".
        String from = questKey.contains(":") ? questKey.substring(0, questKey.indexOf(':')) : questKey;
        String to = next.contains(":") ? next.substring(0, next.indexOf(':')) : next;
        return to.equals(from) ? "" : to;
    }

    /** The guide lines for a quest, as language keys:
     *  <ul>
     *  <li>the saga's chapter line at its first quest, unless that quest
     *      starts the story;</li>
     *  <li>at a saga's last quest: the bridge to the next saga and the saga's
     *      side line, or the films bridge when nothing follows;</li>
     *  <li>always last: the quest's own step line.</li>
     *  </ul>
     *  An empty key, or one its saga does not list, yields no lines. */
    public static List<String> lines(String questKey, List<String> order, Function<String, List<String>> questsOf) {
        List<String> out = new ArrayList<>();
        if (questKey == null || questKey.isEmpty()) return out;
        // The quest's saga comes from its key prefix, so the key must be listed under that
        // prefix's saga to produce any lines.
        String saga = questKey.contains(":") ? questKey.substring(0, questKey.indexOf(':')) : questKey;
        List<String> own = questsOf.apply(saga);
        if (own == null || !own.contains(questKey)) return out;
        // At the story's first quest the chapter line is left out.
        if (own.get(0).equals(questKey) && !storyStart(questKey, order, questsOf)) {
            out.add("gui.dmzsparking.menu.now.guide.chapter." + saga);
        }
        String next = next(questKey, order, questsOf);
        // A saga that is skipped for having no list is never bridged to. The bridge goes to the
        // saga of the next quest actually found.
        String entered = entersSaga(questKey, next);
        // The side line belongs to the saga being left, not to the one being entered.
        if (!entered.isEmpty()) {
            out.add("gui.dmzsparking.menu.now.guide.bridge." + entered);
            // the crossing also names the saga the story leaves from
            out.add("gui.dmzsparking.menu.now.guide.side." + saga);
        } else if (next.isEmpty() && own.get(own.size() - 1).equals(questKey)) {
            out.add("gui.dmzsparking.menu.now.guide.bridge.films");
        }
        // ':' becomes '.', so classic_saga:2 gives ...guide.step.classic_saga.2. This literal is
        // the same prefix as STEP, which sagaLines matches on.
        out.add("gui.dmzsparking.menu.now.guide.step." + questKey.replace(':', '.'));
        return out;
    }

    /** The lines without the quest's own step lines. */
    static List<String> sagaLines(List<String> lines) {
        // Works on a copy, so the caller's list is left unchanged.
        List<String> out = new ArrayList<>(lines);
        out.removeIf(key -> key.startsWith("gui.dmzsparking.menu.now.guide.step."));
        return out;
    }

    /** True when {@code questKey} is the first quest of the first saga in
     *  {@code order} that has quests: the quest the story opens with. */
    public static boolean storyStart(String questKey, List<String> order, Function<String, List<String>> questsOf) {
        // Sagas whose list is null or empty are passed over. An empty order means there is no
        // start.
        for (String saga : order) {
            List<String> quests = questsOf.apply(saga);
            if (quests != null && !quests.isEmpty()) return quests.get(0).equals(questKey);
        }
        return false;
    }

    /** The language key for a place, e.g. {@code gui.dmzsparking.guide.biome.minecraft.is_river}. */
    public static String placeKey(String kind, String id) {
        // Only one leading '#' is dropped, while every ':' becomes '.'. A null id gives a key that
        // ends in the kind and a dot.
        String clean = id == null ? "" : (id.startsWith("#") ? id.substring(1) : id);
        return "gui.dmzsparking.guide." + kind + "." + clean.replace(':', '.');
    }

    /**
     * Returns one message per failed check; an empty list means every check passed. Problems with
     * the language file are reported as messages, not thrown.
     */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        QuestPrerequisites.Condition p = QuestPrerequisites.Condition.dimension("minecraft:overworld");
        QuestPrerequisites.Condition namek = QuestPrerequisites.Condition.dimension("dragonminez:namek");

        // A Namek-only start requires Namek, also when nested; an alternative
        // with the overworld does not.
        QuestPrerequisites namekOnly = new QuestPrerequisites(
                QuestPrerequisites.Operator.AND, List.of(namek));
        QuestPrerequisites namekOrEarth = new QuestPrerequisites(
                QuestPrerequisites.Operator.OR, List.of(namek, p));
        QuestPrerequisites nestedNamek = new QuestPrerequisites(
                QuestPrerequisites.Operator.AND,
                List.of(QuestPrerequisites.Condition.nestedGroup(namekOnly)));
        if (!requiresDimension(namekOnly, "dragonminez:namek")
                || !requiresDimension(nestedNamek, "dragonminez:namek")
                || requiresDimension(namekOrEarth, "dragonminez:namek")
                || requiresDimension(null, "dragonminez:namek")
                || requiresDimension(namekOnly, "minecraft:overworld")) {
            complaints.add("quest guide: a Namek-only start or an alternative dimension is reported incorrectly");
        }
        QuestPrerequisites.StructureHint end = new QuestPrerequisites.StructureHint(
                "minecraft:overworld", 10, 200, -40);

        // Classic 1: one place (three waters)
        QuestPrerequisites water = new QuestPrerequisites(QuestPrerequisites.Operator.AND, List.of(
                p,
                QuestPrerequisites.Condition.nestedGroup(new QuestPrerequisites(
                        QuestPrerequisites.Operator.OR, List.of(
                        QuestPrerequisites.Condition.biome("#minecraft:is_river"),
                        QuestPrerequisites.Condition.biome("#minecraft:is_beach"),
                        QuestPrerequisites.Condition.biome("#minecraft:is_ocean"))))));
        List<Place> fish = places(water, List.of());
        if (fish.size() != 1 || fish.get(0).anyOf().size() != 3 || fish.get(0).goal()
                || !fish.get(0).anyOf().get(0).equals(
                        new Spot(Kind.BIOME, "#minecraft:is_river", false))) {
            complaints.add("classic 1 does not read as one place with three waters (got " + fish + ")");
        }

        // a structure goal is the quest's own place, and it stands alone
        List<Place> roshi = places(new QuestPrerequisites(QuestPrerequisites.Operator.AND, List.of(p)),
                List.of(new StructureObjective("dragonminez:roshi_house")));
        if (roshi.size() != 1 || !roshi.get(0).goal()
                || !structures(roshi).equals(List.of("dragonminez:roshi_house"))) {
            complaints.add("a structure goal is not the quest's place, or the overworld is named (got " + roshi + ")");
        }

        // a quest that only needs the overworld names no place
        if (!places(new QuestPrerequisites(QuestPrerequisites.Operator.AND, List.of(p)), List.of()).isEmpty()) {
            complaints.add("a quest with no place but Earth names one");
        }

        // DragonMineZ' own structure hint decides what is located, and a bare
        // structure stays a bare address
        QuestPrerequisites.Condition lookout = QuestPrerequisites.Condition.structure(
                "dragonminez:kamilookout", end);
        QuestPrerequisites.Condition baba = QuestPrerequisites.Condition.structure(
                "dragonminez:baba_palace", null);
        // The overworld condition drops out, so the lookout and the palace are the two rows, in
        // that order.
        List<Place> two = places(new QuestPrerequisites(QuestPrerequisites.Operator.AND,
                List.of(p, lookout, baba)), List.of());
        if (two.size() != 2
                || !two.get(0).anyOf().get(0).located()
                || two.get(1).anyOf().get(0).located()) {
            complaints.add("DragonMineZ' structure hint does not decide what is located (got " + two + ")");
        }

        // the quest order the guide reads: Classic before Saiyan, and the
        // story's start is Classic 1
        Map<String, List<String>> sagas = Map.of(
                "classic_saga", List.of("classic_saga:1", "classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:1", "saiyan_saga:16"));
        // frieza_saga has no list in the map, so next and storyStart skip it, and saiyan_saga:16
        // has no next quest.
        List<String> order = List.of("classic_saga", "saiyan_saga", "frieza_saga");
        Function<String, List<String>> of = sagas::get;
        if (!"classic_saga:52".equals(next("classic_saga:1", order, of))
                || !"saiyan_saga:1".equals(next("classic_saga:52", order, of))
                || !next("saiyan_saga:16", order, of).isEmpty()
                || !storyStart("classic_saga:1", order, of)
                || storyStart("saiyan_saga:1", order, of)
                || storyStart("classic_saga:52", order, of)) {
            complaints.add("the guide's order does not run classic -> saiyan, or the story's start is not classic 1");
        }
        if (!"saiyan_saga".equals(entersSaga("classic_saga:52", next("classic_saga:52", order, of)))
                || !entersSaga("classic_saga:1", next("classic_saga:1", order, of)).isEmpty()
                || !entersSaga("saiyan_saga:16", next("saiyan_saga:16", order, of)).isEmpty()
                || !entersSaga(null, "x:1").isEmpty()) {
            complaints.add("the bridge between sagas is not found exactly after a saga's last quest (Classic 52 -> Raditz)");
        }

        // every saga's chapter and bridge lines are said exactly once, in
        // story order
        Map<String, List<String>> all = new LinkedHashMap<>();
        // LinkedHashMap keeps the order of SagaOrder.MANDATORY. The excluded sagas have no list,
        // so the bridges pass over them.
        for (String s : SagaOrder.MANDATORY) {
            if (!Set.of("beerus_saga", "rof_saga", "u7vsu6_saga", "black_saga",
                    "top_saga").contains(s)) {
                all.put(s, List.of(s + ":1", s + ":2", s + ":3"));
            }
        }
        Function<String, List<String>> ofAll = all::get;
        List<String> said = new ArrayList<>();
        for (List<String> qs : all.values()) {
            for (String q : qs) {
                said.addAll(sagaLines(lines(q, SagaOrder.MANDATORY, ofAll)));
            }
        }
        // What the guide should say: a chapter line for every saga except the first, which opens
        // the story. Every saga but the last gets a bridge to the next one plus its own side line.
        // The last gets the films bridge.
        List<String> expected = new ArrayList<>();
        List<String> sagaIds = new ArrayList<>(all.keySet());
        for (int i = 0; i < sagaIds.size(); i++) {
            if (i > 0) expected.add("gui.dmzsparking.menu.now.guide.chapter." + sagaIds.get(i));
            if (i + 1 < sagaIds.size()) {
                expected.add("gui.dmzsparking.menu.now.guide.bridge." + sagaIds.get(i + 1));
                expected.add("gui.dmzsparking.menu.now.guide.side." + sagaIds.get(i));
            } else expected.add("gui.dmzsparking.menu.now.guide.bridge.films");
        }
        // A middle quest (:2) has no saga lines. classic_saga:1 gets no chapter line because it
        // starts the story.
        if (!said.equals(expected)
                || !sagaLines(lines("frieza_saga:2", SagaOrder.MANDATORY, ofAll)).isEmpty()
                || !sagaLines(lines("classic_saga:1", SagaOrder.MANDATORY, ofAll)).isEmpty()
                || !lines("frieza_saga:3", SagaOrder.MANDATORY, ofAll).equals(List.of(
                        "gui.dmzsparking.menu.now.guide.bridge.android_saga",
                        "gui.dmzsparking.menu.now.guide.side.frieza_saga",
                        "gui.dmzsparking.menu.now.guide.step.frieza_saga.3"))
                || !lines("", SagaOrder.MANDATORY, ofAll).isEmpty()) {
            complaints.add("the chapters and bridges are not said exactly at each saga's first and last quest (got " + said + ")");
        }

        // every line the guide may say must have English text
        List<String> needed = new ArrayList<>(expected);
        // of the side lines only Buu's is required
        needed.removeIf(key -> key.contains(".side.")
                && !key.endsWith(".side.buu_saga"));
        for (int n : new int[]{5, 6, 8, 12, 13, 14, 16, 17, 18, 19, 21, 22, 23,
                29, 30, 31, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 51}) {
            needed.add("gui.dmzsparking.menu.now.guide.step.classic_saga." + n);
        }
        for (int n : new int[]{2, 4, 5, 7, 8, 9, 10}) {
            needed.add("gui.dmzsparking.menu.now.guide.step.saiyan_saga." + n);
        }
        for (int n : new int[]{1, 2, 3, 5, 6, 7, 11, 12, 15, 16, 17, 18, 20, 21, 22}) {
            needed.add("gui.dmzsparking.menu.now.guide.step.frieza_saga." + n);
        }
        for (int n : new int[]{1, 2, 16, 5, 6, 8, 9, 19, 10, 11, 20, 22, 13, 14, 15}) {
            needed.add("gui.dmzsparking.menu.now.guide.step.android_saga." + n);
        }
        for (int n : new int[]{10, 11, 12, 13, 14, 15, 16, 19, 39}) {
            needed.add("gui.dmzsparking.menu.now.guide.step.buu_saga." + n);
        }
        for (int n = 1; n <= 7; n++) {
            needed.add("gui.dmzsparking.menu.now.guide.step.future_saga." + n);
        }
        for (int n : new int[]{
                1, 3, 5, 6, 7, 8, 9, 18, 21, 23, 24, 40, 25, 26, 27, 28, 41,
                29, 30, 42, 31, 32, 33, 34}) {
            needed.add("gui.dmzsparking.menu.now.guide.step.buu_saga." + n);
        }
        // every step of the super sagas
        int[] superSizes = {11, 9, 8, 12, 36};
        String[] superSagas = {
                "dmzsparking_s1_beerus",
                "dmzsparking_s2_rof",
                "dmzsparking_s3_u7vsu6",
                "dmzsparking_s4_black",
                "dmzsparking_s5_top"
        };
        for (int s = 0; s < superSagas.length; s++) {
            for (int n = 1; n <= superSizes[s]; n++) {
                needed.add("gui.dmzsparking.menu.now.guide.step." + superSagas[s] + "." + n);
            }
        }
        // a quest inside a saga gets only its own step line
        if (!lines("classic_saga:2", SagaOrder.MANDATORY, ofAll)
                .equals(List.of("gui.dmzsparking.menu.now.guide.step.classic_saga.2"))) {
            complaints.add("a step inside a saga does not carry its own guide line");
        }
        // A missing resource gives an empty object, so every needed key is reported. A file that
        // cannot be parsed, or whose root is not an object, gives one message instead, and no keys
        // are checked.
        try (InputStream in = QuestGuide.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            JsonObject lang = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(
                            in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : needed) {
                if (!lang.has(key)) complaints.add("no text for " + key);
            }
        } catch (Exception e) {
            complaints.add("the language file cannot be read: " + e);
        }

        // the keys the client renders must match the language file
        if (!"gui.dmzsparking.guide.biome.minecraft.is_river".equals(placeKey("biome", "#minecraft:is_river"))
                || !"gui.dmzsparking.guide.structure.dragonminez.roshi_house"
                        .equals(placeKey("structure", "dragonminez:roshi_house"))) {
            complaints.add("the guide's language keys are not built from the id as the language file writes them");
        }
        return complaints;
    }
}
