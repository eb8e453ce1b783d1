package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Endings for the movie saga's fights. Quests that are not listed here are left to DragonMineZ.
 *
 * @see ClassicEnds
 */
public final class MovieScenes {

    /**
     * The class holds only static members and is never instantiated.
     */
    private MovieScenes() {}

    /** The saga's quest key prefix. */
    static final String SAGA = "movies_saga:";

    /** Older film quest lines; these scenes no longer reach them. */
    static final String BROLY = "dmzsparking_s6_broly:";
    static final String HERO = "dmzsparking_s7_superhero:";

    /** The last quest of the saga. */
    static final int LAST = 40;

    // === The 40 quests, by number ===

    static final String Q1 = SAGA + "1", Q2 = SAGA + "2", Q3 = SAGA + "3", Q4 = SAGA + "4",
        Q5 = SAGA + "5", Q6 = SAGA + "6", Q7 = SAGA + "7", Q8 = SAGA + "8", Q9 = SAGA + "9",
        Q10 = SAGA + "10", Q11 = SAGA + "11", Q12 = SAGA + "12", Q13 = SAGA + "13",
        Q14 = SAGA + "14", Q15 = SAGA + "15", Q16 = SAGA + "16", Q17 = SAGA + "17",
        Q18 = SAGA + "18", Q19 = SAGA + "19", Q20 = SAGA + "20", Q21 = SAGA + "21",
        Q22 = SAGA + "22", Q23 = SAGA + "23", Q24 = SAGA + "24", Q25 = SAGA + "25",
        Q26 = SAGA + "26", Q27 = SAGA + "27", Q28 = SAGA + "28", Q29 = SAGA + "29",
        Q30 = SAGA + "30", Q31 = SAGA + "31", Q32 = SAGA + "32", Q33 = SAGA + "33",
        Q34 = SAGA + "34", Q35 = SAGA + "35", Q36 = SAGA + "36", Q37 = SAGA + "37",
        Q38 = SAGA + "38", Q39 = SAGA + "39", Q40 = SAGA + "40";

    /** The saga's quest keys, in order. */
    static final List<String> ALL = all();

    private static List<String> all() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // The keys run from 1 to LAST inclusive, so ALL.size() equals LAST, as selfTest checks.
        for (int n = 1; n <= LAST; n++) {
            out.add(SAGA + n);
        }
        // The list is unmodifiable, and each index is the quest number minus one. number() depends
        // on this order.
        return List.copyOf(out);
    }

    /** The number of a quest in the saga, or 0 for anything that is not ours. */
    static int number(String questKey) {
        // indexOf gives -1 for a key not in ALL, so the +1 turns "not ours" into 0. For example,
        // "movies_saga:7" sits at index 6 and gives 7, while "movies_saga:41", an older film key
        // or null give 0.
        return questKey == null ? 0 : ALL.indexOf(questKey) + 1;
    }

    // === The 31 ends, where the film has one ===

    /**
     * The end of a film quest, or null where the quest has none of ours and DragonMineZ handles
     * the fight itself.
     */
    public static ClassicEnds.End endFor(String questKey) {
        if (questKey == null) {
            return null;
        }
        // Case labels must be compile-time constants, so every Q constant and SAGA must stay
        // constant expressions. Two labels for one quest will not compile, so each quest maps to
        // at most one end.
        return switch (questKey) {
            case Q5 -> ClassicEnds.End.FRIEND;
            case Q8,
                Q31 -> ClassicEnds.End.CONCEDES;
            case Q3,
                Q6,
                Q10,
                Q13,
                Q16,
                Q19,
                Q22,
                Q25,
                Q27,
                Q29,
                Q32,
                Q34,
                Q37,
                Q40 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q18,
                Q23,
                Q30 -> ClassicEnds.End.RETREATS;
            case Q35 -> ClassicEnds.End.KNOCKOUT;
            case Q9 -> ClassicEnds.End.CALMED;
            case Q21,
                Q28,
                Q33,
                Q38,
                Q12,
                Q15,
                Q36,
                Q39,
                Q2 -> ClassicEnds.End.TRANSFORMATION_ENDS;
            // A quest with no label here, such as 1, 4, 7 or any non-saga key, gets null and its
            // fight stays with DragonMineZ.
            default -> null;
        };
    }

    /** Whether DragonMineZ turns this enemy into its next form itself, so it is not ours to end. */
    static boolean turnsItself(String questKey, String typeId) {
        // With a null type the quest is not treated as self-turning, so ends() then depends only
        // on endFor().
        if (questKey == null || typeId == null) {
            return false;
        }
        return switch (questKey) {
            // Only the base form is excluded, so the form DragonMineZ turns it into still gets our
            // ending.
            case Q23 -> "dragonminez:saga_broly_base".equals(typeId);
            case Q31 -> "dragonminez:saga_goten".equals(typeId)
                || "dragonminez:saga_kid_trunks".equals(typeId);
            default -> false;
        };
    }

    /** Whether this film enemy gets one of our endings. */
    public static boolean ends(String questKey, String typeId) {
        // Both conditions must hold. For quest 23, "dragonminez:saga_broly_base" gives false
        // because DragonMineZ turns it, while "dragonminez:saga_broly_ssj_restricted" gives true.
        return endFor(questKey) != null && !turnsItself(questKey, typeId);
    }

    /** Whether this enemy is marked for our ending; never while the films module is off. */
    public static boolean joins(boolean filmsOn, String questKey, String typeId) {
        return filmsOn && ends(questKey, typeId);
    }

    /**
     * The story saga the quest's test point asks for, or null for a quest outside the films.
     * The older film lines ask for the top saga.
     */
    public static String needs(String questKey) {
        // This check must come before number(), which returns 0 for these prefixes and would make
        // them read as outside the films.
        if (questKey != null && (questKey.startsWith(BROLY) || questKey.startsWith(HERO))) {
            return "top_saga";
        }
        final int n = number(questKey);
        if (n < 1) {
            return null;
        }
        if (n > LAST) {
            return "top_saga";
        }
        // The bounds are inclusive and are checked in ascending order, so each range starts just
        // above the previous one.
        if (n <= 13) {
            return "saiyan_saga"; // 1-13
        }
        if (n <= 19) {
            return "frieza_saga"; // 14-19
        }
        if (n <= 29) {
            return "android_saga"; // 20-29
        }
        if (n <= 37) {
            return "buu_saga"; // 30-37
        }
        return "gt_saga"; // 38-40
    }

    // === The tick ===

    /** No film input; the status passes through unchanged. */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        return status;
    }

    static void onJoin(ServerLevel level, Entity enemy, String questKey) {
        // Deliberately a no-op
    }

    // === Events ===

    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        MovieRegie.onDown(level, enemy, owner, questKey);
    }

    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        MovieRegie.onEnded(level, enemy, owner, questKey);
    }

    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey,
                            boolean leads) {
        MovieRegie.onCompleted(member, questKey, leads);
    }

    // === Self-test ===

    public static java.util.List<String> selfTest() {
        // An empty list means every check passed. Each entry names one broken rule.
        java.util.List<String> complaints = new java.util.ArrayList<>();
        ClassicEnds.End felled = ClassicEnds.End.FELLED_BY_OTHER;

        // Friends are released, never fought down
        if (endFor(Q5) != ClassicEnds.End.FRIEND
            || endFor(Q8) != ClassicEnds.End.CONCEDES
            || endFor(Q9) != ClassicEnds.End.CALMED
            || endFor(Q31) != ClassicEnds.End.CONCEDES
            || endFor(Q35) != ClassicEnds.End.KNOCKOUT) {
            complaints.add("films: a friend (5, 8, 9, 31, 35) would be fought down like an enemy, or die");
        }

        // The older film lines are no longer reached
        for (String old : List.of(BROLY + "1", BROLY + "5", HERO + "1", HERO + "5")) {
            if (endFor(old) != null || number(old) != 0) {
                complaints.add("films: the old film scenes still reach " + old);
            }
        }

        // Every finale is felled by another
        for (String shot : List.of(Q3, Q6, Q10, Q13, Q16, Q19, Q22, Q25,
            Q27, Q29, Q32, Q34, Q37, Q40)) {
            if (endFor(shot) != felled) {
                complaints.add("films: the finale " + shot + " does not end at its threshold through ClassicEnds");
            }
        }
        // Everything stated not to end
        for (String untouched : List.of(Q1, Q4, Q7, Q11, Q14, Q17, Q20, Q24, Q26, "buu_saga:16",
            "gt_saga:30", "movies_saga:41", BROLY + 6, "movies_saga:x")) {
            // This list mixes skipped saga quests, keys from other sagas, an out-of-range number,
            // an older film key and a non-numeric suffix.
            if (endFor(untouched) != null) {
                complaints.add("films: our ending reaches " + untouched + " - a talk, a minion, a place, or no film");
            }
        }
        // The transformation forms change into the next part instead of dying
        for (String turning : List.of(Q2, Q12, Q15, Q21, Q28, Q33, Q36, Q38, Q39)) {
            if (endFor(turning) != ClassicEnds.End.TRANSFORMATION_ENDS) {
                complaints.add("films: the form " + turning + " is killed by DragonMineZ instead of changing into the next part");
            }
        }
        // ClassicEnds hands the films' fights to these scenes
        if (ClassicEnds.endFor(Q5) != ClassicEnds.End.FRIEND
            || ClassicEnds.endFor(Q37) != felled
            || ClassicEnds.endFor(Q11) != null) {
            complaints.add("films: ClassicEnds does not hand the films' fights to these scenes - DragonMineZ' KILL would take them");
        }

        // Nothing is marked with the films module off, and a quest without an ending is never marked
        if (joins(false, Q5, "dragonminez:saga_kid_gohan")
            || !joins(true, Q5, "dragonminez:saga_kid_gohan")
            || joins(true, Q11, "dragonminez:saga_slug_soldier")) {
            complaints.add("films: an enemy is marked for our ending with the films module off, or a shipped one with it on");
        }
        // Forms DragonMineZ turns itself are left alone; the forms after them are ours
        if (!turnsItself(Q23, "dragonminez:saga_broly_base")
            || ends(Q23, "dragonminez:saga_broly_base")
            || !ends(Q23, "dragonminez:saga_broly_ssj_restricted")
            || ends(Q31, "dragonminez:saga_goten")
            || ends(Q31, "dragonminez:saga_kid_trunks")
            || !ends(Q31, "dragonminez:saga_goten_ssj")
            || !ends(Q31, "dragonminez:saga_kid_trunks_ssj")
            || turnsItself(Q8, "dragonminez:saga_goku_mid_base")
            || !ends(Q8, "dragonminez:saga_goku_mid_base")) {
            complaints.add("films: a form DragonMineZ turns into the next one is ended before it turns, or the next form is never ours");
        }

        // No ending may be reached by an ally at a quarter of life or more
        for (String quest : ALL) {
            ClassicEnds.End yours = endFor(quest);
            // Every ending used by a saga quest must have a threshold below 0.25 of life.
            if (yours != null && yours.threshold >= 0.25) {
                complaints.add("films: an ally could take " + quest + " to its ending");
            }
        }

        // The numbers are the order
        if (number(SAGA + (LAST + 1)) != 0 || number(Q40) != ALL.size() || number(Q1) != 1
            || number(null) != 0 || ALL.size() != LAST) {
            complaints.add("films: a quest outside the films is read as one, or the chain's order is lost");
        }

        // Each test point asks for the right story saga
        if (!"saiyan_saga".equals(needs(Q1))
            || !"frieza_saga".equals(needs(Q14)) || !"frieza_saga".equals(needs(Q19))
            || !"android_saga".equals(needs(Q20)) || !"android_saga".equals(needs(Q26))
            || !"buu_saga".equals(needs(Q30)) || !"buu_saga".equals(needs(Q35))
            || !"gt_saga".equals(needs(Q38))
            || !"top_saga".equals(needs(BROLY + 1)) || !"top_saga".equals(needs(HERO + 5))
            || needs("buu_saga:1") != null) {
            complaints.add("films: a film's test point does not ask for the story saga DragonMineZ' start requirement names");
        }

        // The scenes read the same saga prefix the film gate guards
        if (!("movies_saga:").equals(SAGA)) {
            complaints.add("films: the scenes read another saga than the film gate guards");
        }

        return complaints;
    }
}
