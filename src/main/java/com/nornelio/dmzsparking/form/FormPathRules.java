/*
 * Decides, from plain values the caller reads off a player, when each custom transformation path
 * opens, breaks through, is earned or passes its trial. The inputs are race, form levels,
 * masteries, story flags and fight counters. Only constants and static methods live here, so there
 * is no shared state and no call order to keep: callers just pass current values and act on the
 * boolean, level or enum they get back. Most mastery comparisons first go through Double.isFinite,
 * so NaN or infinite masteries never satisfy a threshold. check() is a self-test that feeds each
 * rule chosen inputs, folds in earnedCheck() and the quest-id checks, and returns one message per
 * misbehaving rule group, so an empty list means every expectation held.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.quest.QuestRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The private constructor near the end keeps this holder of static rules from being instantiated.
 */
public final class FormPathRules {
    /**
     * mutantMayBorrow compares against this inclusively, so levels 1 to 3 may be borrowed and
     * level 4 may not.
     */
    public static final int MUTANT_NATIVE_LEVELS = 3;
    /**
     * Minimum potential level for both potentialReady and beastReady; the self-test shows 10 is
     * refused and 11 accepted.
     */
    public static final int GURU_POTENTIAL = 11;
    /**
     * Half-mastery threshold, inclusive: 50.0 passes and 49.9 fails in roseNext, orangeGiantBreaks
     * and frostStance.
     */
    public static final double MASTERED = 50.0D;

    /**
     * Potential mastery the Orange wish needs at level 1; orange() grants at 25.0 and answers
     * NEEDS_POTENTIAL at 24.9.
     */
    public static final double FOLLOW_UP = 25.0D;
    /**
     * beastPassed needs at least this many hits in total, of which at least BEAST_EDGE_HITS must
     * be edge hits.
     */
    public static final int BEAST_HITS = 15;
    public static final int BEAST_EDGE_HITS = 6;
    public static final int BEAST_TICKS = 4800;
    public static final double BEAST_EDGE = 0.5D;

    public static final String MAJUUB = "majuubstyle";
    public static final String MAJUUB_FORM = "awakened";
    public static final String MAJUUB_EVENT = "gt_saga:17";

    /**
     * majuubPassed needs at least this many openings; 7 openings fail even with zero errors.
     */
    public static final int MAJUUB_OPENINGS = 8;

    /**
     * Errors are allowed up to and including this count: 3 still passes, while 4 makes
     * majuubFailed true and majuubPassed false.
     */
    public static final int MAJUUB_ERRORS = 3;

    public static final int MAJUUB_TICKS = 4800;

    /**
     * Fraction of maximum energy below which Ki counts as spent: with a maximum of 100, 19 is
     * spent and exactly 20 is not.
     */
    public static final double MAJUUB_KI_FLOOR = 0.20D;

    public static final String SSJ5_SKILL = "dmzsparking_af";

    public static final String SSJ5_FORM = "ssj5";

    /**
     * ssj5Stance demands this exact group together with SSJ5_BASE_FORM; the same form under
     * another group, or another form under this group, is refused.
     */
    public static final String SSJ5_BASE_GROUP = "oozaru";
    public static final String SSJ5_BASE_FORM = "supersaiyan4lb";

    public static final String GT_SAGA = "gt_saga";

    /**
     * ssj5Ready compares Limit Breaker mastery against this inclusively, so 99.9 is refused.
     */
    public static final double SSJ5_BASE_MASTERY = 100.0D;

    public static final double SSJ5_EDGE = 0.5D;

    /**
     * ssj5Passed needs at least this many hits, and SSJ5_EDGE_HITS of them must come from the
     * edge, so 20 hits with 7 edge hits fail.
     */
    public static final int SSJ5_HITS = 20;

    public static final int SSJ5_EDGE_HITS = 8;

    public static final int SSJ5_TICKS = 4800;

    public static final int IN_FIGHT_TICKS = 100;

    public static final String SSJ4_FP_EVENT = "gt_saga:21";

    /**
     * Default full-power level; earned(), ssj4FpBreaks() and lbReady() take fpLevel as a
     * parameter, so a profile that places it at 8 is judged by its own numbers.
     */
    public static final int SSJ4_FP_LEVEL = 9;
    /**
     * Full mastery; every comparison against it is inclusive, so exactly 100.0 qualifies.
     */
    public static final double FULL = 100.0D;
    public static final String BROLY_FILM = "dmzsparking_s6_broly:5";
    /**
     * lssj3Breaks fires only below this share of maximum health: at a maximum of 100, 24 qualifies
     * and 25 does not.
     */
    public static final double LSSJ3_EDGE = 0.25D;
    public static final String BLACK_END = "dmzsparking_s4_black:12";
    public static final String BUU_SAGA = "buu_saga";
    public static final String ROF_SAGA = "dmzsparking_s2_rof";
    public static final String SUPER_HERO = "dmzsparking_s7_superhero:5";

    public static final String GOLDEN_FRIEZA = "dmzsparking_s2_rof:8";

    public static final String CELL_MAX_STORY = "dmzsparking_s7_superhero:4";

    // Current quest ids mapped to the ids older worlds stored them under.
    static final Map<String, String> LEGACY = Map.of(
            "dmzsparking_s6_broly:5", "movies_saga:105",
            "dmzsparking_s4_black:12", "black_saga:12",
            "dmzsparking_s7_superhero:5", "movies_saga:109",
            "dmzsparking_s2_rof:8", "rof_saga:7",
            "dmzsparking_s2_rof", "rof_saga"
    );

    /**
     * Returns the older stored id for a current quest id, or null when the id is null or has no
     * older form, e.g. legacy("gt_saga:21") is null.
     */
    public static String legacy(String id) {
        return id == null ? null : LEGACY.get(id);
    }
    // Quest ids the form paths wait for; check() reports any that no quest file defines.
    static final List<String> ASKED = List.of(
            GT_SAGA + ":21", BROLY_FILM, BLACK_END, SUPER_HERO,
            GOLDEN_FRIEZA, CELL_MAX_STORY,
            "classic_saga:46", "daima_saga:11", "gt_saga:30", "buu_saga:35");
    /**
     * Absorption timing, reach and health share; none of the rule methods here reads them, so
     * callers supply their meaning.
     */
    public static final int ABSORB_TICKS = 40;
    public static final int CELL_TICKS = 4800;
    public static final double ABSORB_REACH = 4.0D;
    public static final double ABSORB_AT = 0.15D;

    /**
     * Keeps the input order and returns only the ids the predicate rejects; whoever passes the
     * predicate decides what existing means, such as a registry lookup or a set's contains.
     */
    static List<String> unknown(List<String> ids, Predicate<String> exists) {
        return ids.stream().filter(id -> !exists.test(id)).toList();
    }

    /**
     * Only a bioandroid who has not yet reached level 1 and has won the defeat qualifies; any
     * level of 1 or more returns false.
     */
    public static boolean cellMaxEarned(String race, int level, boolean defeated) {
        return "bioandroid".equals(race) && level < 1 && defeated;
    }

    /**
     * Position n - 1 holds the story quest that Kaioken level n waits for; kaiokenQuest does the
     * one-based lookup.
     */
    public static final List<String> KAIOKEN_STORY = List.of(
            "saiyan_saga:10", "saiyan_saga:11", "saiyan_saga:11",
            "frieza_saga:10", "frieza_saga:14");

    public static final String SUPER_END = "dmzsparking_s5_top:35";

    public static final int BLADE_HITS = 12;
    public static final int BLADE_TICKS = 4800;

    /**
     * One-based lookup guarded on both ends: 1 gives "saiyan_saga:10" and 5 gives
     * "frieza_saga:14", while 0, negatives and anything past the list size give null instead of
     * throwing.
     */
    public static String kaiokenQuest(int target) {

        return target >= 1 && target <= KAIOKEN_STORY.size() ? KAIOKEN_STORY.get(target - 1) : null;
    }

    /**
     * Builds a translation key from the text before "_saga" and the part after the colon, e.g.
     * "frieza_saga:14" becomes prefix "frieza" plus "14" and yields "dmz.quest.frieza14.name".
     */
    public static String questName(String quest) {

        // If there is no colon, indexOf gives -1 and colon + 1 is 0, so the whole id would be
        // appended.
        int colon = quest.indexOf(':');

        // An id that lacks "_saga" makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return "dmz.quest." + quest.substring(0, quest.indexOf("_saga")) + quest.substring(colon + 1) + ".name";
    }

    /**
     * Forms that are won through a path instead of bought; earned() returns one of these, or null
     * for a purchase it leaves alone.
     */
    public enum Earned {
        SSJ4_FP,

        SSJ4_LB,

        LSSJ3,

        LSSJ4,

        ROSE,

        CELL_SAMPLE
    }

    /**
     * Classifies a purchase attempt by skill and target level; a null result lets the purchase
     * proceed. The Saiyan branches depend on race, while the two later branches match on the skill
     * for any race.
     */
    public static Earned earned(String race, String skill, int target, int fpLevel) {

        // A null skill is refused up front so the equals calls below never see it.
        if (skill == null) return null;

        if ("saiyan".equals(race) && "superforms".equals(skill)) {

            // With fpLevel 9, target 9 is SSJ4_FP, 10 is SSJ4_LB and 8 is null; with fpLevel 8 the
            // same pattern shifts down by one.
            return target == fpLevel ? Earned.SSJ4_FP : target > fpLevel ? Earned.SSJ4_LB : null;
        }
        if ("saiyan".equals(race) && "legendaryforms".equals(skill)) {

            // Legendary levels up to 3 stay purchasable; target 4 maps to LSSJ3 and 5 or more to
            // LSSJ4.
            return target == 4 ? Earned.LSSJ3 : target > 4 ? Earned.LSSJ4 : null;
        }
        // No race check here, so this skill is treated as earned-only for every race.
        if ("evildivineforms".equals(skill)) return Earned.ROSE;

        // Both biodata skills map to the same earned result for any race and any target.
        if ("piccolobiodata".equals(skill) || "friezabiodata".equals(skill)) return Earned.CELL_SAMPLE;

        return null;
    }

    /**
     * True only while superLevel sits exactly one below fpLevel, so once the breakthrough raises
     * the level to fpLevel the rule stops firing and cannot repeat. Every listed condition must
     * hold, including being in SSJ4 with full, finite mastery and fighting.
     */
    public static boolean ssj4FpBreaks(String race, int superLevel, int fpLevel,
                                       boolean inSsj4, double ssj4Mastery, boolean storyDone, boolean fighting) {

        return "saiyan".equals(race) && superLevel == fpLevel - 1 && inSsj4
                && Double.isFinite(ssj4Mastery) && ssj4Mastery >= FULL && storyDone && fighting;
    }

    /**
     * Requires superLevel == fpLevel, which is after Full Power and before Limit Breaker; 8 or 10
     * against fpLevel 9 is refused, and so is 99.0 mastery.
     */
    public static boolean lbReady(String race, boolean tail, double fpMastery,
                                  boolean storyDone, int superLevel, int fpLevel) {

        return "saiyan".equals(race) && tail && Double.isFinite(fpMastery) && fpMastery >= FULL
                && storyDone && superLevel == fpLevel;
    }

    /**
     * Fires at Legendary level 3 in Full Power at full mastery after the film, during a fight and
     * below a quarter of health.
     */
    public static boolean lssj3Breaks(String race, int legendaryLevel, boolean inFullPower, double mastery,
                                      boolean filmDone, double health, double maxHealth, boolean fighting) {

        // The maxHealth > 0 guard stops a zero or negative maximum from turning the edge product
        // into 0 and accepting health below it.
        return "saiyan".equals(race) && legendaryLevel == 3 && inFullPower && Double.isFinite(mastery)
                && mastery >= FULL && filmDone && maxHealth > 0 && health < maxHealth * LSSJ3_EDGE && fighting;
    }

    /**
     * Earned only at level exactly 4, which keeps it from repeating at 5; it also requires the
     * LSSJ3 stance, full mastery, a tail and the GT saga.
     */
    public static boolean lssj4Earned(String race, int legendaryLevel, boolean inLssj3,
                                      double mastery, boolean tail, boolean gtDone) {

        return "saiyan".equals(race) && legendaryLevel == 4 && inLssj3
                && Double.isFinite(mastery) && mastery >= FULL && tail && gtDone;
    }

    /**
     * Returns the next Rosé level to grant, or 0 when nothing opens; levels run 1 through 4.
     */
    public static int roseNext(String race, int level, boolean divineKi, boolean blackDone,
                               boolean evil, double previousMastery) {

        // Non-Saiyans, characters without an evil heart and anyone already at 4 get 0, which caps
        // the path at four stages.
        if (!"saiyan".equals(race) || !evil || level >= 4) return 0;

        // The first stage needs Divine Ki and the Black saga end but no mastery; a level at or
        // below 0 counts as not started.
        if (level <= 0) return divineKi && blackDone ? 1 : 0;

        // Later stages need the previous stage at least half-mastered: level 1 with 50.0 gives 2,
        // level 3 with 50.0 gives 4, and 49.9 gives 0.
        return Double.isFinite(previousMastery) && previousMastery >= MASTERED ? level + 1 : 0;
    }

    /**
     * Same level, mastery, film and stance conditions as lssj3Breaks but without the health edge
     * or the fight flag.
     */
    public static boolean xfactor3Ready(String race, int legendaryLevel, double fullPowerMastery,
                                        boolean filmDone, boolean inFullPower) {

        return "saiyan".equals(race) && legendaryLevel == 3 && Double.isFinite(fullPowerMastery)
                && fullPowerMastery >= FULL && filmDone && inFullPower;
    }

    /**
     * Mirrors lssj4Earned's conditions with the parameters in a different order; only exact level
     * 4 qualifies.
     */
    public static boolean xfactor4Ready(String race, int legendaryLevel, double lssj3Mastery,
                                        boolean tail, boolean gtDone, boolean inLssj3) {

        return "saiyan".equals(race) && legendaryLevel == 4 && Double.isFinite(lssj3Mastery)
                && lssj3Mastery >= FULL && tail && gtDone && inLssj3;
    }

    /**
     * Opens only while none is owned (owned < 1) and at least one Ki Manipulation level exists
     * alongside Divine Ki.
     */
    public static boolean bladeReady(boolean divineKi, int kiManipulation, int owned) {

        return divineKi && kiManipulation >= 1 && owned < 1;
    }

    /**
     * Inclusive: 12 blade hits pass and 11 fail.
     */
    public static boolean bladePassed(int bladeHits) {

        return bladeHits >= BLADE_HITS;
    }

    /**
     * Needs Namekian level exactly 2, both Orange and Giant masteries at least 50 and finite, and
     * the player in one of the two forms; levels 1 and 3 are refused, so it cannot fire before
     * Orange or twice.
     */
    public static boolean orangeGiantBreaks(String race, int level, double orangeMastery,
                                            double giantMastery, boolean inGiantOrOrange) {

        return "namekian".equals(race) && level == 2
                && Double.isFinite(orangeMastery) && orangeMastery >= MASTERED
                && Double.isFinite(giantMastery) && giantMastery >= MASTERED
                && inGiantOrOrange;
    }

    /**
     * Needs Guru's potential, full Super Namekian mastery, the Buu saga and a level still below 1,
     * so the trial cannot be repeated once it is granted.
     */
    public static boolean potentialReady(String race, int potential, double superNamekMastery,
                                         boolean buuDone, int level) {

        return "namekian".equals(race) && potential >= GURU_POTENTIAL
                && Double.isFinite(superNamekMastery) && superNamekMastery >= FULL
                && buuDone && level < 1;
    }

    /**
     * Maps the current Cell sample level to the next stage: 0 or below gives 1, 1 gives 2, and
     * anything higher gives 0, meaning nothing is left.
     */
    public static int sampleStage(int level) {

        return level <= 0 ? 1 : level == 1 ? 2 : 0;
    }

    /**
     * Each stage reads its own mastery and story flag and ignores the other pair, so stage 1
     * passes even with sampleMastery 0 and secondStory false.
     */
    public static boolean sampleReady(String race, int stage, double ultraPerfect,
                                      boolean firstStory, double sampleMastery, boolean secondStory) {

        if (!"bioandroid".equals(race)) return false;
        if (stage == 1)
            return Double.isFinite(ultraPerfect) && ultraPerfect >= FULL && firstStory;
        // Any stage other than 1 or 2, including the 0 that sampleStage returns when done, yields
        // false.
        return stage == 2 && Double.isFinite(sampleMastery) && sampleMastery >= FULL && secondStory;
    }

    private FormPathRules() {
    }

    /**
     * Inclusive bound, so level 3 may still be borrowed.
     */
    public static boolean mutantMayBorrow(int level) {
        return level <= MUTANT_NATIVE_LEVELS;
    }

    /**
     * How a Namek godforms target level may be obtained; only OPEN leaves the ordinary purchase in
     * place.
     */
    public enum Namek {
        OPEN,
        OLD_KAI,
        WISH_ONLY,

        BREAKTHROUGH,

        WHIS
    }

    /**
     * Targets 1, 2 and 3 each get their own route, 4 and above all map to WHIS, and 0 or negative
     * stays OPEN.
     */
    public static Namek namekPurchase(int target) {
        if (target == 1) return Namek.OLD_KAI;
        if (target == 2) return Namek.WISH_ONLY;
        if (target == 3) return Namek.BREAKTHROUGH;
        return target >= 4 ? Namek.WHIS : Namek.OPEN;
    }

    /**
     * Outcome of the Orange wish; every value except GRANTED names why nothing was given.
     */
    public enum Orange {
        GRANTED,

        ALREADY,

        NOT_NAMEK,

        NEEDS_POTENTIAL,

        NO_CHARACTER,

        FUSED
    }

    /**
     * The checks run in priority order, so a missing character outranks fusion, fusion outranks
     * race, and an owned level 2 outranks a mastery shortfall.
     */
    public static Orange orange(boolean character, boolean fused,
                                String race, int level, double potentialMastery) {
        if (!character) return Orange.NO_CHARACTER;
        if (fused) return Orange.FUSED;
        if (!"namekian".equals(race)) return Orange.NOT_NAMEK;
        if (level >= 2) return Orange.ALREADY;
        // Only level 1 can be granted; level 0 with full mastery still gets NEEDS_POTENTIAL, since
        // the earlier stage must come first.
        return level == 1 && Double.isFinite(potentialMastery)
                && potentialMastery >= FOLLOW_UP ? Orange.GRANTED : Orange.NEEDS_POTENTIAL;
    }

    /**
     * Opens for a Saiyan with Guru's potential and at least one Ultimate level, and only while no
     * Beast level is owned, so it runs once.
     */
    public static boolean beastReady(String race, int potential, int ultimate, int beast) {
        return "saiyan".equals(race)
                && potential >= GURU_POTENTIAL
                && ultimate >= 1
                && beast < 1;
    }

    /**
     * The edgeHits <= hits clause keeps the counters consistent: 5 hits with 6 edge hits fail even
     * though the edge count alone is enough.
     */
    public static boolean beastPassed(int hits, int edgeHits) {
        return hits >= BEAST_HITS
                && edgeHits >= BEAST_EDGE_HITS
                && edgeHits <= hits;
    }

    /**
     * Non-frostdemons get 0; otherwise 0 or below targets 1, 1 targets 2, and 2 or more gives 0
     * since both trials are done.
     */
    public static int frostTarget(String race, int level) {
        return !"frostdemon".equals(race) ? 0 : level <= 0 ? 1 : level == 1 ? 2 : 0;
    }

    /**
     * Target 1 needs the evolution group at least half-mastered and no stacked form, where null
     * and empty count alike; target 2 ignores the base form and needs stacked Golden in the frost
     * god group at least half-mastered.
     */
    public static boolean frostStance(int target, String group, double formMastery,
                                      String stackGroup, String stackForm, double stackMastery) {
        if (target == 1) {
            return "evolutionforms".equals(group)
                    && formMastery >= MASTERED
                    && (stackGroup == null || stackGroup.isEmpty());
        }
        // Any target other than 1 or 2, including the 0 from frostTarget, fails here.
        return target == 2 && "frostgodforms".equals(stackGroup)
                && "golden".equals(stackForm)
                && stackMastery >= MASTERED;
    }

    /**
     * The neededLevel >= 1 clause keeps a zero requirement from opening the trial, since
     * superLevel 0 >= 0 would otherwise pass. A superLevel above the requirement is accepted,
     * mastery must be finite, and owned < 1 allows a single grant.
     */
    public static boolean majuubReady(String race, boolean android, boolean event,
                                      int superLevel, int neededLevel,
                                      double stageMastery, double neededMastery, int owned) {
        return "human".equals(race)
                && !android
                && event
                && neededLevel >= 1
                && superLevel >= neededLevel
                && Double.isFinite(stageMastery)
                && stageMastery >= neededMastery
                && owned < 1;
    }

    /**
     * Offered only to humans whom Goku does not dislike, after the GT quest flag is set.
     */
    public static boolean majuubOffered(String race, boolean disliked, boolean gtMajuubDone) {
        return "human".equals(race)
                && !disliked
                && gtMajuubDone;
    }

    /**
     * Same shape as majuubOffered but for Saiyans; the self-test checks that the two offers never
     * overlap for a Saiyan.
     */
    public static boolean ssj5Offered(String race, boolean disliked, boolean gtMajuubDone) {
        return "saiyan".equals(race)
                && !disliked
                && gtMajuubDone;
    }

    /**
     * Needs a tail, finite Limit Breaker mastery of at least 100, the GT saga and no Super Saiyan
     * 5 owned yet.
     */
    public static boolean ssj5Ready(String race, boolean tail, double limitBreakerMastery,
                                    boolean gtDone, int owned) {
        return "saiyan".equals(race)
                && tail
                && Double.isFinite(limitBreakerMastery)
                && limitBreakerMastery >= SSJ5_BASE_MASTERY
                && gtDone
                && owned < 1;
    }

    /**
     * The constants are the receivers of equals, so null group or form simply returns false.
     */
    public static boolean ssj5Stance(String group, String form) {
        return SSJ5_BASE_GROUP.equals(group) && SSJ5_BASE_FORM.equals(form);
    }

    /**
     * Same shape as beastPassed with higher counts; the edgeHits <= hits clause refuses 5 hits
     * with 8 edge hits.
     */
    public static boolean ssj5Passed(int hits, int edgeHits) {
        return hits >= SSJ5_HITS
                && edgeHits >= SSJ5_EDGE_HITS
                && edgeHits <= hits;
    }

    /**
     * Any super form level at or above the requirement is accepted, but other groups are refused
     * and a requirement of 0 never matches.
     */
    public static boolean majuubStance(String group, int formLevel, int neededLevel) {
        return "superforms".equals(group)
                && neededLevel >= 1
                && formLevel >= neededLevel;
    }

    /**
     * Counts Ki as spent when either value is non-finite or the maximum is zero or negative, so
     * bad data ends the bout instead of letting it continue.
     */
    public static boolean majuubSpent(double energy, double maxEnergy) {
        return !Double.isFinite(energy)
                || !Double.isFinite(maxEnergy)
                || maxEnergy <= 0
                || energy < MAJUUB_KI_FLOOR * maxEnergy;
    }

    /**
     * errors >= 0 refuses a negative error counter, so 99 openings with -1 errors do not pass.
     */
    public static boolean majuubPassed(int openings, int errors) {
        return openings >= MAJUUB_OPENINGS
                && errors >= 0
                && errors <= MAJUUB_ERRORS;
    }

    /**
     * The complement of the error bound in majuubPassed: exactly 3 errors is not a failure, 4 is.
     */
    public static boolean majuubFailed(int errors) {
        return errors > MAJUUB_ERRORS;
    }

    /**
     * Self-test for the earned and story rules; each block collects one message when any case
     * disagrees with its expectation, and check() adds the result to its own list.
     */
    static List<String> earnedCheck() {
        List<String> wrong = new ArrayList<>();
        // Cases with fpLevel 9: only 9 and 10 are held back from purchase, humans and Kaioken stay
        // purchasable, and the Legendary, Rosé and biodata skills map as earned() does.
        if (earned("saiyan", "superforms", 8, 9) != null
                || earned("saiyan", "superforms", 9, 9) != Earned.SSJ4_FP
                || earned("saiyan", "superforms", 10, 9) != Earned.SSJ4_LB
                || earned("human", "superforms", 9, 9) != null
                || earned("saiyan", "legendaryforms", 3, 9) != null
                || earned("saiyan", "legendaryforms", 4, 9) != Earned.LSSJ3
                || earned("saiyan", "legendaryforms", 5, 9) != Earned.LSSJ4
                || earned("saiyan", "evildivineforms", 1, 9) != Earned.ROSE
                || earned("bioandroid", "piccolobiodata", 2, 9) != Earned.CELL_SAMPLE
                || earned("bioandroid", "friezabiodata", 1, 9) != Earned.CELL_SAMPLE
                || earned("saiyan", "kaioken", 1, 9) != null) {
            wrong.add("one of our forms can still be bought with TP, "
                    + "or a DragonMineZ form lost its purchase");
        }
        // The same rules replayed with fpLevel 8, proving that levels follow the passed profile
        // and not fixed numbers.
        if (earned("saiyan", "superforms", 7, 8) != null
                || earned("saiyan", "superforms", 8, 8) != Earned.SSJ4_FP
                || earned("saiyan", "superforms", 9, 8) != Earned.SSJ4_LB
                || !ssj4FpBreaks("saiyan", 7, 8, true, 100.0D, true, true)
                || !lbReady("saiyan", true, 100.0D, true, 8, 8)) {
            wrong.add("on the Overhaul profile (SSJ4 at 7, FP 8, LB 9) "
                    + "our SSJ4 levels are judged at DragonMineZ' numbers");
        }
        // One passing case, then each condition flipped on its own: mastery 99.9, no story, no
        // fight, out of SSJ4, and super levels 9 and 7 against fpLevel 9.
        if (
                !ssj4FpBreaks("saiyan", 8, 9, true, 100.0D, true, true)
                        || ssj4FpBreaks("saiyan", 8, 9, true, 99.9D, true, true)
                        || ssj4FpBreaks("saiyan", 8, 9, true, 100.0D, false, true)
                        || ssj4FpBreaks("saiyan", 8, 9, true, 100.0D, true, false)
                        || ssj4FpBreaks("saiyan", 8, 9, false, 100.0D, true, true)
                        || ssj4FpBreaks("saiyan", 9, 9, true, 100.0D, true, true)
                        || ssj4FpBreaks("saiyan", 7, 9, true, 100.0D, true, true)) {
            wrong.add("SSJ4 Full Power breaks through without SSJ4 100, Super 17, a fight, or twice");
        }
        if (
                !lbReady("saiyan", true, 100.0D, true, 9, 9)
                        || lbReady("saiyan", false, 100.0D, true, 9, 9)
                        || lbReady("saiyan", true, 99.0D, true, 9, 9)
                        || lbReady("saiyan", true, 100.0D, false, 9, 9)
                        || lbReady("saiyan", true, 100.0D, true, 8, 9)
                        || lbReady("saiyan", true, 100.0D, true, 10, 9)) {
            wrong.add("the Limit Breaker ritual opens without tail, FP 100, " +
                    "the end of Super, before FP or twice");
        }
        // Health 24 of 100 passes and 25 fails; the rest flip the film, mastery, level, fight and
        // stance one at a time.
        if (!lssj3Breaks("saiyan", 3, true, 100.0D, true, 24.0D, 100.0D, true)
                || lssj3Breaks("saiyan", 3, true, 100.0D, true, 25.0D, 100.0D, true)
                || lssj3Breaks("saiyan", 3, true, 100.0D, false, 10.0D, 100.0D, true)
                || lssj3Breaks("saiyan", 3, true, 99.0D, true, 10.0D, 100.0D, true)
                || lssj3Breaks("saiyan", 2, true, 100.0D, true, 10.0D, 100.0D, true)
                || lssj3Breaks("saiyan", 4, true, 100.0D, true, 10.0D, 100.0D, true)
                || lssj3Breaks("saiyan", 3, true, 100.0D, true, 10.0D, 100.0D, false)
                || lssj3Breaks("saiyan", 3, false, 100.0D, true, 10.0D, 100.0D, true)) {
            wrong.add("SSJ3 Legendary breaks through above a quarter of life, "
                    + "before the Broly film, below FP 100 or out of order");
        }
        if (!lssj4Earned("saiyan", 4, true, 100.0D, true, true)
                || lssj4Earned("saiyan", 4, true, 100.0D, false, true)
                || lssj4Earned("saiyan", 4, true, 100.0D, true, false)
                || lssj4Earned("saiyan", 4, false, 100.0D, true, true)
                || lssj4Earned("saiyan", 3, true, 100.0D, true, true)
                || lssj4Earned("saiyan", 5, true, 100.0D, true, true)
                || lssj4Earned("saiyan", 4, true, 99.0D, true, true)) {
            wrong.add("SSJ4 Legendary is earned on Vampa without LSSJ3 100, "
                    + "tail, GT, the stance, or twice");
        }
        // Covers the first-stage requirements, the 49.9 versus 50.0 boundary, the step from 3 to
        // 4, the cap at 4, and another race.
        if (roseNext("saiyan", 0, true, true, true, 0.0D) != 1
                || roseNext("saiyan", 0, false, true, true, 0.0D) != 0
                || roseNext("saiyan", 0, true, false, true, 0.0D) != 0
                || roseNext("saiyan", 0, true, true, false, 0.0D) != 0
                || roseNext("saiyan", 1, true, true, true, 49.9D) != 0
                || roseNext("saiyan", 1, true, true, true, 50.0D) != 2
                || roseNext("saiyan", 3, true, true, true, 50.0D) != 4
                || roseNext("saiyan", 4, true, true, true, 100.0D) != 0
                || roseNext("human", 0, true, true, true, 0.0D) != 0) {
            wrong.add("Ros\u00e9 opens without Divine Ki, the Black saga or an evil heart, "
                    + "skips a stage, or goes past four");
        }
        if (!orangeGiantBreaks("namekian", 2, 50.0D, 50.0D, true)
                || orangeGiantBreaks("namekian", 2, 49.9D, 50.0D, true)
                || orangeGiantBreaks("namekian", 2, 50.0D, 49.9D, true)
                || orangeGiantBreaks("namekian", 2, 50.0D, 50.0D, false)
                || orangeGiantBreaks("namekian", 1, 50.0D, 50.0D, true)
                || orangeGiantBreaks("namekian", 3, 50.0D, 50.0D, true)) {
            wrong.add("Orange Giant breaks through without both masteries, "
                    + "without growing, before Orange or twice");
        }
        if (!potentialReady("namekian", 11, 100.0D, true, 0)
                || potentialReady("namekian", 10, 100.0D, true, 0)
                || potentialReady("namekian", 11, 99.0D, true, 0)
                || potentialReady("namekian", 11, 100.0D, false, 0)
                || potentialReady("namekian", 11, 100.0D, true, 1)
                || potentialReady("saiyan", 11, 100.0D, true, 0)) {
            wrong.add("Old Kai's potential trial opens without Guru's 11, "
                    + "Super Namekian 100, the Buu saga, or twice");
        }
        // Checks sampleStage's mapping, then each stage against its own mastery and story, a wrong
        // race and the unused stage 3.
        if (sampleStage(0) != 1
                || sampleStage(1) != 2
                || sampleStage(2) != 0
                || !sampleReady("bioandroid", 1, 100.0D, true, 0.0D, false)
                || sampleReady("bioandroid", 1, 99.0D, true, 0.0D, true)
                || sampleReady("bioandroid", 1, 100.0D, false, 0.0D, true)
                || !sampleReady("bioandroid", 2, 0.0D, false, 100.0D, true)
                || sampleReady("bioandroid", 2, 100.0D, true, 99.0D, true)
                || sampleReady("bioandroid", 2, 100.0D, true, 100.0D, false)
                || sampleReady("saiyan", 1, 100.0D, true, 100.0D, true)
                || sampleReady("bioandroid", 3, 100.0D, true, 100.0D, true)) {
            wrong.add("Cell's sample trial opens out of order, for another race or without its story");
        }
        // Checks both ends of the Kaioken lookup, including the out-of-range 0 and 6, and two
        // translation keys built by questName.
        if (!"saiyan_saga:10".equals(kaiokenQuest(1))
                || !"saiyan_saga:11".equals(kaiokenQuest(3))
                || !"frieza_saga:10".equals(kaiokenQuest(4))
                || !"frieza_saga:14".equals(kaiokenQuest(5))
                || kaiokenQuest(0) != null
                || kaiokenQuest(6) != null
                || !"dmz.quest.saiyan10.name".equals(questName("saiyan_saga:10"))
                || !"dmz.quest.frieza14.name".equals(questName("frieza_saga:14"))) {
            wrong.add("a Kaioken level waits for the wrong story moment");
        }
        return wrong;
    }

    /**
     * Full self-test: runs the purchase, trial and quest-id checks and returns the collected
     * messages, with an empty list when nothing disagreed.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Levels 1 and 3 must be borrowable while 4 and 5 must not, pinning the inclusive bound at
        // MUTANT_NATIVE_LEVELS.
        if (!mutantMayBorrow(1)
                || !mutantMayBorrow(3)
                || mutantMayBorrow(4)
                || mutantMayBorrow(5)) {
            wrong.add("mutant rage lends our Legendary 3/4 "
                    + "or no longer DragonMineZ' own levels");
        }
        if (namekPurchase(1) != Namek.OLD_KAI
                || namekPurchase(2) != Namek.WISH_ONLY
                || namekPurchase(3) != Namek.BREAKTHROUGH
                || namekPurchase(4) != Namek.WHIS) {
            wrong.add("a Namek godforms level can still be bought with TP");
        }

        // Folds in the earned and story expectations so that callers need only this one method.
        wrong.addAll(earnedCheck());


        // Proves that unknown() reports only the id the predicate rejects, and that legacy() maps
        // two current ids while returning null for one without an older form.
        if (!unknown(List.of(
                "dmzsparking_s6_broly:5", "movies_saga:105"),
                Set.of("dmzsparking_s6_broly:5")::contains)
                .equals(List.of("movies_saga:105"))
                || !"movies_saga:105".equals(
                legacy("dmzsparking_s6_broly:5"))
                || !"black_saga:12".equals(
                legacy("dmzsparking_s4_black:12"))
                || legacy("gt_saga:21") != null) {
            wrong.add("a form path's quest id that no quest file has goes unnoticed, "
                    + "or a world from 1.4 loses what it earned");
        }

        // Quest files are only checked once the registry has loaded them.
        if (QuestRegistry.getSaga("classic_saga") != null)
            for (String id : unknown(ASKED, id -> QuestRegistry.getQuest(id) != null))
                wrong.add("a form path asks quest " + id + " - no quest file of DragonMineZ' or ours has it, "
                        + "so it can never be done");
        // Walks orange() through each outcome, including 0.1 below FOLLOW_UP and full mastery at
        // level 0, which must still need potential.
        if (orange(true, false, "namekian", 1, FOLLOW_UP) != Orange.GRANTED
                || orange(true, false, "namekian", 1, FOLLOW_UP - 0.1D) != Orange.NEEDS_POTENTIAL
                || orange(true, false, "namekian", 0, FULL) != Orange.NEEDS_POTENTIAL
                || orange(true, false, "namekian", 2, FULL) != Orange.ALREADY
                || orange(true, false, "saiyan", 1, FULL) != Orange.NOT_NAMEK
                || orange(false, false, "namekian", 1, FULL) != Orange.NO_CHARACTER
                || orange(true, true, "namekian", 1, FULL) != Orange.FUSED) {
            wrong.add("Shenron's potential wish grants Orange out of order, "
                    + "twice, to another race or a fusion");
        }
        // Each readiness condition is flipped on its own, then the hit counts are tested at their
        // bounds and with more edge hits than hits.
        if (!beastReady("saiyan", GURU_POTENTIAL, 1, 0)
                || beastReady("saiyan", GURU_POTENTIAL - 1, 1, 0)
                || beastReady("saiyan", GURU_POTENTIAL, 0, 0)
                || beastReady("saiyan", GURU_POTENTIAL, 1, 1)
                || beastReady("namekian", GURU_POTENTIAL, 1, 0)
                || !beastPassed(BEAST_HITS, BEAST_EDGE_HITS)
                || beastPassed(BEAST_HITS - 1, BEAST_EDGE_HITS)
                || beastPassed(BEAST_HITS, BEAST_EDGE_HITS - 1)
                || beastPassed(5, 6)) {
            wrong.add("Gohan's trial opens without Guru's potential or "
                    + "Ultimate, twice, or passes without fighting back");
        }
        // Frost trials: target mapping by race and level, the empty-stack requirement for target
        // 1, and the Golden-only stack for target 2.
        if (frostTarget("frostdemon", 0) != 1
                || frostTarget("frostdemon", 1) != 2
                || frostTarget("frostdemon", 2) != 0
                || frostTarget("saiyan", 0) != 0
                || !frostStance(1, "evolutionforms", MASTERED, "", "", 0.0D)
                || frostStance(1, "evolutionforms", MASTERED - 0.1D, "", "", 0.0D)
                || frostStance(1, "evolutionforms", FULL, "kaioken", "x2", 0.0D)
                || !frostStance(2, "evolutionforms", 0.0D, "frostgodforms", "golden", MASTERED)
                || frostStance(2, "evolutionforms", FULL, "frostgodforms", "golden", MASTERED - 0.1D)
                || frostStance(2, "", 0.0D, "frostgodforms", "black", FULL)) {
            wrong.add("Frieza's control trials ignore the order, the race or "
                    + "the mastered Golden under Black");
        }
        // Includes NaN mastery and a zero requirement, both of which must be refused, and a super
        // level above the requirement, which must be accepted.
        if (!majuubReady("human", false, true, 3, 3, MASTERED, MASTERED, 0)
                || majuubReady("saiyan", false, true, 3, 3, MASTERED, MASTERED, 0)
                || majuubReady("human", true, true, 3, 3, MASTERED, MASTERED, 0)
                || majuubReady("human", false, false, 4, 3, FULL, MASTERED, 0)
                || majuubReady("human", false, true, 2, 3, FULL, MASTERED, 0)
                || majuubReady("human", false, true, 3, 3, MASTERED - 0.1D, MASTERED, 0)
                || majuubReady("human", false, true, 3, 3, Double.NaN, MASTERED, 0)
                || majuubReady("human", false, true, 3, 3, MASTERED, MASTERED, 1)
                || majuubReady("human", false, true, 0, 0, 0.0D, 0.0D, 0)
                || !majuubReady("human", false, true, 4, 3, MASTERED, MASTERED, 0)) {
            wrong.add("Uub's trial opens for another race, an android, "
                    + "before the GT Majuub quest, below the super level "
                    + "or mastery, or twice");
        }
        if (!majuubOffered("human", false, true)
                || majuubOffered("human", false, false)
                || majuubOffered("human", true, true)
                || majuubOffered("saiyan", false, true)) {
            wrong.add("Goku names Uub's trial before the GT Majuub quest, "
                    + "to another race or while he dislikes the player");
        }
        // Ki one below the floor is spent and exactly at it is not; NaN energy and a zero maximum
        // also count as spent.
        if (!majuubStance("superforms", 3, 3)
                || !majuubStance("superforms", 4, 3)
                || majuubStance("superforms", 2, 3)
                || majuubStance("legendaryforms", 3, 3)
                || majuubStance("superforms", 0, 0)
                || !majuubSpent(MAJUUB_KI_FLOOR * FULL - 1.0D, FULL)
                || majuubSpent(MAJUUB_KI_FLOOR * FULL, FULL)
                || !majuubSpent(Double.NaN, FULL)
                || !majuubSpent(50.0D, 0.0D)
                || !majuubPassed(MAJUUB_OPENINGS, MAJUUB_ERRORS)
                || majuubPassed(MAJUUB_OPENINGS - 1, 0)
                || majuubPassed(MAJUUB_OPENINGS, MAJUUB_ERRORS + 1)
                || majuubPassed(99, -1)
                || majuubFailed(MAJUUB_ERRORS)
                || !majuubFailed(MAJUUB_ERRORS + 1)) {
            wrong.add("Uub's bout accepts another stance, ignores a spent Ki, "
                    + "passes short of its openings or beyond its mistakes");
        }
        if (!ssj5Offered("saiyan", false, true)
                || ssj5Offered("human", false, true)
                || ssj5Offered("saiyan", true, true)
                || ssj5Offered("saiyan", false, false)
                || majuubOffered("saiyan", false, true)) {
            wrong.add("Goku names the Super Saiyan 5 bout "
                    + "to another race, while he dislikes the player "
                    + "or before GT");
        }
        // Each Super Saiyan 5 condition is flipped once, including NaN mastery and an already
        // owned form.
        if (!ssj5Ready("saiyan", true, SSJ5_BASE_MASTERY, true, 0)
                || ssj5Ready("saiyan", false, SSJ5_BASE_MASTERY, true, 0)
                || ssj5Ready("saiyan", true, SSJ5_BASE_MASTERY - 0.1D, true, 0)
                || ssj5Ready("saiyan", true, Double.NaN, true, 0)
                || ssj5Ready("saiyan", true, SSJ5_BASE_MASTERY, false, 0)
                || ssj5Ready("saiyan", true, SSJ5_BASE_MASTERY, true, 1)
                || ssj5Ready("human", true, SSJ5_BASE_MASTERY, true, 0)) {
            wrong.add("Super Saiyan 5 opens without a tail, below Limit "
                    + "Breaker mastery 100, before the GT saga, twice "
                    + "or for another race");
        }
        // The Legendary line's forms and the plain SSJ4 form under the same group must all be
        // refused, and so must nulls.
        if (!ssj5Stance(SSJ5_BASE_GROUP, SSJ5_BASE_FORM)
                || ssj5Stance("legendaryforms", "ssjlegendary4")
                || ssj5Stance("oozaru", "supersaiyan4")
                || ssj5Stance("supersaiyan", SSJ5_BASE_FORM)
                || ssj5Stance(null, null)) {
            wrong.add("the Super Saiyan 5 bout accepts another stance "
                    + "than Limit Breaker - the Legendary line must "
                    + "not lead there");
        }
        if (!ssj5Passed(SSJ5_HITS, SSJ5_EDGE_HITS)
                || ssj5Passed(SSJ5_HITS - 1, SSJ5_EDGE_HITS)
                || ssj5Passed(SSJ5_HITS, SSJ5_EDGE_HITS - 1)
                || ssj5Passed(5, 8)
                || beastPassed(BEAST_HITS - 1, BEAST_EDGE_HITS)) {
            wrong.add("the Super Saiyan 5 bout passes short of its hits "
                    + "or of its hits from the edge");
        }
        // Every X-Factor 3 condition is broken once in turn, covering race, levels 2 and 4,
        // mastery just below full, NaN, film and stance.
        if (!xfactor3Ready("saiyan", 3, FULL, true, true)
                || xfactor3Ready("human", 3, FULL, true, true)
                || xfactor3Ready("saiyan", 2, FULL, true, true)
                || xfactor3Ready("saiyan", 4, FULL, true, true)
                || xfactor3Ready("saiyan", 3, FULL - 0.1D, true, true)
                || xfactor3Ready("saiyan", 3, Double.NaN, true, true)
                || xfactor3Ready("saiyan", 3, FULL, false, true)
                || xfactor3Ready("saiyan", 3, FULL, true, false)) {
            wrong.add("Broly's X-Factor opens SSJ3 Legendary for another "
                    + "race, out of order, below Full Power 100, before "
                    + "the film or out of the stance");
        }
        if (!xfactor4Ready("saiyan", 4, FULL, true, true, true)
                || xfactor4Ready("saiyan", 3, FULL, true, true, true)
                || xfactor4Ready("saiyan", 5, FULL, true, true, true)
                || xfactor4Ready("saiyan", 4, FULL - 0.1D, true, true, true)
                || xfactor4Ready("saiyan", 4, FULL, false, true, true)
                || xfactor4Ready("saiyan", 4, FULL, true, false, true)
                || xfactor4Ready("saiyan", 4, FULL, true, true, false)
                || xfactor4Ready("namekian", 4, FULL, true, true, true)) {
            wrong.add("Broly's X-Factor opens SSJ4 Legendary out of order, "
                    + "below SSJ3 Legendary 100, without tail, GT or the stance");
        }
        // Blade trial: each readiness flag is broken once, then hit counts are tested on each side
        // of BLADE_HITS.
        if (!bladeReady(true, 1, 0)
                || bladeReady(false, 1, 0)
                || bladeReady(true, 0, 0)
                || bladeReady(true, 1, 1)
                || !bladePassed(BLADE_HITS)
                || bladePassed(BLADE_HITS - 1)) {
            wrong.add("Zamasu's blade opens without Divine Ki or "
                    + "Ki Manipulation, twice, or passes short of its blade hits");
        }
        return wrong;
    }
}
