package com.nornelio.dmzsparking.story;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks the bundled quests' balance: bosses against GT 46's, arcs going on from the one before, rewards on the
 * attribute curve, and no fixed training points.
 */
public final class ArcBalance {

    // GT 46's boss numbers, and the melee scale and ladder with Overhaul
    static final double GT46_HEALTH = 3_161_500.0;
    /**
     * OH_MELEE is OH_GT46_MELEE / GT46_MELEE: 621,000 / 132,830 ≈ 4.675.
     */
    static final double GT46_MELEE = 132_830.0;
    static final double OH_MELEE = 4.675148686290748;
    static final double OH_GT46_MELEE = 621_000.0;
    static final double OH_TOP_MELEE = 1_620_000.0;

    /**
     * An enemy with at least this share of GT 46's health, booked once, is a boss.
     */
    static final double BOSS = 0.5;
    /**
     * A boss's health and melee must each lie between 0.9x and the upper band times GT 46's. At
     * 1.85, health runs from 2,845,350 to 5,848,775.
     */
    static final double LOW = 0.9;
    static final double HIGH = 1.85;
    /**
     * The upper band of the saga_top arc.
     */
    static final double HIGH_TOP = 2.15;

    /**
     * The upper band of a film.
     */
    static final double HIGH_FILM = 2.3;
    /**
     * Lesser enemies together against GT 46's health, and each one's melee against its melee.
     */
    static final double GROUP_HEALTH = 1.5;
    /**
     * A lesser enemy may hit up to 66,415. All of a quest's lesser enemies together may carry up
     * to 4,742,250 health.
     */
    static final double GROUP_MELEE = 0.5;

    /**
     * Attribute reward of a quest without fights, and the range for one with fights.
     */
    static final int ERRAND = 55;
    /**
     * Both ends are inclusive.
     */
    static final int FIGHT_LOW = 150;
    static final int FIGHT_HIGH = 340;

    /**
     * Order matters: an arc named in CONTINUES reads arcEnd, so the arc it goes on from must come
     * earlier.
     */
    static final String[] ARCS = {"saga_beerus", "saga_rof", "saga_u6", "saga_black", "saga_top",
            "saga_movies:41~", "saga_movies:42~"};

    /**
     * The arc each one goes on from: its first boss must lie a little above that arc's last.
     */
    static final Map<String, String> CONTINUES = Map.of(
            "saga_u6", "saga_rof",
            "saga_black", "saga_u6",
            "saga_top", "saga_black",
            "saga_movies:41~", "saga_top",
            "saga_movies:42~", "saga_top");

    /**
     * A first boss must lie above the previous arc's end and at most 5% above it.
     */
    static final double STEP = 1.05;

    private ArcBalance() {
    }

    /**
     * Everything the check finds wrong; empty when all is in balance.
     */
    public static List<String> check() {
        final List<String> wrong = new ArrayList<>();
        final JsonObject index = json("index");
        final Map<String, Double> arcEnd = new HashMap<>();

        for (final String arc : ARCS) {
            double lastBoss = 0.0;
            boolean first = true;
            // "folder:prefix" picks the quests of one film out of a folder
            final String folder = arc.contains(":") ? arc.substring(0, arc.indexOf(':')) : arc;
            final String film = arc.substring(folder.length()).replace(":", "");

            for (var stem : index == null ? List.<JsonElement>of()
                    : index.getAsJsonObject("quests").getAsJsonArray(folder)) {
                if (!stem.getAsString().startsWith(film)) {
                    continue;
                }
                final String name = folder + "/" + stem.getAsString();
                final JsonObject quest = json("quests/" + name);
                if (quest == null) {
                    wrong.add(name + " missing");
                    continue;
                }

                double boss = 0.0;
                double groupHealth = 0.0;
                boolean fights = false;
                for (final var e : quest.getAsJsonArray("objectives")) {
                    final JsonObject o = e.getAsJsonObject();
                    final double health = OverhaulQuests.number(o, "health");
                    final double melee = OverhaulQuests.number(o, "meleeDamage");
                    // Also skips a NaN health.
                    if (!(health > 0)) {
                        continue;
                    }
                    fights = true;
                    final int count = Math.max(1, (int) OverhaulQuests.number(o, "count"));
                    // a boss: at least half of GT 46's health, booked once
                    if (health >= BOSS * GT46_HEALTH && count == 1) {
                        // Several bosses in one quest add up.
                        boss += health;
                        wrong.addAll(band(name, health, melee, OverhaulQuests.number(o, "kiDamage"),
                                "saga_top".equals(arc) ? HIGH_TOP
                                        : folder.equals(arc) ? HIGH : HIGH_FILM));
                    } else {
                        groupHealth += health * count;
                        if (melee > GROUP_MELEE * GT46_MELEE) {
                            wrong.add(name + ": a lesser enemy hits " + melee + ", above half of GT 46");
                        }
                    }
                }
                if (groupHealth > GROUP_HEALTH * GT46_HEALTH) {
                    wrong.add(name + ": its lesser enemies carry " + groupHealth + " health together");
                }

                // an arc's bosses do not get weaker
                if (boss > 0 && boss < lastBoss) {
                    wrong.add(name + ": weaker than the boss before it");
                }
                // Each quest is compared with the strongest boss so far in the arc, not only with
                // the one just before.
                lastBoss = Math.max(lastBoss, boss);

                final double before = CONTINUES.containsKey(arc)
                        ? arcEnd.getOrDefault(CONTINUES.get(arc), 0.0) : 0.0;
                if (boss > 0 && first && CONTINUES.containsKey(arc) && !follows(before, boss)) {
                    wrong.add(name + ": " + boss + " does not go on from the arc before it (" + before + ")");
                }
                // Stays true until the first quest with a boss, so only that quest is compared
                // with the previous arc.
                first &= boss == 0;

                wrong.addAll(reward(name, quest, fights));
            }
            // The arc's strongest boss, which later arcs in CONTINUES start from.
            arcEnd.put(arc, lastBoss);
        }

        wrong.addAll(noTrainingPoints(index));

        // the rule itself: a small step up passes, a drop or a jump does not
        if (!follows(5.36e6, 5.39e6) || follows(5.36e6, 5.05e6) || follows(5.36e6, 5.7e6)) {
            wrong.add("the rule for an arc going on from the one before lets a jump through");
        }
        if (index == null) {
            wrong.add("index.json not in the jar");
        }

        if (!RecommendedPower.byNumbers(false, "dmzsparking_s1_beerus:2")
                || !RecommendedPower.byNumbers(false, "dmzsparking_s2_rof:8")
                || !RecommendedPower.byNumbers(false, "dmzsparking_s3_u7vsu6:2")
                || !RecommendedPower.byNumbers(false, "dmzsparking_s4_black:3")
                || RecommendedPower.byNumbers(false, "gt_saga:46")
                || RecommendedPower.byNumbers(false, null)
                || !RecommendedPower.byNumbers(true, "gt_saga:46")) {
            wrong.add("the menu's rating by numbers is not for Beerus, Resurrection F, Universe 6 and Black alone without Overhaul");
        }
        return wrong;
    }

    /**
     * Above the boss before it, by no more than {@link #STEP}.
     */
    static boolean follows(final double before, final double first) {
        return first > before && first <= before * STEP;
    }

    static List<String> band(final String name, final double health, final double melee, final double ki) {
        return band(name, health, melee, ki, HIGH);
    }

    static List<String> band(final String name, final double health, final double melee, final double ki, final double high) {
        final List<String> wrong = new ArrayList<>();
        final double h = health / GT46_HEALTH;
        final double m = melee / GT46_MELEE;
        // Ki damage may not exceed melee.
        if (h < LOW || h > high || m < LOW || m > high || ki > melee) {
            wrong.add(String.format(Locale.ROOT,
                    "%s: %.2f x GT 46's health, %.2f x its melee, ki %s", name, h, m, ki));
        }
        final double overhaul = melee * OH_MELEE;
        // The lower bound is 0.9 × 621,000, the same as m < LOW. The upper bound allows melee up
        // to about 346,500, which is 2.6x GT 46.
        if (overhaul < LOW * OH_GT46_MELEE || overhaul > OH_TOP_MELEE) {
            wrong.add(String.format(Locale.ROOT,
                    "%s: %.0f melee with Overhaul, off Overhaul's ladder", name, overhaul));
        }
        return wrong;
    }

    static List<String> reward(final String name, final JsonObject quest, final boolean fights) {
        final JsonArray rewards = quest.getAsJsonArray("rewards");
        // Exactly one reward entry is accepted; none or several fail.
        final JsonObject r = rewards != null && rewards.size() == 1 ? rewards.get(0).getAsJsonObject() : null;
        final int amount = r == null ? 0 : (int) OverhaulQuests.number(r, "amount");
        final boolean fits = r != null && "ATTRIBUTES".equals(OverhaulQuests.text(r, "type"))
                && (fights ? amount >= FIGHT_LOW && amount <= FIGHT_HIGH : amount == ERRAND);
        return fits ? List.of() : List.of(name + ": reward " + rewards + " off DragonMineZ' attribute curve");
    }

    /**
     * No bundled quest, side quest or prologue quest pays fixed training points.
     */
    static List<String> noTrainingPoints(final JsonObject index) {
        final List<String> wrong = new ArrayList<>();
        final List<String> files = new ArrayList<>();
        if (index != null) {
            index.getAsJsonObject("quests").entrySet().forEach(e ->
                    e.getValue().getAsJsonArray().forEach(
                            stem -> files.add("quests/" + e.getKey() + "/" + stem.getAsString())));
            index.getAsJsonArray("sidequests").forEach(side -> files.add("sidequests/" + side.getAsString()));
        }
        // Prologue quests are read from sidequests/story.
        SaiyanPrologue.QUESTS.forEach(id -> files.add("sidequests/story/" + id));

        for (final String file : files) {
            final JsonObject quest = json(file);
            if (quest == null) {
                continue;
            }
            // a missing rewards array pays nothing
            for (final var r :
                    (quest.getAsJsonArray("rewards") == null ? List.<JsonElement>of() : quest.getAsJsonArray("rewards"))) {
                if ("TPS".equals(OverhaulQuests.text(r.getAsJsonObject(), "type"))) {
                    wrong.add(file + " pays fixed training points");
                }
            }
        }
        return wrong;
    }

    private static JsonObject json(final String path) {
        // Paths are relative to /dmzsparking/ with ".json" appended. A missing file, a read error,
        // bad JSON or a non-object all give null.
        try (InputStream in = ArcBalance.class.getResourceAsStream("/dmzsparking/" + path + ".json")) {
            return in == null ? null : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }
}
