package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Bookkeeping on a player's story progress that does not depend on live world state.
 *
 * <p>{@link #selfTest} checks these rules against the event table; {@link WorldArrivals} is
 * checked there as well.
 */
public final class StoryProgress {
    public static final String OBSERVED = "observed";
    public static final String START = "storyStart";
    public static final String START_WHY = "storyStartWhy";

    /** How a scene stands for one player. */
    public enum Origin {
        /** was played by themselves. */
        PLAYED,
        /** the quest that closes it was finished on the outside. */
        CARRIED,
        /** still open. */
        OPEN
    }

    private StoryProgress() {}

    /**
     * How the event stands for a player: played by its token, carried by a completed closing
     * quest, or open.
     */
    public static Origin origin(StoryEvent event, Set<String> playedTokens,
                                Predicate<String> dmzQuestCompleted) {
        // Played wins over carried, so a scene that was played and also had its closing quest
        // finished counts as PLAYED, and carried() leaves its token out.
        if (playedTokens.contains(event.resolvedToken())) { return Origin.PLAYED; }
        String quest = event.closingQuest();
        // An event with an empty closing quest, such as a world arrival, is never carried, and the
        // predicate is not even asked.
        if (!quest.isEmpty() && dmzQuestCompleted.test(quest)) { return Origin.CARRIED; }
        return Origin.OPEN;
    }

    /** Tokens that came about without being played. */
    public static Set<String> carried(Collection<StoryEvent> events, Set<String> playedTokens,
                                      Predicate<String> dmzQuestCompleted) {
        // Keeps the event table's order and collapses duplicate tokens.
        Set<String> out = new LinkedHashSet<>();
        for (StoryEvent event : events) {
            if (origin(event, playedTokens, dmzQuestCompleted) == Origin.CARRIED) {
                out.add(event.resolvedToken());
            }
        }
        return out;
    }

    /**
     * The era one stands in.
     *
     * <p>The stored era is the beginning. A carried scene can move it forward, never back; an
     * unknown era stays unknown.
     */
    public static Era effectiveEra(Era stored, Collection<StoryEvent> events, Set<String> carried) {
        // A null or UNKNOWN stored era stays UNKNOWN even when carried events name an era.
        if (stored == null || stored == Era.UNKNOWN) { return Era.UNKNOWN; }
        Era era = stored;
        for (StoryEvent event : events) {
            Era sets = event.setsPersonalEra();
            // Only carried tokens count here. Played scenes are reflected in the stored era
            // already, so passing the played set leaves the era unchanged.
            if (sets == null || sets == Era.UNKNOWN || !carried.contains(event.resolvedToken())) { continue; }
            // This relies on Era being declared in story order. The result is the latest era among
            // the carried events, whatever their order; for example, a stored NAMEK_CONFLICT with
            // a carried SAIYAN_INVASION stays NAMEK_CONFLICT.
            if (sets.ordinal() > era.ordinal()) { era = sets; }
        }
        return era;
    }

    /** Whether a scene may be planned: not once its token is already there. */
    public static boolean mayPlan(StoryEvent event, Set<String> writtenTokens) {
        // Planning is refused for a token that is already written, so a scene is never planned
        // twice.
        return !writtenTokens.contains(event.resolvedToken());
    }

    /**
     * Whether a scene is due now because of the quest just finished.
     *
     * <p>{@code seenLive} keeps a live completion apart from one carried from the outside: only the
     * live one fires the trigger.
     */
    public static boolean triggeredBy(String triggerQuestKey, String completedQuestKey, boolean seenLive) {
        // A null or empty trigger never fires, even against an equal completed key. With seenLive
        // false the completion was carried, and that never fires.
        return seenLive && triggerQuestKey != null && !triggerQuestKey.isEmpty()
            && triggerQuestKey.equals(completedQuestKey);
    }

    /**
     * World arrivals with an {@code afterQuest} that are already history for the player: a scene
     * that requires the arrival has its first quest completed.
     */
    public static Set<String> pastArrivals(Collection<StoryEvent> events, Predicate<String> dmzQuestCompleted) {
        Set<String> out = new LinkedHashSet<>();
        for (StoryEvent arrival : events) {
            // Only world arrivals that wait for a quest can become past this way.
            if (arrival.kind() != StoryEvent.Kind.WORLD_ARRIVAL || arrival.afterQuest().isEmpty()) { continue; }
            // a scene follows this arrival when it lists the arrival among its required events.
            // Once that scene's first quest is done, the arrival has nothing more to wait for.
            for (StoryEvent next : events) {
                if (!next.requiredEvents().contains(arrival.resolvedToken())) { continue; }
                // One follower with a completed first quest is enough. In the self-test the
                // arrival is past once saiyan_saga:8 is done, but not with only saiyan_saga:7.
                if (!next.firstQuest().isEmpty() && dmzQuestCompleted.test(next.firstQuest())) {
                    out.add(arrival.resolvedToken());
                    // The token is added once; further followers add nothing.
                    break;
                }
            }
        }
        return out;
    }

    /**
     * What holds an event that waits for a quest, as far as this player is concerned.
     *
     * @return the quest it is waiting on, a reason once its token is already there, or null once
     *         it may be planned.
     */
    public static String afterQuestHold(StoryEvent event, Set<String> writtenTokens,
                                        Predicate<String> dmzQuestCompleted) {
        // Without an afterQuest nothing holds the event.
        if (event.afterQuest().isEmpty()) { return null; }
        // The written-token check comes first. A past arrival therefore reports a reason even
        // though its quest is done, and does not read as free to plan.
        if (writtenTokens.contains(event.resolvedToken())) {
            return event.id() + " is past for this player";
        }
        // While the quest is not completed, the quest key itself is the hold.
        return dmzQuestCompleted.test(event.afterQuest()) ? null : event.afterQuest();
    }

    /** Whether the next scene's first quest is the player's next quest. */
    public static boolean namesTheWay(String nextSceneFirstQuest, String playerNextQuest) {
        // Empty or null keys never name the way, even when both are empty.
        return nextSceneFirstQuest != null && !nextSceneFirstQuest.isEmpty()
            && nextSceneFirstQuest.equals(playerNextQuest);
    }

    /** Where a figure stands after the start decision. */
    public enum Start {
        /** not decided yet - the prologue is not done. */
        PENDING,
        /** properly started: the prologue is done and there is no progress beyond Classic. */
        NEW,
        /** progress beyond Classic, or a LEGACY prologue; led from where it stands. */
        BESTAND,
        /** started again for testing. */
        TEST
    }

    /**
     * Start of the figure from DragonMineZ' prologue stage.
     *
     * @param beyondClassic whether the figure has progress beyond Classic.
     */
    public static Start classify(String prologueStage, boolean beyondClassic) {
        // a LEGACY prologue is never a fresh start.
        if ("LEGACY".equals(prologueStage)) { return Start.BESTAND; }
        // Any stage other than DONE or LEGACY, for example ACTIVE or WAITING_FOR_CONTENT, stays
        // PENDING whatever beyondClassic says.
        if (!"DONE".equals(prologueStage)) { return Start.PENDING; }
        return beyondClassic ? Start.BESTAND : Start.NEW;
    }

    /**
     * The stored start decision. No decision reads as {@link Start#PENDING}; a stored
     * {@code PENDING} or a value that is not known reads as {@link Start#BESTAND}.
     */
    public static Start stored(CompoundTag record) {
        // A missing record or a missing key means no decision yet. This is the same test decided()
        // makes, so the two always agree.
        if (record == null || !record.m_128441_(START)) { return Start.PENDING; }
        try {
            // valueOf matches names exactly and throws on anything unknown.
            Start start = Start.valueOf(record.m_128461_(START));
            // A stored PENDING reads as BESTAND, so once a decision is stored, stored() never
            // returns PENDING.
            return start == Start.PENDING ? Start.BESTAND : start;
        } catch (IllegalArgumentException unknown) {
            // A value this enum does not know reads as BESTAND, never as driven.
            return Start.BESTAND;
        }
    }

    /** Whether a start decision is stored, so {@link #stored} is not {@link Start#PENDING}. */
    public static boolean decided(CompoundTag record) {
        return record != null && record.m_128441_(START);
    }

    /**
     * The reason the quest row shows in the menu.
     *
     * <p>A {@code NOT_TAKEN_OVER} for an open quest becomes {@code MANUAL_START}, or {@code ACTIVE}
     * once it is accepted; every other reason passes unchanged.
     *
     * @param reason	the reason as reported.
     * @param hasQuest	whether there is a quest for the row.
     * @param accepted	whether that quest is accepted.
     * @param completed	whether that quest is completed.
     */
    public static String menuReason(String reason, boolean hasQuest, boolean accepted, boolean completed) {
        // Only NOT_TAKEN_OVER is ever rewritten. A row without a quest, or with a completed quest,
        // keeps it.
        if (!"NOT_TAKEN_OVER".equals(reason)) { return reason; }
        if (!hasQuest) { return reason; }
        if (completed) { return reason; }
        return accepted ? "ACTIVE" : "MANUAL_START";
    }

    /** Whether the story leads this figure: only NEW and TEST. */
    public static boolean driven(Start start) {
        // Only NEW and TEST are driven; BESTAND and PENDING are not.
        return start == Start.NEW || start == Start.TEST;
    }

    /**
     * Whether a started quest lies in a saga after the first one.
     *
     * @param sagaOrder	sagas in their order.
     * @param completed	known quests as {@code saga:index}.
     * @param lockedIn	whether that quest is not started.
     */
    public static boolean beyondFirst(java.util.List<String> sagaOrder, Collection<String> completed,
                                      java.util.function.Predicate<String> lockedIn) {
        for (String key : completed) {
            // The split is at the last colon, so "saiyan_saga:1" gives saga "saiyan_saga". A key
            // without a colon, or one that starts with a colon, gets saga "", which ranks -1
            // unless the order lists "".
            int colon = key.lastIndexOf(':');
            String saga = colon > 0 ? key.substring(0, colon) : "";
            int rank = sagaOrder.indexOf(saga);
            // rank 0 is the first saga itself; unknown sagas are -1.
            if (rank > 0 && !lockedIn.test(key)) { return true; }
        }
        return false;
    }

    /** Who the completion counts for: only the completing player, no credit for the party. */
    public static <T> java.util.List<T> credited(T completing, java.util.List<T> party) {
        // The party is ignored. A null completing player credits nobody and yields an empty,
        // unmodifiable list.
        return completing == null ? java.util.List.of() : java.util.List.of(completing);
    }

    /**
     * The record must not be null here, unlike in observe(). A record without the list reads as
     * having observed nothing.
     */
    public static boolean observed(CompoundTag record, String questKey) {
        ListTag list = record.m_128437_(OBSERVED, 8);
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).equals(questKey)) { return true; }
        }
        return false;
    }

    /**
     * Notes that a player watched a quest without playing it.
     *
     * <p>Idempotent: the record says whether, not how often.
     */
    public static boolean observe(CompoundTag record, String questKey) {
        // Returns true only when a new key was added. Null, empty or already-present keys leave
        // the record untouched and return false.
        if (record == null || questKey == null || questKey.isEmpty() || observed(record, questKey)) { return false; }
        // The list is put back under OBSERVED, so the key is present even when the record had no
        // list before; other keys are left alone.
        ListTag list = record.m_128437_(OBSERVED, 8);
        list.add(StringTag.m_129297_(questKey));
        record.m_128365_(OBSERVED, list);
        return true;
    }

    /** What a member does while somebody else leads: follow only when both have the same next quest. */
    public enum Lead { FOLLOW, OWN_WAY }

    public static Lead lead(String leaderNext, String memberNext) {
        // A null or empty leader quest never leads.
        return leaderNext != null && !leaderNext.isEmpty() && leaderNext.equals(memberNext)
            ? Lead.FOLLOW : Lead.OWN_WAY;
    }

    /** Checks the progress rules against the event table. The complaints come back empty when all hold. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        StoryEvent raditz = StoryEvents.byId("raditz_arrives");
        StoryEvent battlefield = StoryEvents.byId("saiyan_battlefield");
        StoryEvent wild = StoryEvents.byId("wilderness_training");
        StoryEvent arrival = StoryEvents.byId("saiyans_arrive");
        // Every check below dereferences these four records, so the test stops here with a single
        // complaint.
        if (raditz == null || battlefield == null || wild == null || arrival == null) {
            complaints.add("the event table lacks the records the progress rules are tested on");
            return complaints;
        }
        Collection<StoryEvent> all = StoryEvents.all();

        // Raditz is carried by a completed saiyan_saga:1, played by its token, or open.
        Predicate<String> raditzDone = key -> "saiyan_saga:1".equals(key);
        // No token is played, so any non-OPEN origin must come from a closing quest.
        Set<String> played = java.util.Set.of();
        Set<String> carried = carried(all, played, raditzDone);
        if (origin(raditz, played, raditzDone) != Origin.CARRIED
            || origin(raditz, java.util.Set.of("raditz_resolved"), raditzDone) != Origin.PLAYED
            || origin(raditz, played, key -> false) != Origin.OPEN
            || !carried.equals(java.util.Set.of("raditz_resolved"))
            // an arrival has no closing quest and is never carried.
            || origin(arrival, played, key -> true) != Origin.OPEN) {
            complaints.add("played, carried and open are not told apart (an arrival has no quest and is never carried)");
        }
        // a carried event moves the era forward only.
        if (effectiveEra(Era.PROLOGUE, all, carried) != Era.SAIYAN_INVASION
            || effectiveEra(Era.PROLOGUE, all, played) != Era.PROLOGUE
            || effectiveEra(Era.UNKNOWN, all, carried) != Era.UNKNOWN
            || effectiveEra(Era.NAMEK_CONFLICT, all, carried) != Era.NAMEK_CONFLICT) {
            complaints.add("a carried event does not move the era forward, moves it back, or makes an unknown era known");
        }
        // a token already there blocks planning again.
        if (mayPlan(raditz, java.util.Set.of("raditz_resolved")) || mayPlan(arrival, java.util.Set.of("saiyans_arrived"))
            || !mayPlan(arrival, java.util.Set.of("raditz_resolved"))) {
            complaints.add("an event whose token is there could be planned again, or an open one could not");
        }
        // a trigger fires only on a live completion of its own quest.
        if (triggeredBy("saiyan_saga:7", "saiyan_saga:7", false)
            || !triggeredBy("saiyan_saga:7", "saiyan_saga:7", true)
            || triggeredBy("saiyan_saga:7", "saiyan_saga:6", true)
            || triggeredBy("", "", true)) {
            complaints.add("a trigger fires on a carried completion, on another quest, or on nothing");
        }

        // A completion credits exactly the completing player - no credit for the party.
        UUID leader = UUID.randomUUID();
        UUID far = UUID.randomUUID();
        if (!credited(leader, java.util.List.of(leader, far)).equals(java.util.List.of(leader))
            || !credited(far, java.util.List.of(leader, far)).equals(java.util.List.of(far))
            || !credited(null, java.util.List.of(leader)).isEmpty()) {
            complaints.add("a completion credits somebody beside the completing player");
        }

        // The observed list is add-once and leaves the rest of the record alone.
        CompoundTag record = new CompoundTag();
        record.m_128359_("era", "PROLOGUE");
        boolean before = observed(record, "saiyan_saga:7");
        boolean first = observe(record, "saiyan_saga:7");
        boolean second = observe(record, "saiyan_saga:7");
        if (before || !first || second || !observed(record, "saiyan_saga:7")
            || record.m_128437_(OBSERVED, 8).size() != 1
            || !"PROLOGUE".equals(record.m_128461_("era")) || observe(record, "") || observe(null, "x")) {
            complaints.add("the observed list is not add-once, or a record without it is not read as empty");
        }

        // The Saiyans' landing waits for quest 7 and is history once quest 8 is done.
        Predicate<String> upToSix = key -> key.equals("saiyan_saga:6");
        Predicate<String> sevenDone = key -> key.equals("saiyan_saga:7");
        Predicate<String> eightDone = key -> key.equals("saiyan_saga:7") || key.equals("saiyan_saga:8");
        Set<String> pastAtEight = pastArrivals(all, eightDone);
        if (!"saiyan_saga:7".equals(arrival.afterQuest())
            || !"saiyan_saga:7".equals(afterQuestHold(arrival, java.util.Set.of(), upToSix))
            || afterQuestHold(arrival, java.util.Set.of(), sevenDone) != null
            || !pastArrivals(all, sevenDone).isEmpty()
            || !pastAtEight.equals(java.util.Set.of("saiyans_arrived"))
            || afterQuestHold(arrival, pastAtEight, eightDone) == null
            // an event without afterQuest is held by no quest
            || afterQuestHold(raditz, java.util.Set.of(), key -> false) != null
            // triggered by the live completion of quest 7 only
            || !triggeredBy(arrival.afterQuest(), "saiyan_saga:7", true)
            || triggeredBy(arrival.afterQuest(), "saiyan_saga:7", false)) {
            complaints.add("the Saiyans' landing does not wait for quest 7, plan on its completion, catch up only before 8, or stay history after 8");
        }
        // WorldArrivals agrees: the landing is past once quest 8 is done, not before.
        StoryEvent landing = StoryEvents.byId("saiyans_arrive");
        if (landing != null) {
            // Quest 7 alone must leave the landing current; quests 7 and 8 must make it past.
            PlayerQuestData seven = new PlayerQuestData();
            PlayerQuestData eight = new PlayerQuestData();
            seven.completeQuest("saiyan_saga:7");
            eight.completeQuest("saiyan_saga:7");
            eight.completeQuest("saiyan_saga:8");
            if (WorldArrivals.past(new CompoundTag(), seven, landing)
                || !WorldArrivals.past(new CompoundTag(), eight, landing)) {
                complaints.add("the Saiyans' landing still holds Nappa once Saibamen are done, or is history before they are");
            }
        }

        // A departing figure names only the player's next quest.
        if (namesTheWay("saiyan_saga:11", "saiyan_saga:10")
            || !namesTheWay("saiyan_saga:11", "saiyan_saga:11")
            || namesTheWay("", "")) {
            complaints.add("a departing figure names the way to a scene that is not the player's next quest");
        }

        // afterQuest on an IMMEDIATE record is refused.
        JsonObject immediate = JsonParser
            .parseString("{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"requiredEvents\":[],"
                + "\"trigger\":\"IMMEDIATE\",\"questKey\":\"saiyan_saga:3\",\"afterQuest\":\"saiyan_saga:2\"}")
            .getAsJsonObject();
        // A pod structure on an ambient event is refused.
        JsonObject podOnAmbient = JsonParser
            .parseString("{\"kind\":\"PERSONAL_AMBIENT\",\"scope\":\"PARTY\",\"requiredEvents\":[],"
                + "\"trigger\":\"IMMEDIATE\",\"questKey\":\"saiyan_saga:3\",\"podStructure\":\"dragonminez:vegeta_pod\"}")
            .getAsJsonObject();
        // Quiets the loader while it parses the two records that are meant to be rejected. The
        // finally block restores it even if parsing throws.
        StoryEvent.quiet(true);
        try {
            if (StoryEvent.parse("probe_after", immediate).accepted()
                || StoryEvent.parse("probe_pod", podOnAmbient).accepted()) {
                complaints.add("the loader accepts afterQuest on an unscheduled record or a pod structure outside a two-pod arrival");
            }
        } finally {
            StoryEvent.quiet(false);
        }

        // Progress beyond the first saga tells a taken-over figure from a new start.
        java.util.List<String> order = java.util.List.of("classic_saga", "saiyan_saga", "frieza_saga");
        // Reports every quest as locked in, that is, not started, so no key can count.
        Predicate<String> nothing = key -> true;
        // Only saiyan_saga:1 counts as started.
        Predicate<String> raditzStarted = key -> !key.equals("saiyan_saga:1");
        // a started saiyan_saga:1 counts as beyond Classic.
        boolean migrated = beyondFirst(order, java.util.List.of("classic_saga:1", "saiyan_saga:1"), raditzStarted);
        // a stored decision is read back; an unknown value reads as BESTAND.
        CompoundTag decided = new CompoundTag();
        decided.m_128359_(START, Start.NEW.name());
        CompoundTag strange = new CompoundTag();
        // A name this enum does not know must read as BESTAND.
        strange.m_128359_(START, "SOMETHING_NEWER");
        if (classify("DONE", false) != Start.NEW
            || classify("DONE", true) != Start.BESTAND
            // a LEGACY prologue is never a fresh start.
            || classify("LEGACY", false) != Start.BESTAND
            || classify("ACTIVE", false) != Start.PENDING
            || classify("WAITING_FOR_CONTENT", true) != Start.PENDING
            || !migrated
            || beyondFirst(order, java.util.List.of("classic_saga:30", "movies_saga:2"), key -> false)
            // a quest that is not started does not count.
            || beyondFirst(order, java.util.List.of("saiyan_saga:1"), nothing)
            || stored(new CompoundTag()) != Start.PENDING
            || stored(decided) != Start.NEW
            || stored(strange) != Start.BESTAND
            || !driven(Start.NEW) || !driven(Start.TEST)
            // BESTAND and PENDING are not driven.
            || driven(Start.BESTAND) || driven(Start.PENDING)) {
            complaints.add("a figure is taken over that has progress beyond Classic or came before the prologue, or a new one is not");
        }
        // NOT_TAKEN_OVER with an open quest shows START, or ACTIVE once accepted.
        if (!"MANUAL_START".equals(menuReason("NOT_TAKEN_OVER", true, false, false))
            || !"ACTIVE".equals(menuReason("NOT_TAKEN_OVER", true, true, false))
            || !"NOT_TAKEN_OVER".equals(menuReason("NOT_TAKEN_OVER", true, false, true))
            || !"NOT_TAKEN_OVER".equals(menuReason("NOT_TAKEN_OVER", false, false, false))
            // other reasons pass unchanged
            || !"PROLOGUE_PENDING".equals(menuReason("PROLOGUE_PENDING", true, false, false))
            || !"SCHEDULED".equals(menuReason("SCHEDULED", true, false, false))) {
            complaints.add("a figure DragonMineZ' tree runs gets no START for its next quest in the menu, or another reason is read differently");
        }
        // A TEST decision survives a repaired LEGACY prologue; a LEGACY figure without a
        // decision stays BESTAND.
        CompoundTag waiting = new CompoundTag();
        PrologueState.waitForContent(waiting, "namekian", "namek");
        PrologueState.repairLegacy(waiting, "namekian");
        // The test expects this record to hold no decision, so it is taken before START is written
        // below.
        CompoundTag legacyOnly = waiting.m_6426_(); // a LEGACY figure without a decision
        waiting.m_128359_(START, Start.TEST.name());
        // A second repair must keep the stored TEST decision, and the stage must stay LEGACY.
        PrologueState.repairLegacy(waiting, "namekian"); // the decision survives a second repair
        String stage = PrologueState.stage(waiting).name();
        if (!"LEGACY".equals(stage) || !decided(waiting) || stored(waiting) != Start.TEST
            || !driven(stored(waiting))
            || decided(legacyOnly) || classify(PrologueState.stage(legacyOnly).name(), false) != Start.BESTAND) {
            complaints.add("a test-started figure would be read as BESTAND through its repaired prologue, or a LEGACY one without a decision as driven");
        }
        // A member follows only when the leader's next quest is theirs too.
        if (lead("saiyan_saga:8", "saiyan_saga:8") != Lead.FOLLOW
            || lead("saiyan_saga:8", "saiyan_saga:3") != Lead.OWN_WAY
            || lead(null, null) != Lead.OWN_WAY) {
            complaints.add("the proposed lead rule (same next quest follows) does not hold");
        }
        return complaints;
    }
}
