/*
 * Holds the plain rules for party stage fights: who opens a stage, who counts as present, whose
 * step the run uses, whether a kill is still owed and when a fight is dead. Each rule is a pure
 * function of its arguments. check() runs each rule against fixed cases, plus a few StageSession
 * scenarios, and returns one message per broken expectation.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PartyStage {

    /**
     * Distance in blocks; the comparisons in present are inclusive, so exactly 20.0 still counts.
     */
    public static final double PRESENT_RANGE = 20.0;

    /**
     * Grace in ticks before a fight with nothing held or owed may be freed.
     */
    public static final long DEAD_FIGHT_TICKS = 200L;

    private PartyStage() {
    }

    /**
     * True means the online, able leader opens the stage instead of this member. A solo player,
     * the leader himself, or a member whose leader is offline or not able gets false and opens it
     * himself.
     */
    public static boolean leaderOpens(boolean inParty, boolean isLeader,
            boolean leaderOnline, boolean leaderAble) {
        return inParty && !isLeader && leaderOnline && leaderAble;
    }

    /**
     * Being near either the stage or the confirmer is enough: 60 from the stage but 5 from the
     * confirmer is present, while 21 from both is not.
     */
    public static boolean present(boolean online, boolean alive, boolean able,
            boolean sameWorld, double toStage, double toConfirmer) {
        return online && alive && able && sameWorld
                && (toStage <= PRESENT_RANGE || toConfirmer <= PRESENT_RANGE);
    }

    // Index of the earliest non-negative step; ties keep the first entry.
    public static int runner(List<Integer> memberSteps) {
        // Stays -1 for an empty list or when all steps are negative; for example, [-1, 1] gives 1
        // and [0, 0] gives 0.
        int best = -1;
        for (int i = 0; i < memberSteps.size(); i++) {
            int step = memberSteps.get(i);
            if (step < 0) continue;
            if (best < 0 || step < memberSteps.get(best)) best = i;
        }
        return best;
    }

    /**
     * A required count below 1 is treated as 1, so an accepted quest at 0 of 0 still owes a kill,
     * and 5 of 6 owes one.
     */
    public static boolean owed(PlayerQuestData.QuestStatus status, int progress, int required) {
        return status == PlayerQuestData.QuestStatus.ACCEPTED
                && progress < Math.max(1, required);
    }

    /**
     * A deadSince of -1 or below means the fight is not dead. From tick 0, it becomes dead at tick
     * 200, not at 199.
     */
    public static boolean deadFight(boolean fighting, boolean questHeld, boolean owed,
            long deadSince, long now) {
        return fighting && !questHeld && !owed
                && deadSince >= 0 && now - deadSince >= DEAD_FIGHT_TICKS;
    }

    public static List<String> check() {
        List<String> out = new ArrayList<>();
        if (!leaderOpens(true, false, true, true)
                || leaderOpens(false, false, true, true)
                || leaderOpens(true, true, true, true)
                || leaderOpens(true, false, false, true)
                || leaderOpens(true, false, true, false)) {
            out.add("a member opens a stage beside an online leader, or a solo player, the leader, "
                    + "or a member of an offline or paused leader does not open it himself");
        }
        if (!present(true, true, true, true, 20.0, 99.0)
                || !present(true, true, true, true, 60.0, 5.0)
                || present(true, true, true, true, 21.0, 21.0)
                || present(false, true, true, true, 0, 0)
                || present(true, false, true, true, 0, 0)
                || present(true, true, false, true, 0, 0)
                || present(true, true, true, false, 0, 0)) {
            out.add("presence is not exactly online, alive, able, same world and within "
                    + PRESENT_RANGE + " blocks of the stage or the confirmer");
        }
        if (runner(List.of(1, 0)) != 1
                || runner(List.of(0, 0)) != 0
                || runner(List.of(-1, 1)) != 1
                || runner(List.of(-1, -1)) != -1
                || runner(List.of()) != -1) {
            out.add("the run is not the earliest step among those present, or a tie does not keep the leader");
        }
        if (!owed(PlayerQuestData.QuestStatus.ACCEPTED, 0, 1)
                || owed(PlayerQuestData.QuestStatus.ACCEPTED, 1, 1)
                || owed(PlayerQuestData.QuestStatus.SUCCESS, 0, 1)
                || owed(PlayerQuestData.QuestStatus.NOT_STARTED, 0, 1)
                || !owed(PlayerQuestData.QuestStatus.ACCEPTED, 5, 6)
                || !owed(PlayerQuestData.QuestStatus.ACCEPTED, 0, 0)) {
            out.add("a kill is owed where DragonMineZ' own goal is full or the quest is not accepted, "
                    + "or not owed where it is still open");
        }
        // A restarted quest shows up as ACCEPTED at progress 0, so it must owe again.
        if (!owed(PlayerQuestData.QuestStatus.ACCEPTED, 0, 1)) {
            out.add("a restarted quest's kill is not owed again");
        }
        if (!deadFight(true, false, false, 0, DEAD_FIGHT_TICKS)
                || deadFight(true, false, false, 0, DEAD_FIGHT_TICKS - 1)
                || deadFight(true, true, false, 0, 9999)
                || deadFight(true, false, true, 0, 9999)
                || deadFight(false, false, false, 0, 9999)
                || deadFight(true, false, false, -1, 9999)) {
            out.add("a fight without a held quest is not freed after its grace, "
                    + "or one with a held or owed quest is");
        }
        UUID lead = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        StageSession s = new StageSession("probe");
        // member reserves and starts the fight for lead alone. After the refresh reports both ids,
        // member must control the fight and own both, and a later fight call by lead must be
        // refused.
        s.reserve(member, List.of(lead), 0L);
        s.fight(member, List.of(lead), 0L);
        s.refreshMembers(id -> true, id -> List.of(lead, member), id -> id);
        if (!s.owns(member) || !s.owns(lead)
                || !member.equals(s.controller())
                || s.fight(lead, List.of(lead), 0L)) {
            out.add("a member who comes into range is not taken into the fight, "
                    + "or a second confirm takes over the running one");
        }
        StageSession empty = new StageSession("probe");
        empty.fight(lead, List.of(lead), 0L);
        // A fight started at tick 0 must not be abandoned at 1199 and must be abandoned at 1200.
        if (empty.abandoned(1199L)
                || !empty.abandoned(1200L)) {
            out.add("an empty fight is not abandoned exactly after its time");
        }
        return out;
    }
}
