/*
 * Maps quest keys of the form "classic_saga:<n>" onto nine numbered sections and forwards each
 * encounter hook (join, tick, down, ended, completed, start check, ending) to the class that runs
 * that section. Every dispatcher first resolves the key through of(), which uses number(). A key
 * that does not parse or falls outside 1–52 resolves to null, and the dispatcher then does nothing
 * or returns its default. Both tournament sections and the finale share ClassicTournament, and
 * BUDOKAI_22 and FINALE also hand some work to ClassicInterludes. The class holds no state of its
 * own, and selfTest() checks the section table, the endings and the start rules, then appends the
 * self-tests of the section classes.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ManualStart;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.TestStart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Zentrale Kenntnis über die Klassiker-Story – ihre Abschnitte und deren
 * Vorschriften – an einer Stelle.
 *
 * Die Register prüfen nur, welcher Abschnitt ZUSTÄNDIG ist, und reichen den
 * Aufruf dann an die Vorschrift des Abschnittes weiter.
 *
 * Die Abschnitte: 1–5 Eröffnung, 6–8 Junge Tenkaichi, 9–12 21. Budokai,
 * 13–17 Rotes Band, 18–22 Tao Pai Pai, 23–29 Baba, 30–36 22. Budokai,
 * 37–45 Piccolo, 46–52 Finale.
 */
public final class ClassicSections {

    /**
     * The prefix ends with the colon, so number() can cut it off whole and parse only the digits
     * after it.
     */
    static final String SAGA = "classic_saga:";

    /**
     * Each constant covers a closed range of quest numbers; the ranges follow one another without
     * gaps or overlap from 1 to 52, so of() can never match two sections for one number.
     */
    public enum Section {
        OPENING(1, 5, null),
        ROSHI(6, 8, TestStart.Point.ROSHI),
        BUDOKAI_21(9, 12, TestStart.Point.BUDOKAI21),
        RED_RIBBON(13, 17, TestStart.Point.RED_RIBBON),
        TAO_KORIN(18, 22, TestStart.Point.TAO_KORIN),
        BABA(23, 29, TestStart.Point.BABA),
        BUDOKAI_22(30, 36, TestStart.Point.BUDOKAI22),
        PICCOLO(37, 45, TestStart.Point.PICCOLO),
        FINALE(46, 52, TestStart.Point.FINALE);

        /**
         * Both bounds are inclusive: of() tests n >= first and n <= last, so BABA covers 23
         * through 29, seven quests.
         */
        public final int first, last;
        /** Der Testpunkt, an dem der ABSCHNITT einsteigt; null = nur ganz am Anfang. */
        final TestStart.Point testPoint;
        Section(int first, int last, TestStart.Point testPoint) {
            this.first = first; this.last = last; this.testPoint = testPoint;
        }
    }

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private ClassicSections() {}

    /** Klassiker-Ordinal aus dem Key, oder 0, wenn die Quest keine Klassikerin ist. */
    public static int number(String questKey) {
        // A null key or one with another saga's prefix ("saiyan_saga:6") yields 0, which lies in
        // no section's range.
        if (questKey == null || !questKey.startsWith(SAGA)) return 0;
        try {
            // "classic_saga:12" gives 12. Integer.parseInt also accepts a sign, so
            // "classic_saga:-3" gives -3, which of() still maps to null because no range holds it.
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (NumberFormatException notClassic) {
            // A non-numeric tail such as "classic_saga:x" lands here and is treated like a
            // non-classic key.
            return 0;
        }
    }

    /** Der Abschnitt, der für die Quest zuständig ist, oder null. */
    public static Section of(String questKey) {
        // The non-classic result 0 needs no special case, because every range starts at 1 or
        // higher.
        int n = number(questKey);
        // A linear search over the nine constants; for 30 the loop passes BABA (23–29) and returns
        // BUDOKAI_22 (30–36). For 53 no range matches and the method falls through to null.
        for (Section s : Section.values())
            if (n >= s.first && n <= s.last) return s;
        return null;
    }

    /** Das Ende der Quest, oder null, wenn kein Abschnitt eines vorgibt. */
    public static ClassicEnds.End endFor(String questKey) {
        Section s = of(questKey);
        if (s == null) return null;
        // OPENING reaches the default branch, so this method gives the opening no ending of its
        // own.
        return switch (s) {
            case ROSHI               -> ClassicRoshi.endFor(questKey);
            case RED_RIBBON          -> ClassicRedRibbon.endFor(questKey);
            case TAO_KORIN           -> ClassicTaoKorin.endFor(questKey);
            case BABA                -> ClassicBaba.endFor(questKey);
            case PICCOLO             -> ClassicPiccolo.endFor(questKey);
            // Both tournaments and the finale share one handler, which decides per quest number.
            case BUDOKAI_21, BUDOKAI_22, FINALE -> ClassicTournament.endFor(questKey);
            default                  -> null;
        };
    }

    // ----- Registervertrag -------------------------------------------------

    /** Nur die Eröffnung setzt ihren Start selbst in Szene. */
    public static boolean stagesOwnStart(String questKey) {
        // Only keys 1 to 5 give true; null, 53 or a foreign key resolve to null, which never
        // equals OPENING.
        return of(questKey) == Section.OPENING;
    }

    // ----- Das Leben der Begegnung -----------------------------------------

    public static void onJoin(ServerLevel level, Entity mob, ServerPlayer anchor,
                              String questKey) {
        // Keys in OPENING, or keys in no section, match no branch, so the call does nothing.
        Section s = of(questKey);
        if (s == Section.ROSHI)           ClassicRoshi.onJoin(level, mob, anchor, questKey);
        else if (s == Section.RED_RIBBON) ClassicRedRibbon.onJoin(level, mob, anchor, questKey);
        else if (s == Section.TAO_KORIN)  ClassicTaoKorin.onJoin(level, mob, anchor, questKey);
        else if (s == Section.BABA)       ClassicBaba.onJoin(level, mob, anchor, questKey);
        else if (s == Section.PICCOLO)    ClassicPiccolo.onJoin(level, mob, anchor, questKey);
        else if (s == Section.BUDOKAI_21 || s == Section.BUDOKAI_22 || s == Section.FINALE)
            ClassicTournament.onJoin(level, mob, anchor, questKey);
    }

    public static StoryStatus.Status hold(ServerPlayer player, String questKey) {
        return null;
    }

    /** Fragt den zuständigen Abschnitt, ob er den Start hält; null, wenn nicht. */
    public static String holdsStart(ServerPlayer controller, String questKey) {
        // Only these three sections are asked; for any other section, and for a null section, the
        // answer is null.
        Section s = of(questKey);
        if (s == Section.RED_RIBBON) return ClassicRedRibbon.holdsStart(controller, questKey);
        if (s == Section.PICCOLO)    return ClassicPiccolo.holdsStart(controller, questKey);
        if (s == Section.TAO_KORIN)  return ClassicTaoKorin.holdsStart(controller, questKey);
        return null;
    }

    // ----- Der Takt des Impulses -------------------------------------------

    public static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd,
                                          String questKey, StoryStatus.Status s) {
        // A key with no section leaves the status passed in untouched, so callers can pipe any
        // quest through this method.
        Section section = of(questKey);
        if (section == null) return s;
        return switch (section) {
            case ROSHI       -> ClassicRoshi.tick(player, pqd, questKey, s);
            case RED_RIBBON  -> ClassicRedRibbon.tick(player, pqd, questKey, s);
            case TAO_KORIN   -> ClassicTaoKorin.tick(player, pqd, questKey, s);
            case BABA        -> ClassicBaba.tick(player, pqd, questKey, s);
            case PICCOLO     -> ClassicPiccolo.tick(player, pqd, questKey, s);
            case BUDOKAI_21  -> ClassicTournament.tick(player, pqd, questKey, s);
            // These two sections switch handler per quest, depending on whether ClassicTournament
            // reports a nonzero tournament for the key.
            case BUDOKAI_22, FINALE -> {
                /* Im Turnier führt ClassicTournament, sonst die Zwischenspiele. */
                if (ClassicTournament.tournament(questKey) != 0)
                    yield ClassicTournament.tick(player, pqd, questKey, s);
                yield ClassicInterludes.tick(player, pqd, questKey, s);
            }
            default -> s;
        };
    }

    // ----- Das Ende eines Kampfes ------------------------------------------

    public static void onDown(ServerLevel level, LivingEntity mob, ServerPlayer anchor,
                              String questKey, ClassicEnds.End end) {
        // The tournament sections share one handler here as in onJoin; OPENING and keys without a
        // section do nothing.
        Section s = of(questKey);
        if (s == Section.ROSHI)           ClassicRoshi.onDown(level, mob, anchor, questKey);
        else if (s == Section.RED_RIBBON) ClassicRedRibbon.onDown(level, mob, anchor, questKey);
        else if (s == Section.TAO_KORIN)  ClassicTaoKorin.onDown(level, mob, anchor, questKey);
        else if (s == Section.BABA)       ClassicBaba.onDown(level, mob, anchor, questKey);
        else if (s == Section.PICCOLO)    ClassicPiccolo.onDown(level, mob, anchor, questKey);
        else if (s == Section.BUDOKAI_21 || s == Section.BUDOKAI_22 || s == Section.FINALE)
            ClassicTournament.onDown(level, mob, anchor, questKey);
    }

    public static void onEnded(ServerLevel level, LivingEntity mob, ServerPlayer anchor,
                               String questKey, ClassicEnds.End end) {
        // Only the five story sections are forwarded; keys in BUDOKAI_21, BUDOKAI_22, FINALE or
        // OPENING pass through with no effect.
        Section s = of(questKey);
        if (s == Section.ROSHI)           ClassicRoshi.onEnded(level, mob, anchor, questKey);
        else if (s == Section.RED_RIBBON) ClassicRedRibbon.onEnded(level, mob, anchor, questKey);
        else if (s == Section.TAO_KORIN)  ClassicTaoKorin.onEnded(level, mob, anchor, questKey);
        else if (s == Section.BABA)       ClassicBaba.onEnded(level, mob, anchor, questKey);
        else if (s == Section.PICCOLO)    ClassicPiccolo.onEnded(level, mob, anchor, questKey);
    }

    public static void onCompleted(ServerLevel level, ServerPlayer member, String questKey,
                                   boolean leads) {
        // The first chain picks at most one handler. BUDOKAI_22 and FINALE reach ClassicInterludes
        // through its last branch.
        Section s = of(questKey);
        if (s == Section.ROSHI)           ClassicRoshi.onCompleted(level, member, questKey, leads);
        else if (s == Section.RED_RIBBON) ClassicRedRibbon.onCompleted(level, member, questKey, leads);
        else if (s == Section.TAO_KORIN)  ClassicTaoKorin.onCompleted(level, member, questKey, leads);
        else if (s == Section.BABA)       ClassicBaba.onCompleted(level, member, questKey, leads);
        else if (s == Section.PICCOLO)    ClassicPiccolo.onCompleted(level, member, questKey, leads);
        else if (s == Section.BUDOKAI_22 || s == Section.FINALE)
            ClassicInterludes.onCompleted(level, member, questKey, leads);
        // This is a separate if, not part of the chain above, so a FINALE key is handled by
        // ClassicInterludes and then also by ClassicTournament. BUDOKAI_21 reaches only
        // ClassicTournament, and BUDOKAI_22 only ClassicInterludes.
        if (s == Section.BUDOKAI_21 || s == Section.FINALE)
            ClassicTournament.onCompleted(level, member, questKey, leads);
    }

    // ----- Selbsttest -------------------------------------------------------

    public static List<String> selfTest() {
        // Each failed check adds one sentence; an empty result means every check in this class and
        // in the section classes passed.
        List<String> complaints = new ArrayList<>();

        /* Nr 1–5 Eröffnung, 6–8 Junge Tenkaichi, 9–12 21. Budokai,
           13–17 Rotes Band, 18–22 Tao Pai Pai, 23–29 Baba, 30–36 22. Budokai,
           37–45 Piccolo, 46–52 Finale; alles andere gehört keinem Abschnitt. */
        boolean placementHolds =
                of("classic_saga:1") == Section.OPENING
                && of("classic_saga:5") == Section.OPENING
                && of("classic_saga:6") == Section.ROSHI
                && of("classic_saga:8") == Section.ROSHI
                && of("classic_saga:9") == Section.BUDOKAI_21
                && of("classic_saga:12") == Section.BUDOKAI_21
                && of("classic_saga:13") == Section.RED_RIBBON
                && of("classic_saga:17") == Section.RED_RIBBON
                && of("classic_saga:18") == Section.TAO_KORIN
                && of("classic_saga:22") == Section.TAO_KORIN
                && of("classic_saga:23") == Section.BABA
                && of("classic_saga:29") == Section.BABA
                && of("classic_saga:30") == Section.BUDOKAI_22
                && of("classic_saga:36") == Section.BUDOKAI_22
                && of("classic_saga:37") == Section.PICCOLO
                && of("classic_saga:45") == Section.PICCOLO
                && of("classic_saga:46") == Section.FINALE
                && of("classic_saga:52") == Section.FINALE
                && of("classic_saga:53") == null
                && of("saiyan_saga:6") == null
                && of("classic_saga:x") == null
                && of(null) == null;
        // The chained && stops at the first mismatch, so this one message covers any boundary that
        // is wrong.
        if (!placementHolds)
            complaints.add("the register puts a quest into the wrong section, or a quest outside Classic 1-52 into one");

        /* Die Enden, wie sie je Quest entschieden sind; Classic 8 darf nicht
           mit einem Toten enden. */
        if (ClassicEnds.endFor("classic_saga:8") != ClassicEnds.End.CONCEDES
                || ClassicEnds.endFor("classic_saga:2") != ClassicEnds.End.TRANSFORMATION_ENDS
                || ClassicEnds.endFor("classic_saga:5") != ClassicEnds.End.CALMED
                || ClassicEnds.endFor("classic_saga:6") != null
                || ClassicEnds.endFor("classic_saga:7") != null
                || ClassicEnds.endFor("classic_saga:9") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("classic_saga:12") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("classic_saga:13") != null
                || ClassicEnds.endFor("classic_saga:16") != ClassicEnds.End.FRIEND
                || ClassicEnds.endFor("classic_saga:17") != ClassicEnds.End.RETREATS
                || ClassicEnds.endFor("classic_saga:18") != ClassicEnds.End.CONCEDES
                || ClassicEnds.endFor("classic_saga:19") != null
                || ClassicEnds.endFor("classic_saga:20") != ClassicEnds.End.RETREATS
                || ClassicEnds.endFor("classic_saga:21") != ClassicEnds.End.FELLED_BY_OTHER
                || ClassicEnds.endFor("classic_saga:22") != null
                || ClassicEnds.endFor("classic_saga:23") != null
                || ClassicEnds.endFor("classic_saga:24") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("classic_saga:28") != ClassicEnds.End.FRIEND
                || ClassicEnds.endFor("classic_saga:29") != ClassicEnds.End.CONCEDES
                || ClassicEnds.endFor("classic_saga:30") != null
                || ClassicEnds.endFor("classic_saga:37") != ClassicEnds.End.FELLED_BY_OTHER
                || ClassicEnds.endFor("classic_saga:40") != ClassicEnds.End.RETREATS
                || ClassicEnds.endFor("classic_saga:45") != null
                || ClassicEnds.endFor("classic_saga:32") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("classic_saga:36") != ClassicEnds.End.CONCEDES
                || ClassicEnds.endFor("classic_saga:47") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("classic_saga:51") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("classic_saga:31") != null
                || ClassicEnds.endFor("classic_saga:46") != null
                || ClassicEnds.endFor("classic_saga:52") != null)
            complaints.add("an ending is not the one decided for its quest (22.10. \u00a71), or Classic 8's sparring would end in a death");

        /* Jedes Ziel von Classic 8 wird genau einmal angerechnet; ein alter
           Eintrag ohne Ziel-Index zählt nicht erneut. */
        Set<String> record = new HashSet<>();
        // The first call runs on the still-empty record and must return true. Only then is the
        // goal-0 key added, so the same call on the next line must return false, while goal 1 must
        // still be credited.
        boolean firstCredit = ClassicEnds.credits(record, "classic_saga:8", 0);
        record.add(ClassicEnds.creditKey("classic_saga:8", 0));
        if (!firstCredit || ClassicEnds.credits(record, "classic_saga:8", 0)
                || !ClassicEnds.credits(record, "classic_saga:8", 1)
                || ClassicEnds.credits(Set.of("classic_saga:8"), "classic_saga:8", 1))
            complaints.add("Classic 8's goals are not credited once each, or a record from before C0 is credited again");

        /* Nur die Eröffnung startet selbst; spätere Abschnitte wie Classic 8
           laufen über den Button. */
        if (!stagesOwnStart("classic_saga:1") || !stagesOwnStart("classic_saga:5")
                || stagesOwnStart("classic_saga:8") || stagesOwnStart("classic_saga:6")
                || !ManualStart.fightByButton(true, stagesOwnStart("classic_saga:8"))
                || ManualStart.fightByButton(false, stagesOwnStart("classic_saga:7")))
            complaints.add("the forwarding gives a later section the opening's own start, or takes the button from Classic 8");

        // Checks that each section with a test point starts right before its first quest. For
        // ROSHI, next() must equal "classic_saga:6". OPENING has no test point and is skipped.
        for (Section s : Section.values()) {
            if (s.testPoint == null) continue;
            if (!s.testPoint.next().equals(SAGA + s.first))
                complaints.add("the test point of " + s + " does not land right before classic_saga:" + s.first);
        }

        // The section classes' complaint lists are appended in this fixed order after this class's
        // own checks, so messages come out grouped by the class that raised them.
        complaints.addAll(ClassicRoshi.selfTest());
        complaints.addAll(ClassicRedRibbon.selfTest());
        complaints.addAll(ClassicTaoKorin.selfTest());
        complaints.addAll(ClassicBaba.selfTest());
        complaints.addAll(ClassicPiccolo.selfTest());
        complaints.addAll(ClassicInterludes.selfTest());
        complaints.addAll(ClassicPlaces.selfTest());
        complaints.addAll(ClassicTournament.selfTest());
        complaints.addAll(ClassicRegie.selfTest());
        return complaints;
    }
}
