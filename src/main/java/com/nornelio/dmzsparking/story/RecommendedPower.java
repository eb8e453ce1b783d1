package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.Quest;
import com.nornelio.dmzsparking.compat.FightOdds;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * Derives the recommended battle power of the Saiyan saga's fights from the enemies' health instead of
 * typing it in, scales it for Overhaul when that is loaded, and checks the story data against the derivation.
 */
public final class RecommendedPower {

    /**
     * One fight: its story event, its quest, whether the number sits on a quest phase rather than on the
     * event's record, the gate level with its health, and the health the enemy actually comes in with.
     */
    public record Fight(String event, String questKey, boolean onPhase, int gate213, long health213, long health22) {}

    /** The Saiyan saga's fights. */
    public static final List<Fight> FIGHTS = List.of(
            new Fight("raditz_arrives", "saiyan_saga:1", false, 1, 450L, 1800L),
            new Fight("saiyan_battlefield", "saiyan_saga:8", true, 15, 520L, 1800L),
            new Fight("saiyan_battlefield", "saiyan_saga:9", false, 22, 975L, 2800L),
            new Fight("vegeta_duel", "saiyan_saga:11", true, 30, 1560L, 3800L),
            new Fight("vegeta_duel", "saiyan_saga:12", false, 40, 3250L, 7500L)
    );

    private RecommendedPower() {}

    /** Melee step of a level, in tenths. */
    static long meleeTenths(int level) {
        // The step rises by 14 tenths per level from 150 at level 1. At the gate level 22 it is 10
        // + 14 x 31 = 444.
        return 10L + 14L * (level + 9L);
    }

    /** First level whose melee, weighed against the gate's, covers the enemy's health - in integers only. */
    public static int level(Fight f) {
        // Counting starts at 1, so an enemy weaker than at the gate can come out below the gate
        // level. Because the step rises strictly, equal health gives the gate level itself.
        int n = 1;
        while (f.health22() * meleeTenths(f.gate213()) > f.health213() * meleeTenths(n)) n++;
        return n;
    }

    /** Battle power of a level: the weighted core stats as 1200 x (raw / 100)^1.2. */
    public static double battlePower(int level) {
        double str = level + 9, skp = level - 1, res = level + 4, vit = level + 4, pwr = level - 1, ene = level - 1;
        // raw rises by 4.79 per level from 14.91. At level 15 it is 86.76, and 1200 x 0.8676^1.2
        // rounds to 1012, the anchor that check tests.
        double raw = str * 1.4 + skp * 1.0 + res * 0.24 + pwr * 0.5 + 0.5 * (vit * 1.8 + ene * 1.5);
        return 1200.0 * Math.pow(raw / 100.0, 1.2);
    }

    /** Approximate inverse: the smallest whole level whose rounded battle power reaches the given power. */
    static int levelAt(double power) {
        // A power beyond level 10,000,000 returns that bound, and one at or below level 1's power
        // returns 1.
        int lo = 1, hi = 10_000_000;
        while (lo < hi) {
            int mid = lo + (hi - lo) / 2;
            // Rounded values are compared, as recommended rounds them, so a recommendation finds
            // its own level again. The bisection relies on battlePower rising with level.
            if (Math.round(battlePower(mid)) >= Math.round(power)) hi = mid; else lo = mid + 1;
        }
        return lo;
    }

    /**
     * What a number says in this client. Without Overhaul it stays as it is; with Overhaul it is scaled by
     * the enemy factor of its fight, and a number of no fight gives 0.0 (nothing is shown).
     */
    public static double onScale(double bp, Player player) {
        // !(bp > 0) also passes NaN, zero and negatives through unchanged, so only a positive
        // number is ever matched to a fight.
        if (!(bp > 0) || !OverhaulGate.loaded()) return bp;
        Fight f = fightOf(bp);
        return f == null ? 0.0 : scaled(bp, overhaulFactor(f));
    }

    /** The first fight whose recommendation rounds to this number, or null. */
    static Fight fightOf(double bp) {
        // Long is compared with long. If two fights rounded alike, the earlier one in FIGHTS would
        // win.
        for (Fight f : FIGHTS) if (recommended(f) == Math.round(bp)) return f;
        return null;
    }

    /** Health factor of the Overhaul quest matching the fight's saga and quest number, 0.0 if there is none. */
    static double overhaulFactor(Fight f) {
        int colon = f.questKey().indexOf(':');
        String saga = f.questKey().substring(0, colon);
        // saiyan_saga:8 gives folder saga_saiyan and number 8. The last five characters are cut
        // without checking the suffix. A key without ':' or with a non-numeric number throws here.
        String folder = "saga_" + saga.substring(0, saga.length() - "_saga".length());
        String key = OverhaulQuests.fightByNumber(folder, Integer.parseInt(f.questKey().substring(colon + 1)));
        OverhaulQuests.Reference r = key == null ? null : OverhaulQuests.reference(key);
        return r == null ? 0.0 : r.health();
    }

    /** Whether a quest is judged by numbers: always with Overhaul, otherwise only in a G.T. saga. */
    public static boolean byNumbers(boolean overhaul, String questKey) {
        int colon = questKey == null ? -1 : questKey.indexOf(':');
        // && binds before ||, so Overhaul decides alone. colon > 0 also turns away a null key and
        // one with an empty saga part.
        return overhaul || colon > 0 && OverhaulQuests.GT_SAGAS.contains(questKey.substring(0, colon));
    }

    /** Recommendation x factor, rounded; 0.0 for a non-positive or non-finite factor. */
    static double scaled(double bp, double factor) {
        // Math.round rounds halves up, so 2393 x 0.5 = 1196.5 gives 1197. NaN fails factor > 0.
        return factor > 0 && Double.isFinite(factor) ? Math.round(bp * factor) : 0.0;
    }

    /**
     * The danger grade: against the scaled recommendation when there is one, otherwise Overhaul's odds for
     * the fight when Overhaul is loaded, else null.
     */
    public static Prerequisites.Danger judge(Player player, Quest quest, String questKey, double battlePower, double recommendedBP) {
        double onBp = onScale(recommendedBP, player);
        // A number that scales to 0.0 falls through to Overhaul's odds.
        if (onBp > 0) return Prerequisites.rate(battlePower, onBp);
        return OverhaulGate.loaded() ? FightOdds.of(quest, questKey, player) : null;
    }

    /** The warning line matching judge. */
    public static String line(Player player, Prerequisites.Danger danger, double battlePower, double recommendedBP) {
        // This goes through onScale just as judge does, so the grade and its warning line come
        // from the same number.
        double onBp = onScale(recommendedBP, player);
        return onBp > 0 ? Prerequisites.warning(battlePower, onBp) : FightOdds.warning(danger);
    }

    /** The recommended battle power of a fight: the battle power of its derived level, rounded. */
    public static long recommended(Fight f) {
        return Math.round(battlePower(level(f)));
    }

    /** The number the story data carries for the fight (-1 if the event or the quest phase is missing). */
    static double inData(Fight f) {
        StoryEvent e = StoryEvents.byId(f.event());
        // -1 never equals a derived recommendation, which is always positive, so a missing event
        // or phase shows up as a mismatch.
        if (e == null) return -1;
        if (!f.onPhase()) return e.recommendedBP();
        StoryEvent.QuestPhase p = e.scene().phaseOf(f.questKey());
        return p == null ? -1 : p.recommendedBP();
    }

    /** Checks the story data and the derivation's anchors; returns what is wrong. */
    public static List<String> check() {
        List<String> problems = new ArrayList<>();
        for (Fight f : FIGHTS) {
            long derived = recommended(f);
            double data = inData(f);
            if (data != derived) {
                problems.add(f.questKey() + " in " + f.event() + (f.onPhase() ? " (phase)" : " (record)")
                        + " carries " + (long) data + ", the derivation gives " + derived + " (level " + level(f) + ")");
            }
            // the number shown for the quest and the one shown at its scene's start must both match
            StoryEvent e = StoryEvents.byId(f.event());
            if (e != null) {
                double atQuest = e.recommendedBPFor(f.questKey());
                double atStart = Scenes.of(f.questKey(), e).recommendedBP();
                if (atQuest != derived || atStart != derived) {
                    problems.add(f.questKey() + " is shown " + (long) atStart + " at its start and "
                            + (long) atQuest + " in NOW and on the way - both must be " + derived);
                }
            }
        }
        StoryEvent duel = StoryEvents.byId("vegeta_duel");
        // This only tells something when the record and the :11 phase differ. If the scene start
        // then shows the record's number, it read the wrong one.
        if (duel != null && duel.recommendedBP() == Scenes.of("saiyan_saga:11", duel).recommendedBP()
                && duel.recommendedBP() != duel.recommendedBPFor("saiyan_saga:11")) {
            problems.add("the scene view reads the record's number, not the quest phase's (Gizard :11 would show Oozaru's)");
        }
        // hand-derived anchors for the strike comparison and the battle power formula
        if (level(new Fight("", "", false, 22, 975, 975)) != 22 || level(new Fight("", "", false, 1, 450, 450)) != 1) {
            problems.add("equal health does not keep the 2.1.3 gate - the strike comparison is off");
        }
        if (Math.round(battlePower(15)) != 1012 || Math.round(battlePower(30)) != 2087) {
            problems.add("the battle power formula no longer gives the warrior table of 23.09.2026 (1012 at 15, 2087 at 30)");
        }
        // each recommendation must lead back to the level it was derived from
        for (Fight f : FIGHTS) if (levelAt(recommended(f)) != level(f)) {
            problems.add(f.questKey() + ": the recommendation " + recommended(f) + " leads back to level "
                    + levelAt(recommended(f)) + ", not " + level(f) + " - Overhaul's number would be asked for another player");
        }
        if (!OverhaulGate.loaded() && (onScale(400, null) != 400 || onScale(0, null) != 0)) {
            problems.add("without Overhaul the recommendation is not left as it is");
        }
        // 2393 x 0.5 = 1196.5 rounds up to 1197. 400 is no fight's recommendation.
        if (scaled(2393, 0.5) != 1197 || scaled(2393, 0) != 0 || scaled(2393, Double.NaN) != 0 || fightOf(400) != null) {
            problems.add("the Overhaul factor is not applied as recommendation x factor, or a number of no fight gets one");
        }
        if (OverhaulGate.loaded()) {
            for (Fight f : FIGHTS) {
                double factor = overhaulFactor(f);
                double shown = onScale(recommended(f), null);
                // When Overhaul has DragonMineZ defaults, every fight must find a positive factor.
                boolean want = !OverhaulQuests.dmzDefaults().isEmpty();
                if (shown != scaled(recommended(f), factor) || (want && !(factor > 0))) {
                    problems.add(f.questKey() + ": with Overhaul shown " + (long) shown + ", its enemy's factor x"
                            + factor + " gives " + Math.round(recommended(f) * factor));
                }
            }
            if (onScale(400, null) != 0) {
                problems.add("with Overhaul a number of no fight is shown - there is no enemy factor for it");
            }
        }
        // None of this class's nest members may refer to DragonMineZ's StatsData. Checked against the compiled
        // class files, so the name spelled out here for the check does not count.
        String sheet = String.join("/", "com", "dragonminez", "common", "stats", "StatsData");
        // The nest members include this class itself and the Fight record.
        for (Class<?> c : RecommendedPower.class.getNestMembers()) {
            String file = "/" + c.getName().replace('.', '/') + ".class";
            try (InputStream in = RecommendedPower.class.getResourceAsStream(file)) {
                // ISO-8859-1 maps each byte to one char, so the search runs on the raw bytes
                // without decoding errors. A missing resource counts as a problem too.
                if (in == null || new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(sheet)) {
                    problems.add(c.getSimpleName() + " refers to DragonMineZ' StatsData (or its class file is unreadable) - a sheet on a real player overwrites his stats");
                }
            } catch (IOException unreadable) {
                problems.add(c.getSimpleName() + ": class file unreadable for the StatsData check");
            }
        }
        // expected derived level per fight, in the order of FIGHTS
        int[] levels = {34, 76, 82, 88, 106};
        for (int i = 0; i < FIGHTS.size(); i++) {
            if (level(FIGHTS.get(i)) != levels[i]) {
                problems.add(FIGHTS.get(i).questKey() + " derives level " + level(FIGHTS.get(i))
                        + ", expected " + levels[i] + " (a4_saga section 3.6, Saibamen UMSETZUNG_T2_6_B0 section 1.3)");
            }
        }
        return problems;
    }
}
