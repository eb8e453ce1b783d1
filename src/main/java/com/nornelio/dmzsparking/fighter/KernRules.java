package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.util.FusionForms;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * P-KAEMPFER-KERN - the pure rules of a fighter's core: his talent and what it makes of his start
 * and his growth, the rank his deeds earn, the study toward a form and what the story allows,
 * where and when he is present, his rival's pace, and the combat director's choices in a fight.
 */
public final class KernRules {

    private KernRules() {}

    // ===== TYPES ==============================================================================

    /** How gifted a fighter is. Ordinal order is the order of the operator's talent weights. */
    public enum Talent {
        LOW, STANDARD, HIGH, EXCEPTIONAL;

        /** The talent of a stored word: only the exact name; null for an empty or unknown one. */
        public static Talent of(String word) {
            if (word == null || word.isEmpty()) {
                return null;
            }
            for (Talent t : values()) {
                if (t.name().equals(word)) return t;
            }
            return null;
        }
    }

    /** The way a fighter fights; the keys of {@link CombatDirector#COMBOS}. */
    public enum Archetype { BRAWLER, ALLROUNDER, KI_SHOOTER }

    /** How far a fighter has come with the form he studies. NONE is the hidden start step. */
    public enum Study { NONE, STUDY, PRACTICE, FREE }

    /** What a ki technique does in a fight. */
    public enum Role { BLAST, VOLLEY, BEAM, BARRIER }

    /** How far the target is. */
    public enum Band { CLOSE, MID, FAR }

    /** An answer to a target charging its ki. */
    public enum Reaction { NONE, COUNTER, BEAM, BARRIER, RUSH }

    /** What lets a player's rival grow and challenge him. */
    public enum Milestone { NEW_FORM, SAGA_END }

    // ===== TALENT, GROWTH AND STUDY ===========================================================

    /** What a talent makes of the anchor at the start, and of growth and study, in percent. */
    static final int[] START = {50, 75, 95, 110};
    static final int[] PACE = {60, 100, 140, 180};

    private static int of(int[] table, Talent talent) {
        return table[(talent == null ? Talent.STANDARD : talent).ordinal()];
    }

    /** The power a fighter of this talent starts with: 50, 75, 95 or 110 % of the anchor, at least 1. */
    public static long talentStart(long anchor, Talent talent) {
        return Math.max(1, Math.max(0, anchor) * of(START, talent) / 100);
    }

    /** The talent of a fighter from before talents: by his potential (600..1400, 1000 even). */
    public static Talent fromPotential(int potential) {
        int p = potential <= 0 ? 1000 : potential;
        return p < 800 ? Talent.LOW : p < 1100 ? Talent.STANDARD : p < 1300 ? Talent.HIGH : Talent.EXCEPTIONAL;
    }

    /**
     * A new fighter's talent, rolled by the operator's weights (LOW, STANDARD, HIGH,
     * EXCEPTIONAL; negative ones count as 0). All weights 0 make every fighter STANDARD.
     */
    public static Talent rollTalent(int roll0_999, int[] weights) {
        long sum = 0;
        for (int i = 0; i < Talent.values().length && weights != null && i < weights.length; i++) {
            sum += Math.max(0, weights[i]);
        }
        if (sum <= 0) {
            return Talent.STANDARD;
        }
        // The roll is spread over the sum: with 8/57/28/7, rolls 0..79 are LOW, 80..649 STANDARD.
        long pick = (long) Math.max(0, Math.min(999, roll0_999)) * sum / 1000;
        for (Talent t : Talent.values()) {
            long w = t.ordinal() < weights.length ? Math.max(0, weights[t.ordinal()]) : 0;
            if (pick < w) return t;
            pick -= w;
        }
        return Talent.EXCEPTIONAL;
    }

    /**
     * The power after trained minutes without a ceiling: {@code percentPerHour} of the power for
     * an hour of training, times the weight, the talent's pace and the tempo. Never down, and at
     * least 1 more for any minute counted; tempo 0 freezes.
     */
    public static long grow(long before, int minutes, int weight, Talent talent, int tempo, int percentPerHour) {
        if (minutes <= 0 || tempo <= 0 || percentPerHour <= 0) {
            return before;
        }
        double gain = Math.max(1, before) * (percentPerHour / 100.0) * (minutes / 60.0)
                * Math.max(1, weight) * (of(PACE, talent) / 100.0) * (tempo / 100.0);
        // Held below a tenth of the long range, so a long run of growth cannot overflow.
        long add = (long) Math.max(1, Math.min(gain, Long.MAX_VALUE / 10.0));
        return Math.min(Long.MAX_VALUE / 10, Math.max(1, before) + add);
    }

    /**
     * The growth of the time away without a ceiling: a quarter of the time, at most {@code most}
     * ticks, counts as training; a rival trains twice as hard. The same every time.
     */
    public static long catchUp(long before, long away, long most, boolean rival, Talent talent,
                               int tempo, int percentPerHour) {
        long ticks = Math.max(0, Math.min(away, most));
        int minutes = (int) Math.min(Integer.MAX_VALUE, ticks / 4 / 1200L);
        return grow(before, minutes, rival ? 2 : 1, talent, tempo, percentPerHour);
    }

    /** Points a study needs for the practice, and to be free. */
    static final int PRACTICE_AT = 100;
    static final int FREE_AT = 200;

    /** How far a study has come: none when nobody studies, then study, practice and free. */
    public static Study stage(int formPoints, boolean studying) {
        if (!studying) return Study.NONE;
        return formPoints >= FREE_AT ? Study.FREE : formPoints >= PRACTICE_AT ? Study.PRACTICE : Study.STUDY;
    }

    /** Study points for minutes: a point a minute at the talent's pace, twice under a master. */
    public static int studyPoints(int minutes, Talent talent, boolean taught) {
        if (minutes <= 0) return 0;
        long p = (long) minutes * of(PACE, talent) / 100 * (taught ? 2 : 1);
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE / 2, p));
    }

    /**
     * The lesson of a defeat, by the winner's strongest stat: strength for strength, speed for
     * strike power and resistance, ki for ki power and energy; balanced for vitality or none.
     */
    public static FighterRules.Focus lessonFrom(int winnerStat) {
        return switch (winnerStat) {
            case 0 -> FighterRules.Focus.STRENGTH;
            case 1, 2 -> FighterRules.Focus.SPEED;
            case 4, 5 -> FighterRules.Focus.KI;
            default -> FighterRules.Focus.BALANCED;
        };
    }

    // ===== RANK, STORY AND PRESENCE ===========================================================

    /**
     * The rank a fighter's deeds earn: from the one held, each next rank asks its minutes,
     * fights, wins and a share of the start power ({@link ProfileRules#DEEDS}). Never lost.
     */
    public static FighterRules.Rank rankByDeeds(long power, long startPower, long trainedMinutes,
                                                int fights, int wins, FighterRules.Rank held) {
        FighterRules.Rank rank = held == null ? FighterRules.Rank.ROOKIE : held;
        long start = Math.max(1, startPower);
        while (rank.ordinal() < ProfileRules.DEEDS.length) {
            long[] d = ProfileRules.DEEDS[rank.ordinal()];
            // The power asked is rounded up, as the profile shows it: 300 at 128 % is 384.
            long want = start * d[3] / 100 + (start * d[3] % 100 == 0 ? 0 : 1);
            if (trainedMinutes < d[0] || fights < d[1] || wins < d[2] || power < want) {
                break;
            }
            rank = FighterRules.Rank.values()[rank.ordinal() + 1];
        }
        return rank;
    }

    /**
     * Whether the story allows a form: a requisite quest is judged by the completed quests when
     * they are known, otherwise by the era it belongs to; a form without one by its group's era.
     * Either way the reference era must reach the group's era.
     */
    public static boolean storyAllows(String requisite, String group, Predicate<String> completed,
                                      Era reference, Map<String, Era> openers) {
        Era ref = reference == null ? Era.PROLOGUE : reference;
        if (!ref.reaches(eraOfGroup(group))) {
            return false;
        }
        if (requisite == null || requisite.isBlank()) {
            return true;
        }
        String req = requisite.trim();
        return completed != null ? completed.test(req) : ref.reaches(eraOfQuest(req, openers));
    }

    /**
     * The era a saga quest belongs to: that of the last opener of its saga at or before its
     * number ("android_saga:25" is the Cell Games). A quest before its saga's first opener, or
     * of a saga without one, belongs to the prologue.
     */
    public static Era eraOfQuest(String req, Map<String, Era> openers) {
        Era out = Era.PROLOGUE;
        if (req == null || openers == null) return out;
        int colon = req.lastIndexOf(':');
        String saga = colon < 0 ? req : req.substring(0, colon);
        int number = colon < 0 ? 0 : number(req.substring(colon + 1));
        for (Map.Entry<String, Era> e : openers.entrySet()) {
            String k = e.getKey();
            int c = k.lastIndexOf(':');
            if (c < 0 || !k.substring(0, c).equals(saga)) continue;
            if (number(k.substring(c + 1)) <= number && e.getValue().ordinal() > out.ordinal()) {
                out = e.getValue();
            }
        }
        return out;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /**
     * The era a form group first appears in the story. Unknown groups, and the plain forms of
     * a race, belong to the prologue.
     */
    public static Era eraOfGroup(String group) {
        // A fused group counts as its base group, as in FormLadder.gate.
        String g = group == null ? "" : FusionForms.baseGroup(group).toLowerCase(Locale.ROOT);
        return switch (g) {
            case "kaioken" -> Era.SAIYAN_INVASION;
            case "superforms", "evolutionforms", "pureforms" -> Era.NAMEK_CONFLICT;
            case "ssgrades", "legendaryforms", "androidforms", "artificialforms" -> Era.ANDROID_CRISIS;
            case "ultimate", "majuubstyle", "kaioshinforms", "majinforms" -> Era.BUU_ERA;
            case "godforms", "divineforms", "evildivineforms", "godkienhancement", "frostgodforms",
                 "biogodforms", "ultrainstinct", "ultraego", "beastforms" -> Era.GOD_ERA;
            default -> Era.PROLOGUE;
        };
    }

    /** Chunks within which a new fighter appears only rarely - past this many near, none. */
    static final int NEAR_MOST = 6;

    /**
     * Whether a newcomer comes: fewer living than the stock, not too many near already, and
     * the roll (0..99) under the chance in percent.
     */
    public static boolean newcomer(int living, int stock, int near, int roll, int chance) {
        return living < stock && near < NEAR_MOST && roll < chance;
    }

    /**
     * Whether a fighter's body is set at his place for a player: within reach, the chunk loaded
     * and ticking, and room under the cap of bodies near.
     */
    public static boolean present(double d, int reach, boolean loaded, boolean ticking, int nearby, int cap) {
        return reach > 0 && d <= reach && loaded && ticking && nearby < cap;
    }

    /** Whether a part of the day is spent at home: the resting parts. */
    public static boolean homeTime(FighterRules.Slice slicePart) {
        return slicePart == FighterRules.Slice.REST;
    }

    // ===== RIVALS =============================================================================

    /** A rival challenges at most once a day. */
    static final long CHALLENGE_EVERY = 24_000L;

    /** Whether a rival challenges now: switched on, alive, not busy, and a day since the last. */
    public static boolean challenges(boolean on, boolean alive, long sinceLast, boolean busy) {
        return on && alive && !busy && sinceLast >= CHALLENGE_EVERY;
    }

    /**
     * The power a rival keeps pace with: 90 % of the player's, 5 % more for every spar the player
     * won more than he lost (up to 110 %), 5 % less for every one fewer (down to 80 %).
     */
    public static long rivalTarget(long playerPower, int wins, int losses) {
        int percent = 90 + 5 * Math.max(-2, Math.min(4, wins - losses));
        return Math.max(1, Math.max(0, playerPower) * percent / 100);
    }

    // ===== COMBAT =============================================================================

    /** The health share below which a fighter breaks off a fight he expects to win. */
    public static float retreatAt(FighterRules.Style style) {
        return switch (style == null ? FighterRules.Style.DISCIPLINED : style) {
            case COMPETITIVE -> 0.15f;
            case HONORABLE -> 0.20f;
            case DISCIPLINED -> 0.25f;
            case SOCIABLE -> 0.30f;
        };
    }

    /** Whether a fighter eats a kept Senzu: badly hurt, a bean left, and the foe not on top of him. */
    public static boolean takesSenzu(float healthShare, double foeDist, int kept) {
        return kept > 0 && healthShare <= 0.2f && foeDist >= 4.0;
    }

    /** The way a fighter fights, by his focus, and by his style when balanced. */
    public static Archetype archetype(FighterRules.Focus focus, FighterRules.Style style) {
        switch (focus == null ? FighterRules.Focus.BALANCED : focus) {
            case STRENGTH: return Archetype.BRAWLER;
            case KI: return Archetype.KI_SHOOTER;
            case SPEED: return Archetype.ALLROUNDER;
            default: break;
        }
        return switch (style == null ? FighterRules.Style.DISCIPLINED : style) {
            case COMPETITIVE -> Archetype.BRAWLER;
            case SOCIABLE -> Archetype.KI_SHOOTER;
            case HONORABLE, DISCIPLINED -> Archetype.ALLROUNDER;
        };
    }

    /** The director thinks for a fighter every fifth tick, spread over the fighters by their id. */
    public static boolean thinks(long now, int entityId) {
        return Math.floorMod(now + entityId, 5L) == 0;
    }

    /** Whether one more fighter may think with the director: the cap is exact, 0 allows none. */
    public static boolean mayThink(int thinking, int cap) {
        return thinking < cap;
    }

    /**
     * The phase of a fight, 1..4: the opening, the exchange, the long fight, and the last
     * stand once the health falls below a third.
     */
    public static int phase(long ticks, float health) {
        if (health < 0.33f) return 4;
        if (ticks < 200) return 1;
        return ticks < 800 ? 2 : 3;
    }

    /** The first three seconds of a fight are fists only. */
    public static boolean opening(long ticks) {
        return ticks < 60;
    }

    /** How many of the way's combos a phase opens: a brawler one ahead, a ki shooter one behind. */
    public static int combos(int phase, Archetype way) {
        int n = switch (way == null ? Archetype.ALLROUNDER : way) {
            case BRAWLER -> phase + 1;
            case ALLROUNDER -> phase;
            case KI_SHOOTER -> phase - 1;
        };
        return Math.max(1, Math.min(4, n));
    }

    /** The band of a distance: within 4 blocks close, within 14 mid, beyond far. */
    public static Band band(double distance) {
        return distance < 4.0 ? Band.CLOSE : distance < 14.0 ? Band.MID : Band.FAR;
    }

    /** A technique used less than this many ticks ago is not chosen again. */
    static final long RESTS = 100L;

    /**
     * How much the director wants a technique now; 0 never. Beams want distance, blasts the
     * middle, a ki shooter any ki; a technique of the fighter's own kit weighs more, the one just
     * used and one still resting less or not at all. A barrier is only an answer, never chosen.
     */
    public static int score(Role role, Band band, Archetype way, boolean playable, long sinceUsed, boolean wasLast) {
        if (role == null || role == Role.BARRIER) return 0;
        if (sinceUsed >= 0 && sinceUsed < RESTS) return 0;
        Band b = band == null ? Band.MID : band;
        int s = switch (role) {
            case BLAST -> b == Band.CLOSE ? 2 : b == Band.MID ? 5 : 4;
            case VOLLEY -> b == Band.CLOSE ? 3 : b == Band.MID ? 5 : 3;
            case BEAM -> b == Band.CLOSE ? 1 : b == Band.MID ? 4 : 6;
            default -> 0;
        };
        Archetype w = way == null ? Archetype.ALLROUNDER : way;
        s += w == Archetype.KI_SHOOTER ? 2 : w == Archetype.ALLROUNDER ? 1 : b == Band.CLOSE ? -1 : 0;
        if (playable) s++;
        if (wasLast) s -= 2;
        return Math.max(0, s);
    }

    /**
     * The answer to a target charging its ki (roll 0..99): close by, a counter (a brawler more
     * often) or a rush; further off, the own beam of a ki shooter, a barrier, or a rush.
     */
    public static Reaction react(boolean charging, Archetype way, boolean hasBeam, boolean barrier,
                                 double dist, int roll) {
        if (!charging) return Reaction.NONE;
        Archetype w = way == null ? Archetype.ALLROUNDER : way;
        if (dist < 6.0) {
            int counter = w == Archetype.BRAWLER ? 60 : 35;
            return roll < counter ? Reaction.COUNTER : roll < counter + 25 ? Reaction.RUSH : Reaction.NONE;
        }
        if (hasBeam && roll < (w == Archetype.KI_SHOOTER ? 60 : 30)) return Reaction.BEAM;
        if (barrier && roll < 70) return Reaction.BARRIER;
        return roll < 85 ? Reaction.RUSH : Reaction.NONE;
    }

    /** A beam duel: once per pair, both with a beam, 8 to 30 blocks apart, one roll in ten. */
    public static boolean beamDuel(boolean dueled, boolean both, double dist, int roll) {
        return !dueled && both && dist >= 8.0 && dist <= 30.0 && roll < 10;
    }

    /** A climb into the sky: once per pair, from the long fight on, one roll in twenty. */
    public static boolean climb(boolean climbed, int phase, int roll) {
        return !climbed && phase >= 3 && roll < 5;
    }

    /**
     * The push down above where the fight began: nothing up to 24 blocks, a growing nudge up
     * to 40, and past 40 a value below -0.5 that sets him back.
     */
    public static double ceiling(double heightAboveStart) {
        if (heightAboveStart <= 24.0) return 0.0;
        if (heightAboveStart > 40.0) return -1.0;
        return -(heightAboveStart - 24.0) * 0.02;
    }

    /** Stuck: nothing has landed for five seconds while the target is out of reach. */
    public static boolean stuck(double dist, int quietTicks) {
        return quietTicks >= 100 && dist > 2.5;
    }

    // ===== THE GATE ===========================================================================

    /** Self-test of the core rules against the story's era openers; returns what is wrong. */
    static List<String> check(Map<String, Era> openers) {
        List<String> wrong = new ArrayList<>();
        // talents: from the record's word, the potential and the operator's weights
        if (Talent.of("HIGH") != Talent.HIGH || Talent.of("") != null || Talent.of("high") != null
                || fromPotential(600) != Talent.LOW || fromPotential(1000) != Talent.STANDARD
                || fromPotential(1400) != Talent.EXCEPTIONAL || fromPotential(0) != Talent.STANDARD) {
            wrong.add("a talent is read from a wrong word, or not from the potential");
        }
        int[] w = {8, 57, 28, 7};
        if (rollTalent(0, w) != Talent.LOW || rollTalent(79, w) != Talent.LOW || rollTalent(80, w) != Talent.STANDARD
                || rollTalent(999, w) != Talent.EXCEPTIONAL || rollTalent(500, new int[4]) != Talent.STANDARD) {
            wrong.add("a new fighter's talent is not rolled by the operator's weights, or an empty table is not all standard");
        }
        long prev = 0;
        for (Talent t : Talent.values()) {
            if (talentStart(1000, t) <= prev) wrong.add("a higher talent does not start stronger at " + t);
            prev = talentStart(1000, t);
        }
        // growth: never down, more for a higher talent, tempo 0 frozen, the time away capped
        if (grow(1000, 60, 1, Talent.STANDARD, 100, 25) != 1250 || grow(1000, 0, 1, Talent.HIGH, 100, 25) != 1000
                || grow(1000, 60, 1, Talent.HIGH, 100, 25) <= grow(1000, 60, 1, Talent.LOW, 100, 25)
                || grow(1000, 60, 1, Talent.HIGH, 0, 25) != 1000
                || catchUp(1000, 10 * 24_000L, 7 * 24_000L, false, Talent.STANDARD, 100, 25)
                        != catchUp(1000, 7 * 24_000L, 7 * 24_000L, false, Talent.STANDARD, 100, 25)
                || catchUp(1000, 24_000L, 24_000L, true, null, 100, 25)
                        <= catchUp(1000, 24_000L, 24_000L, false, null, 100, 25)) {
            wrong.add("growth without a ceiling falls, ignores the talent or the tempo, or the time away is not capped");
        }
        // study: none, study, practice, free; a master doubles it
        if (stage(500, false) != Study.NONE || stage(0, true) != Study.STUDY || stage(100, true) != Study.PRACTICE
                || stage(200, true) != Study.FREE || studyPoints(10, Talent.STANDARD, true) != 20
                || studyPoints(0, Talent.HIGH, true) != 0 || lessonFrom(4) != FighterRules.Focus.KI
                || lessonFrom(-1) != FighterRules.Focus.BALANCED) {
            wrong.add("a form study does not go from study to practice to free, or a lesson is not the winner's stat");
        }
        // rank by deeds: never lost
        if (rankByDeeds(1, 1, 0, 0, 0, FighterRules.Rank.VETERAN) != FighterRules.Rank.VETERAN
                || rankByDeeds(100_000, 300, 100_000, 100, 100, FighterRules.Rank.ROOKIE) != FighterRules.Rank.MASTER) {
            wrong.add("a rank by deeds is lost, or all deeds do not reach the top");
        }
        // the story: every opener's quest opens its era, a quest before it none
        if (openers == null || openers.isEmpty()) {
            wrong.add("the story has no era openers to gate forms by");
        } else {
            for (Map.Entry<String, Era> e : openers.entrySet()) {
                if (eraOfQuest(e.getKey(), openers) != e.getValue()) {
                    wrong.add("the quest " + e.getKey() + " does not belong to the era it opens");
                }
            }
        }
        if (eraOfQuest("classic_saga:5", openers) != Era.PROLOGUE
                || eraOfGroup("superforms") != Era.NAMEK_CONFLICT || eraOfGroup("godforms") != Era.GOD_ERA
                || eraOfGroup(null) != Era.PROLOGUE
                || storyAllows("", "godforms", null, Era.BUU_ERA, openers)
                || !storyAllows("", "godforms", null, Era.GOD_ERA, openers)
                || !storyAllows("frieza_saga:3", "superforms", q -> q.equals("frieza_saga:3"), Era.NAMEK_CONFLICT, openers)
                || storyAllows("frieza_saga:3", "superforms", q -> false, Era.GOD_ERA, openers)
                || !storyAllows("frieza_saga:3", "superforms", null, Era.NAMEK_CONFLICT, openers)) {
            wrong.add("a form is allowed before its era or its quest, or held back after them");
        }
        // presence and newcomers: exact caps
        if (!newcomer(3, 4, 0, 10, 25) || newcomer(4, 4, 0, 0, 100) || newcomer(0, 4, 0, 25, 25)
                || newcomer(0, 4, NEAR_MOST, 0, 100)
                || !present(96, 96, true, true, 2, 3) || present(97, 96, true, true, 0, 3)
                || present(10, 96, true, false, 0, 3) || present(10, 96, true, true, 3, 3)) {
            wrong.add("a newcomer or a fighter's body comes past the stock, the reach or the cap");
        }
        // rivals
        if (challenges(true, true, CHALLENGE_EVERY - 1, false) || !challenges(true, true, CHALLENGE_EVERY, false)
                || challenges(false, true, CHALLENGE_EVERY, false) || challenges(true, true, CHALLENGE_EVERY, true)
                || rivalTarget(1000, 0, 0) != 900 || rivalTarget(1000, 9, 0) != 1100 || rivalTarget(1000, 0, 9) != 800) {
            wrong.add("a rival challenges too often or while busy, or does not keep pace with the player");
        }
        // combat: phases, combos, bands, scores and answers in their bounds
        for (Archetype a : Archetype.values()) {
            for (int p = 1; p <= 4; p++) {
                if (combos(p, a) < 1 || combos(p, a) > 4 || (p > 1 && combos(p, a) < combos(p - 1, a))) {
                    wrong.add("the way " + a + " opens combos outside 1..4, or fewer in a later phase");
                }
            }
        }
        if (phase(0, 1f) != 1 || phase(10_000, 1f) != 3 || phase(0, 0.1f) != 4 || !opening(0) || opening(60)
                || band(1) != Band.CLOSE || band(20) != Band.FAR
                || score(Role.BARRIER, Band.MID, Archetype.KI_SHOOTER, true, -1, false) != 0
                || score(Role.BEAM, Band.FAR, Archetype.KI_SHOOTER, true, 50, false) != 0
                || score(Role.BEAM, Band.FAR, Archetype.KI_SHOOTER, true, -1, false)
                        <= score(Role.BEAM, Band.CLOSE, Archetype.KI_SHOOTER, true, -1, false)
                || react(false, Archetype.BRAWLER, true, true, 2, 0) != Reaction.NONE
                || react(true, Archetype.BRAWLER, false, false, 2, 0) != Reaction.COUNTER
                || !mayThink(23, 24) || mayThink(24, 24)
                || ceiling(10) != 0 || ceiling(41) >= -0.5 || ceiling(30) >= 0 || ceiling(30) < -0.5
                || beamDuel(true, true, 10, 0) || !beamDuel(false, true, 10, 0) || climb(false, 2, 0)
                || !stuck(10, 100) || stuck(10, 99)
                || archetype(FighterRules.Focus.KI, FighterRules.Style.COMPETITIVE) != Archetype.KI_SHOOTER
                || archetype(null, FighterRules.Style.COMPETITIVE) != Archetype.BRAWLER
                || !takesSenzu(0.1f, 5, 1) || takesSenzu(0.1f, 5, 0)) {
            wrong.add("the combat director's phases, bands, choices or answers leave their bounds");
        }
        return wrong;
    }
}
