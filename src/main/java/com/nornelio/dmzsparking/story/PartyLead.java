/*
 * Decides whether a party member plays the leader's story scene with him (FOLLOW) or goes his own
 * way (OWN_WAY), working from a Side snapshot per player. side() builds that snapshot from live
 * player data: the pause reason, the DragonMineZ quest data, the prologue record and the player's
 * story compound. decide() then applies a fixed chain of gates, and the mirrors/resolves helpers
 * say what a follower's outcome carries over. check() runs the built-in self-checks and returns
 * one message per problem, so an empty list means every check passed.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

public final class PartyLead {

    private PartyLead() {
    }

    /**
     * Snapshot of one player. pause is null when he is not paused, and an empty held means no held
     * quest. heldOpen is true for a held quest in ACCEPTED or FAILED state. heldBy is compared as
     * text against a player's UUID string.
     */
    public record Side(
            UUID id,
            String pause,
            boolean prologueDone,
            boolean driven,
            String next,
            String held,
            boolean heldOpen,
            String heldBy) {
    }

    /**
     * A null side is never able; an able side must be unpaused, past the prologue and driven.
     */
    static boolean able(Side s) {
        return s != null && s.pause() == null && s.prologueDone() && s.driven();
    }

    /**
     * Gives the session membership rule: for example, two able sides at saiyan_saga:8 give true,
     * while saiyan_saga:8 against saiyan_saga:3 gives false.
     */
    public static boolean sameStep(Side a, Side b) {
        return able(a) && able(b)
                && StoryProgress.lead(a.next(), b.next()) == StoryProgress.Lead.FOLLOW;
    }

    /**
     * A member holds his own quest only when his held quest is open and either no leader side
     * exists, his held key differs from the leader's, or heldBy is his own id. A member holding
     * the leader's key under another id's heldBy, or under an empty heldBy, still follows.
     */
    public static boolean holdsOwn(Side leader, Side member) {
        if (member == null || member.held() == null || member.held().isEmpty()) return false;
        if (!member.heldOpen()) return false;
        if (leader == null) return true;
        return !member.held().equals(leader.held())
                || member.id().toString().equals(member.heldBy());
    }

    public static StoryProgress.Lead decide(Side leader, Side member) {
        return decide(leader, member, Fault.NONE);
    }

    // Deliberate faults; the self-check must notice each of them.
    enum Fault {
        /**
         * NONE keeps every gate on. Each IGNORE_ value skips one gate in decide.
         * HISTORY_TO_ALL_FOLLOWERS makes mirrorsHistory ignore dmzHoldsQuest, and
         * RESOLVE_WITHOUT_DMZ makes resolvesOnClear ignore dmzCompleted.
         */
        NONE,
        IGNORE_STEP, IGNORE_PAUSE, IGNORE_DRIVEN, IGNORE_OWN_QUEST,
        HISTORY_TO_ALL_FOLLOWERS, RESOLVE_WITHOUT_DMZ
    }

    /**
     * Gates run in order, and the first that fails returns OWN_WAY, so FOLLOW needs every gate
     * passed. A missing side gives OWN_WAY whatever fault is passed.
     */
    static StoryProgress.Lead decide(Side leader, Side member, Fault fault) {
        if (leader == null || member == null) return StoryProgress.Lead.OWN_WAY;
        if (fault != Fault.IGNORE_PAUSE && (leader.pause() != null || member.pause() != null)) {
            return StoryProgress.Lead.OWN_WAY;
        }
        if (fault != Fault.IGNORE_DRIVEN
                && (!leader.prologueDone() || !member.prologueDone()
                        || !leader.driven() || !member.driven())) {
            return StoryProgress.Lead.OWN_WAY;
        }
        // A member behind or ahead of the leader (saiyan_saga:3 or :9 against :8) must not follow;
        // judge also expects a null next key to end here.
        if (fault != Fault.IGNORE_STEP
                && StoryProgress.lead(leader.next(), member.next()) != StoryProgress.Lead.FOLLOW) {
            return StoryProgress.Lead.OWN_WAY;
        }
        if (fault != Fault.IGNORE_OWN_QUEST && holdsOwn(leader, member)) {
            return StoryProgress.Lead.OWN_WAY;
        }
        return StoryProgress.Lead.FOLLOW;
    }

    /**
     * Only a follower takes over the leader's held quest.
     */
    public static boolean mirrorsHeld(StoryProgress.Lead lead) {
        return lead == StoryProgress.Lead.FOLLOW;
    }

    public static boolean mirrorsHistory(StoryProgress.Lead lead, boolean dmzHoldsQuest) {
        return mirrorsHistory(lead, dmzHoldsQuest, Fault.NONE);
    }

    /**
     * Scene history reaches a follower only if DragonMineZ itself holds the quest for him.
     */
    static boolean mirrorsHistory(StoryProgress.Lead lead, boolean dmzHoldsQuest, Fault fault) {
        return lead == StoryProgress.Lead.FOLLOW && (dmzHoldsQuest || fault == Fault.HISTORY_TO_ALL_FOLLOWERS);
    }

    public static boolean resolvesOnClear(StoryProgress.Lead lead, boolean dmzCompleted) {
        return resolvesOnClear(lead, dmzCompleted, Fault.NONE);
    }

    /**
     * A clear resolves the story token only for a follower whose quest DragonMineZ completed.
     */
    static boolean resolvesOnClear(StoryProgress.Lead lead, boolean dmzCompleted, Fault fault) {
        return lead == StoryProgress.Lead.FOLLOW && (dmzCompleted || fault == Fault.RESOLVE_WITHOUT_DMZ);
    }

    /**
     * Returns null for a null player; any missing data leaves the matching fields false or null
     * instead of failing.
     */
    static Side side(ServerPlayer player) {
        if (player == null) return null;
        String pause = ParticipantPause.of(player);
        StatsData data = null;
        // Any Throwable from the stats lookup is swallowed. The null data that follows leaves next
        // null and heldOpen false, so the side cannot pass the step gate.
        try {
            data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        } catch (Throwable ignored) {
        }
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        CompoundTag record = PrologueState.record(player);
        // A player without a prologue record is never driven.
        boolean driven = record != null && StoryProgress.driven(StoryProgress.stored(record));
        String next = null;
        if (pqd != null) {
            // The next quest key is whatever storyPick chooses over the film modules, judged by
            // this player's own completed and accepted quests; no pick leaves next null.
            StoryController.Pick pick = StoryController.storyPick(StoryModules.films(),
                    StoryController::questKeysOf, pqd::isQuestCompleted, pqd::isQuestAccepted);
            next = pick == null ? null : pick.questKey();
        }
        CompoundTag story = player.getPersistentData().m_128469_("dmzsparking_story");
        String held = story.m_128461_("quest");
        boolean heldOpen = false;
        // FAILED counts as open, like ACCEPTED, so a failed held quest still keeps the member on
        // his own way.
        if (pqd != null && !held.isEmpty()) {
            PlayerQuestData.QuestStatus status = pqd.getQuestStatus(held);
            heldOpen = status == PlayerQuestData.QuestStatus.ACCEPTED
                    || status == PlayerQuestData.QuestStatus.FAILED;
        }
        // prologueDone comes from PrologueState.storyOpen on the same record that decided driven.
        return new Side(player.m_20148_(), pause, PrologueState.storyOpen(record), driven,
                next, held, heldOpen, story.m_128461_("heldBy"));
    }

    /**
     * Builds fresh snapshots of both players on every call.
     */
    static boolean follows(ServerPlayer leader, ServerPlayer member) {
        return decide(side(leader), side(member)) == StoryProgress.Lead.FOLLOW;
    }

    /**
     * Any status other than NOT_STARTED counts, completed included. Unlike side(), this stats
     * lookup is not wrapped in a try.
     */
    static boolean dmzHolds(ServerPlayer player, String questKey) {
        if (player == null || questKey == null || questKey.isEmpty()) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        return pqd != null && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.NOT_STARTED;
    }

    /**
     * Able, unpaused side with no held quest, differing only by id and next key.
     */
    private static Side s(UUID id, String next) {
        return new Side(id, null, true, true, next, "", false, "");
    }

    /**
     * Collects the real problems found with Fault.NONE, then checks that the self-checks
     * themselves can see failures.
     */
    public static List<String> check() {
        List<String> out = new ArrayList<>(judge(Fault.NONE));
        for (Fault fault : Fault.values()) {
            // Each non-NONE fault must break at least one judge expectation; a fault that leaves
            // judge empty means the check cannot see it.
            if (fault != Fault.NONE && judge(fault).isEmpty()) {
                out.add("the counter-example " + fault + " is not caught - the party check is blind to it");
            }
        }
        // The naive append must produce a double credit that judgeCredit reports.
        if (judgeCredit(true).isEmpty()) {
            out.add("a resolve that is not add-once is not caught - a double credit would pass");
        }
        out.addAll(judgeSessions(false));
        // Keeping a paused leader as controller must make judgeSessions report.
        if (judgeSessions(true).isEmpty()) {
            out.add("a session that keeps a paused controller is not caught - it could hold the others for good");
        }
        return out;
    }

    /**
     * Runs fixed party scenarios through decide, sameStep and the mirror helpers, adding a message
     * for each broken expectation.
     */
    static List<String> judge(Fault fault) {
        List<String> out = new ArrayList<>();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Side leader = s(a, "saiyan_saga:8");
        if (decide(leader, s(b, "saiyan_saga:8"), fault) != StoryProgress.Lead.FOLLOW) {
            out.add("two players at the same next quest do not play the scene together");
        }
        if (decide(leader, s(b, "saiyan_saga:3"), fault) != StoryProgress.Lead.OWN_WAY
                || decide(leader, s(b, "saiyan_saga:9"), fault) != StoryProgress.Lead.OWN_WAY) {
            out.add("the leader drags a member of another quest step into his scene (behind or ahead)");
        }
        Side pausedLeader = new Side(a, "DragonMineZ is still loading this character",
                true, true, "saiyan_saga:8", "", false, "");
        Side pausedMember = new Side(b, "no character", true, true, "saiyan_saga:8", "", false, "");
        if (decide(pausedLeader, s(b, "saiyan_saga:8"), fault) != StoryProgress.Lead.OWN_WAY
                || decide(leader, pausedMember, fault) != StoryProgress.Lead.OWN_WAY) {
            out.add("a paused participant leads or is led - the others would wait for him");
        }
        Side bestand = new Side(b, null, true, false, "saiyan_saga:8", "", false, "");
        Side bestandLeader = new Side(a, null, true, false, "saiyan_saga:8", "", false, "");
        Side inPrologue = new Side(b, null, false, true, "saiyan_saga:8", "", false, "");
        if (decide(leader, bestand, fault) != StoryProgress.Lead.OWN_WAY
                || decide(bestandLeader, s(b, "saiyan_saga:8"), fault) != StoryProgress.Lead.OWN_WAY
                || decide(leader, inPrologue, fault) != StoryProgress.Lead.OWN_WAY) {
            out.add("a BESTAND figure follows a NEW leader, a BESTAND leader runs a NEW member, "
                    + "or a prologue player is led");
        }
        Side ownQuest = new Side(b, null, true, true, "saiyan_saga:8", "saiyan_saga:8", true, b.toString());
        Side leaderHolds = new Side(a, null, true, true, "saiyan_saga:8", "saiyan_saga:8", true, a.toString());
        if (decide(leader, ownQuest, fault) != StoryProgress.Lead.OWN_WAY
                || decide(leaderHolds, ownQuest, fault) != StoryProgress.Lead.OWN_WAY) {
            out.add("a member's own accepted quest is taken over by the leader's scene");
        }
        // Leader change mid-scene: old is neither player's id. Because heldBy is old for both, the
        // member does not hold his own quest and must follow. An empty legacy heldBy must also
        // follow.
        UUID old = UUID.randomUUID();
        Side newLeader = new Side(a, null, true, true, "saiyan_saga:8",
                "saiyan_saga:8", true, old.toString());
        Side mirrored = new Side(b, null, true, true, "saiyan_saga:8",
                "saiyan_saga:8", true, old.toString());
        Side legacyMirror = new Side(b, null, true, true, "saiyan_saga:8",
                "saiyan_saga:8", true, "");
        if (decide(newLeader, mirrored, fault) != StoryProgress.Lead.FOLLOW
                || decide(newLeader, legacyMirror, fault) != StoryProgress.Lead.FOLLOW) {
            out.add("a leader change in the middle of a scene splits members who hold the same quest");
        }
        // heldOpen is false here, so the member's own heldBy does not stop him following the
        // leader at saiyan_saga:9.
        Side doneHeld = new Side(b, null, true, true, "saiyan_saga:9",
                "saiyan_saga:8", false, b.toString());
        if (decide(s(a, "saiyan_saga:9"), doneHeld, fault) != StoryProgress.Lead.FOLLOW) {
            out.add("a member whose held quest is already completed counts as holding his own quest");
        }
        if (decide(null, s(b, "saiyan_saga:8"), fault) != StoryProgress.Lead.OWN_WAY
                || decide(leader, s(b, null), fault) != StoryProgress.Lead.OWN_WAY) {
            out.add("a member follows an offline leader, or a member without a next quest follows");
        }
        if (!sameStep(leader, s(b, "saiyan_saga:8")) || sameStep(leader, s(b, "saiyan_saga:3"))
                || sameStep(pausedLeader, s(b, "saiyan_saga:8"))) {
            out.add("the session's members are not exactly the able players at the controller's step");
        }
        if (!mirrorsHeld(StoryProgress.Lead.FOLLOW) || mirrorsHeld(StoryProgress.Lead.OWN_WAY)
                || !mirrorsHistory(StoryProgress.Lead.FOLLOW, true, fault)
                || mirrorsHistory(StoryProgress.Lead.FOLLOW, false, fault)
                || mirrorsHistory(StoryProgress.Lead.OWN_WAY, true, fault)) {
            out.add("the held quest or the scene history reaches a member who does not follow, "
                    + "or one DragonMineZ did not take along");
        }
        // Passing the fault lets RESOLVE_WITHOUT_DMZ be caught through the credit checks.
        out.addAll(judgeCredit(false, fault));
        return out;
    }

    static List<String> judgeCredit(boolean naiveResolve) {
        return judgeCredit(naiveResolve, Fault.NONE);
    }

    /**
     * near stands for a follower DragonMineZ completed, far for one it did not, and other for a
     * member on his own way. With naiveResolve false, each must end with the token exactly once,
     * never and never.
     */
    static List<String> judgeCredit(boolean naiveResolve, Fault fault) {
        List<String> out = new ArrayList<>();
        String token = "raditz_resolved";
        CompoundTag near = new CompoundTag();
        CompoundTag far = new CompoundTag();
        CompoundTag other = new CompoundTag();
        UUID nearId = UUID.randomUUID();
        UUID farId = UUID.randomUUID();
        // Resolves the token into each id StoryProgress.credited returns with near as the
        // completer; far must still end at zero.
        for (UUID credited : StoryProgress.credited(nearId, List.of(nearId, farId))) {
            resolveInto(credited.equals(nearId) ? near : far, token, naiveResolve);
        }
        // near can be resolved a second time here, so only an add-once resolve keeps its count at
        // one.
        if (resolvesOnClear(StoryProgress.Lead.FOLLOW, true, fault)) resolveInto(near, token, naiveResolve);
        if (resolvesOnClear(StoryProgress.Lead.FOLLOW, false, fault)) resolveInto(far, token, naiveResolve);
        if (resolvesOnClear(StoryProgress.Lead.OWN_WAY, true, fault)) resolveInto(other, token, naiveResolve);
        if (count(near, token) != 1) {
            out.add("a completed follower holds the token " + count(near, token) + " times - a double credit");
        }
        if (count(far, token) != 0 || count(other, token) != 0) {
            out.add("a member DragonMineZ did not complete for (far, or another step) got the token - an unjustified credit");
        }
        CompoundTag seen = new CompoundTag();
        StoryProgress.observe(seen, "saiyan_saga:1");
        // A second observe of the same key must return false and leave the observed list at one
        // entry.
        if (StoryProgress.observe(seen, "saiyan_saga:1")
                || seen.m_128437_("observed", 8).size() != 1) {
            out.add("a live completion is observed twice");
        }
        return out;
    }

    // The naive form appends without checking, so a double resolve shows up in the count.
    private static void resolveInto(CompoundTag record, String token, boolean naive) {
        if (naive) {
            // Reads the resolved string list (tag type 8), appends the token and writes the list
            // back, so repeated calls add duplicates.
            ListTag list = record.m_128437_("resolved", 8);
            list.add(StringTag.m_129297_(token));
            record.m_128365_("resolved", list);
        } else {
            PrologueState.resolve(record, token);
        }
    }

    /**
     * Counts entries equal to token; a missing list counts as zero.
     */
    private static int count(CompoundTag record, String token) {
        int n = 0;
        ListTag list = record.m_128437_("resolved", 8);
        for (int i = 0; i < list.size(); i++) {
            if (token.equals(list.m_128778_(i))) n++;
        }
        return n;
    }

    /**
     * Checks StageSession behaviour. keepPaused true makes the membership filter keep the paused
     * leader, and that case must fail the first expectation.
     */
    static List<String> judgeSessions(boolean keepPaused) {
        List<String> out = new ArrayList<>();
        UUID leader = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        Set<UUID> online = Set.of(leader, member);
        Set<UUID> paused = Set.of(leader);
        StageSession session = new StageSession("probe");
        session.fight(leader, List.of(leader, member), 0L);
        // The filter admits online ids that are not paused; with the leader paused, control must
        // pass to member.
        session.refreshMembers(id -> online.contains(id) && (keepPaused || !paused.contains(id)),
                id -> List.of(id), id -> id);
        if (!member.equals(session.controller())) {
            out.add("a paused controller keeps the session - the others cannot have their enemy brought back");
        }
        StageSession gone = new StageSession("probe");
        gone.fight(leader, List.of(leader, member), 0L);
        if (!gone.freeIfNobodyLeft(List.of())
                || gone.state() != StageSession.State.FREE) {
            out.add("a fight whose members all left is not free at once");
        }
        StageSession reserved = new StageSession("probe");
        reserved.reserve(leader, List.of(leader), 0L);
        // A reservation made at tick 0 must still hold at 1199 and lapse at 1200.
        if (reserved.reservationExpired(1199L) || !reserved.reservationExpired(1200L)) {
            out.add("a reservation does not lapse after its time");
        }
        StageSession idle = new StageSession("probe");
        idle.fight(leader, List.of(leader), 0L);
        if (idle.abandoned(1199L) || !idle.abandoned(1200L)) {
            out.add("a fight nobody attends is not abandoned after its time");
        }
        StageSession twice = new StageSession("probe");
        // Both calls fall in tick 5. The second must return false and leave the controller and
        // session id unchanged.
        boolean first = twice.fight(leader, List.of(leader, member), 5L);
        UUID sessionId = twice.sessionId();
        boolean second = twice.fight(member, List.of(member), 5L);
        if (!first || second || !leader.equals(twice.controller())
                || !sessionId.equals(twice.sessionId())) {
            out.add("a second request in the same tick takes over or restarts a running fight");
        }
        return out;
    }
}
