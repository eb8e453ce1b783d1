/*
 * Decides how each Buu saga quest's fight ends and routes that saga's scene hooks. endFor gives
 * the tournament's ending for Budokai ring bouts and otherwise looks the key up in a fixed table;
 * ends combines that with turnsItself so a form that turns on its own is never ended. The tick,
 * down, ended, completed and join hooks pass ring quests to ClassicTournament and the rest to
 * BuuArc, SuperScenes or BabidiShip. No mutable state is kept here, only key constants, and
 * selfTest checks the table and the null-world hooks against the expected story.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.classic.ClassicTournament;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Endings and scene hooks for the quests of the Buu saga. Tournament bouts in
 * the Budokai ring are handed to {@link ClassicTournament}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BuuScenes {

    /**
     * Every quest key is this prefix followed by the quest's number; the Q constants below are the
     * full keys, and number() strips the prefix again.
     */
    static final String SAGA = "buu_saga:";

    static final String Q1 = SAGA + "1";
    static final String Q3 = SAGA + "3";
    static final String Q4 = SAGA + "4";
    static final String Q5 = SAGA + "5";
    static final String Q6 = SAGA + "6";
    static final String Q7 = SAGA + "7";
    static final String Q8 = SAGA + "8";
    static final String Q9 = SAGA + "9";
    static final String Q10 = SAGA + "10";
    static final String Q11 = SAGA + "11";
    static final String Q12 = SAGA + "12";
    static final String Q13 = SAGA + "13";
    static final String Q14 = SAGA + "14";
    static final String Q15 = SAGA + "15";
    static final String Q16 = SAGA + "16";
    static final String Q17 = SAGA + "17";
    static final String Q18 = SAGA + "18";
    static final String Q19 = SAGA + "19";
    static final String Q20 = SAGA + "20";
    static final String Q21 = SAGA + "21";
    static final String Q22 = SAGA + "22";
    static final String Q23 = SAGA + "23";
    static final String Q24 = SAGA + "24";
    static final String Q25 = SAGA + "25";
    static final String Q26 = SAGA + "26";
    static final String Q27 = SAGA + "27";
    static final String Q28 = SAGA + "28";
    static final String Q29 = SAGA + "29";
    static final String Q30 = SAGA + "30";
    static final String Q31 = SAGA + "31";
    static final String Q32 = SAGA + "32";
    static final String Q33 = SAGA + "33";
    static final String Q34 = SAGA + "34";
    static final String Q35 = SAGA + "35";
    static final String Q37 = SAGA + "37";
    static final String Q38 = SAGA + "38";
    static final String Q39 = SAGA + "39";
    static final String Q40 = SAGA + "40";
    static final String Q41 = SAGA + "41";
    static final String Q42 = SAGA + "42";

    private BuuScenes() {}

    /** The ending a Buu saga quest's fight takes, or null where the quest has none of ours. */
    public static ClassicEnds.End endFor(String questKey) {
        // A null key has no ending, which ends() reads as "not ours".
        if (questKey == null) return null;
        // Bouts in the Budokai ring take the tournament's endings.
        if (ClassicTournament.ringQuest(questKey) && questKey.startsWith(SAGA)) {
            return ClassicTournament.endFor(questKey);
        }
        // Keys not listed, such as Q4 or Q10, fall to the default and get null; selfTest expects
        // that for talks, spars and other sagas.
        return switch (questKey) {
            case Q1, Q3 -> ClassicEnds.End.CONCEDES;
            case Q11 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q12 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q13 -> ClassicEnds.End.RETREATS;
            case Q14 -> ClassicEnds.End.RETREATS;
            case Q15 -> ClassicEnds.End.CONCEDES;
            case Q16 -> ClassicEnds.End.RETREATS;
            case Q17 -> ClassicEnds.End.FELLED_BY_OTHER;
            case Q18 -> ClassicEnds.End.CONCEDES;
            case Q19 -> ClassicEnds.End.TRANSFORMATION_ENDS;
            case Q20 -> ClassicEnds.End.TRANSFORMATION_ENDS;
            case Q21, Q23 -> ClassicEnds.End.CONCEDES;
            case Q22 -> ClassicEnds.End.RETREATS;
            case Q25, Q26, Q27 -> ClassicEnds.End.RETREATS;
            case Q28 -> ClassicEnds.End.CONCEDES;
            case Q30 -> ClassicEnds.End.RETREATS;
            case Q31, Q32 -> ClassicEnds.End.CONCEDES;
            case Q33 -> ClassicEnds.End.CALMED;
            case Q34 -> ClassicEnds.End.FELLED_BY_OTHER;
            default -> null;
        };
    }

    /** The form turns into the next one by itself, so we never end it. */
    static boolean turnsItself(String questKey, String typeId) {
        // With either argument null nothing turns by itself, so ends() then depends on endFor
        // alone.
        if (questKey == null || typeId == null) return false;
        // Only the exact type named for a quest matches: Q1 with "dragonminez:saga_goten_ssj"
        // gives false, so that next form is ended normally.
        return switch (questKey) {
            case Q1, Q5 -> "dragonminez:saga_goten".equals(typeId);
            case Q3, Q6 -> "dragonminez:saga_kid_trunks".equals(typeId);
            case Q28 -> "dragonminez:saga_goku_end_ssj2".equals(typeId);
            default -> false;
        };
    }

    /**
     * True only when the quest has one of our endings and the current form does not turn itself;
     * for example Q5 against "dragonminez:saga_goten" has an ending but turns itself, so the
     * result is false.
     */
    public static boolean ends(String questKey, String typeId) {
        return endFor(questKey) != null && !turnsItself(questKey, typeId);
    }

    /**
     * Yields 0 for a null key, another saga's key or a non-numeric suffix, instead of throwing:
     * "buu_saga:39" gives 39, while "buu_saga:x" and "android_saga:16" both give 0.
     */
    static int number(String questKey) {
        if (questKey == null || !questKey.startsWith(SAGA)) return 0;
        try {
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (NumberFormatException notBuu) {
            return 0;
        }
    }

    /** Steps the tournament bouts of the saga while the player is in one. */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        // The status comes back unchanged when scenes are off, there is no status, or the player
        // is not driven by ClassicEnds.
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) {
            return status;
        }
        // These reasons pass through untouched; any other reason continues on to the tournament
        // step.
        switch (status.reason()) {
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER,
                 NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> {
                return status;
            }
            default -> { }
        }
        // A RuntimeException from the quest lookup or the tournament step is logged at debug level
        // and the incoming status is returned, so a failing step does not break the caller's tick.
        try {
            String quest = StorySnapshot.currentQuest(player);
            // The same two-part test as endFor: only Budokai ring quests that carry this saga's
            // prefix are stepped.
            if (!ClassicTournament.ringQuest(quest)
                    || !quest.startsWith(SAGA)) {
                return status;
            }
            return ClassicTournament.tick(player, quest, status);
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.debug("[Story] Buu step for {} skipped: {}",
                player.m_36316_().getName(), broken.toString());
            return status;
        }
    }

    /**
     * Any null among level, enemy and owner makes this a no-op; selfTest relies on that when it
     * calls every quest with no world. Order matters: ring quests go first, then BuuArc's first
     * case, then SuperScenes.
     */
    static void onDown(ServerLevel level, LivingEntity enemy,
            ServerPlayer owner, String questKey) {
        if (level == null || enemy == null || owner == null) return;
        if (ClassicTournament.ringQuest(questKey)) {
            ClassicTournament.onDown(level, enemy, owner, questKey);
        } else if (BuuArc.first(questKey,
                SaiyanScenes.typeId(enemy))) {
            BuuArc.firstDown(level, enemy, owner, questKey);
        } else {
            SuperScenes.onDown(level, enemy, owner, questKey);
        }
    }

    /**
     * Q9 is checked before the ring test, so it gets BuuArc.nine even though selfTest expects it
     * to be a ring quest; the other ring quests return without any scene.
     */
    static void onEnded(ServerLevel level, LivingEntity enemy,
            ServerPlayer owner, String questKey) {
        if (level == null || enemy == null || owner == null) return;
        if (Q9.equals(questKey)) {
            BuuArc.nine(level, owner);
        } else if (ClassicTournament.ringQuest(questKey)) {
            // The Budokai has its own ends.
            return;
        } else if (BuuArc.first(questKey, SaiyanScenes.typeId(enemy))) {
            BuuArc.firstEnded(level, enemy, owner, questKey);
        } else {
            SuperScenes.onEnded(level, enemy, owner, questKey);
        }
        // After the closing lines of 14 have been told, the ship's lead-out plays.
        if (Q14.equals(questKey)) {
            SuperScenes.Scene s = SuperScenes.scene(Q14);
            // Without a scene the lead-out waits 40; otherwise 40 plus the current delay plus the
            // estimated length of the closing lines, e.g. a delay of 20 and an estimate of 100
            // give 160, added to the level's current time.
            long told = s == null ? 40L
                : 40L + ClassicScenes.delayNow() + SuperTakes.estimate(s.closing);
            ClassicScenes.beat(SuperScenes.show(owner),
                level.m_46467_() + told,
                () -> BabidiShip.leadOut(level, owner));
        }
    }

    /**
     * Forwarded as is, with no null check here; selfTest passes a null level and member and
     * expects no exception.
     */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey,
            boolean leads) {
        BuuArc.completed(level, member, questKey, leads);
    }

    /** Hands a freshly spawned Buu saga quest entity to the ring or the arc. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk and client-side joins are skipped, so only fresh spawns on the
        // server are handed over; LOWEST priority lets every other handler run first.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        String questKey = event.getEntity().getPersistentData().m_128461_("dmz_quest_key");
        // Entities without a key of this saga are left alone.
        if (!questKey.startsWith(SAGA)) {
            return;
        }
        // A quest entity with no owning player on the server gets no hand-over.
        ServerPlayer owner = ClassicEnds.ownerOf(level.m_7654_(), event.getEntity());
        if (owner == null) {
            return;
        }
        if (ClassicTournament.ringQuest(questKey)) {
            ClassicTournament.onJoin(level, event.getEntity(), owner, questKey);
        } else {
            BuuArc.handOver(level, event.getEntity(), owner, questKey);
        }
    }

    /**
     * Collects one message per failed check; an empty list means the endings, forms, key parsing
     * and null-world hooks all agree with the story.
     */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        ClassicEnds.End felled = ClassicEnds.End.FELLED_BY_OTHER;
        ClassicEnds.End retreats = ClassicEnds.End.RETREATS;
        ClassicEnds.End concedes = ClassicEnds.End.CONCEDES;

        if (endFor(Q11) != felled || endFor(Q12) != felled
                || endFor(Q13) != retreats || endFor(Q14) != retreats
                || endFor(Q16) != retreats
                || endFor(Q30) != retreats || endFor(Q34) != felled) {
            complaints.add("buu: Pui Pui, Yakon, Dabura, Buu or Kid Buu end other than the show tells");
        }
        // The friends fight us only to train or to test us; they concede.
        for (String q : List.of(Q1, Q3, Q15, Q18, Q21, Q23, Q28, Q31, Q32)) {
            if (endFor(q) != concedes) {
                complaints.add("buu: the friend at " + q
                    + " would be fought down like an enemy (or die) - training and tests end when he concedes");
            }
        }
        if (endFor(Q33) != ClassicEnds.End.CALMED) {
            complaints.add("buu: Fat Buu at 33 is fought like a training partner or an enemy - Satan calms him");
        }
        if (endFor(Q19) != ClassicEnds.End.TRANSFORMATION_ENDS) {
            complaints.add("buu: Gotenks would be fought down like an enemy at 19");
        }
        // There are friends inside Super Buu, and they would die with him.
        for (String q : List.of(Q25, Q26, Q27)) {
            if (endFor(q) != retreats) {
                complaints.add("buu: Super Buu falls at " + q
                    + " with friends inside him - they would die with him");
            }
        }
        // Bouts 5 to 9 must be ring quests and take the tournament's knockout ending through
        // endFor's first branch.
        for (String q : List.of(Q5, Q6, Q7, Q8, Q9)) {
            if (endFor(q) != ClassicEnds.End.KNOCKOUT || !ClassicTournament.ringQuest(q)) {
                complaints.add("buu: the tournament bout " + q
                    + " does not end by knockout or ring-out in the Budokai ring");
            }
        }
        if (endFor(Q17) != felled || !ends(Q17, "dragonminez:saga_babidi")) {
            complaints.add("buu: Babidi dies by the player's hand at 17");
        }
        // ClassicEnds.endFor must give the same answers for these keys, showing the general
        // dispatcher delegates Buu saga quests here.
        if (ClassicEnds.endFor(Q11) != felled
                || ClassicEnds.endFor(Q15) != concedes
                || ClassicEnds.endFor(Q39) != null
                || ClassicEnds.endFor(Q31) != concedes
                || ClassicEnds.endFor(Q5) != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor(Q34) != felled) {
            complaints.add("buu: ClassicEnds does not hand the Buu saga's fights to these endings - DragonMineZ' KILL would take them");
        }
        // These keys, including two from other sagas, must have no ending of ours.
        for (String q : List.of(Q4, Q37, Q10, Q38, Q39, Q40, Q41, Q24, Q29, Q42, Q35,
                "android_saga:15", "gt_saga:11")) {
            if (endFor(q) != null) {
                complaints.add("buu: our ending reaches " + q
                    + " - a spar, a talk, a place, DragonMineZ' own fight or another saga");
            }
        }
        if (endFor(Q20) != ClassicEnds.End.TRANSFORMATION_ENDS
                || ClassicEnds.endFor(Q20) != endFor(Q20)) {
            complaints.add("buu: 20 ends by the player's kill - the grey Buu turns");
        }
        if (endFor(Q22) != retreats || !ends(Q22, "dragonminez:saga_superbuu")) {
            complaints.add("buu: Super Buu in the Time Chamber (22) dies there");
        }
        // Kid Buu's threshold, or 1.0 if Q34 had no ending, is fed through three verdict cases:
        // two must block and one must let him go down.
        double kid = endFor(Q34) == null ? 1.0 : endFor(Q34).threshold;
        if (ClassicEnds.verdict(100.0F, 90.0F, 100.0F, kid, false, true, false)
                    != ClassicEnds.Verdict.BLOCK
                || ClassicEnds.verdict(2.0F, 10.0F, 100.0F, kid, false, false, false)
                    != ClassicEnds.Verdict.BLOCK
                || ClassicEnds.verdict(2.0F, 10.0F, 100.0F, kid, false, true, true)
                    != ClassicEnds.Verdict.DOWN) {
            complaints.add("buu: Kid Buu would fall to a third player or to the world, or not to the player's own side");
        }
        // Pairs each form that turns itself with a neighbouring form or quest that must still be
        // ended.
        if (!turnsItself(Q1, "dragonminez:saga_goten")
                || !turnsItself(Q5, "dragonminez:saga_goten")
                || !turnsItself(Q6, "dragonminez:saga_kid_trunks")
                || !turnsItself(Q28, "dragonminez:saga_goku_end_ssj2")
                || turnsItself(Q15, "dragonminez:saga_goku_end_ssj2")
                || !ends(Q1, "dragonminez:saga_goten_ssj")
                || !ends(Q1, "dragonminez:saga_gohan_end_ssj")
                || ends(Q5, "dragonminez:saga_goten")
                || !ends(Q28, "dragonminez:saga_goku_end_ssj3")
                || !ends(Q15, "dragonminez:saga_goku_end_ssj2")) {
            complaints.add("buu: a form DragonMineZ turns into the next one is ended before it turns, or the next form is never ours");
        }
        // Walks keys 1 to 42; any ending whose threshold is 0.25 or more is reported.
        for (int q = 1; q <= 42; q++) {
            ClassicEnds.End e = endFor(SAGA + q);
            if (e != null && e.threshold >= 0.25) {
                complaints.add("buu: an ally could take quest " + q + " to its ending");
            }
        }
        // Checks number() on a real key, another saga's key and a non-numeric suffix.
        if (number(Q39) != 39 || number("android_saga:16") != 0 || number("buu_saga:x") != 0) {
            complaints.add("buu: a quest outside the Buu saga is read as one");
        }
        // Without a world, no hook may touch one.
        for (int q = 1; q <= 42; q++) {
            // A RuntimeException from any of the three hooks means a hook reached for the world
            // despite the null guard.
            try {
                onDown(null, null, null, SAGA + q);
                onEnded(null, null, null, SAGA + q);
                onCompleted(null, null, SAGA + q, true);
            } catch (RuntimeException scene) {
                complaints.add("buu: quest " + q + " touches a world it does not have at its ending");
            }
        }
        return complaints;
    }
}
