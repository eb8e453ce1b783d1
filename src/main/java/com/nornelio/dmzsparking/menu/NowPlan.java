package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What the Story page shows, as data: which cards appear, in which order,
 * and whether the bar pulls toward the story, waits, or stays out of it.
 */
public final class NowPlan {

    public enum Card { INVITE, PROLOGUE, DIFFICULTY, STORY, ARENA, GET_STRONGER,
                       SIDE_QUESTS, STORY_WAITING, AROUND_YOU }

    public enum Pull { ACT, WAIT, NONE }

    public enum Line { TOURNAMENT_SIGNUP, TOURNAMENT_RUNNING, LOBBIES, PARTY_ONLINE }

    /**
     * pull checks ACTS before WAITS, so a reason in both sets acts.
     */
    static final Set<String> ACTS = Set.of(
            "ACTIVE", "CHECKPOINT", "RESERVED", "RESERVED_SCENE", "LOST_INTEREST",
            "INCOMING", "APPROACHING", "UNSAFE", "TRAIL_FAINT", "TRAVEL",
            "QUEUED", "SCENE_CLEARING", "REQUIREMENTS", "MANUAL_START",
            "MANUAL_BLOCKED", "MANUAL_RESUMMON", "STRUCTURE_MISSING", "SCENE",
            "TALK_PAUSED");

    static final Set<String> WAITS = Set.of(
            "PREREQUISITE", "ERA", "WORLD", "NOT_DRIVEN", "STAGE_UNKNOWN",
            "BACKING_OFF", "SEARCH_EXHAUSTED", "BIOME_MISSING", "ON_ITS_WAY",
            "SEARCHING_SITE", "SEARCHING_TRAIL", "AMBIENT_SEARCHING",
            "PREVIOUS_INCOMPLETE", "GROUND_TORN", "NOT_TAKEN_OVER");

    /** Pulls only with a visible target, or when the wait can be skipped. */
    static final Set<String> CONDITIONAL = Set.of("PARTY_MEMBER", "SCHEDULED");

    /** Steered by its own card; the Story row adds nothing. */
    static final Set<String> OWN_CARD = Set.of("PROLOGUE_PENDING", "DIFFICULTY");

    /** No story to pull toward. */
    static final Set<String> NO_STORY = Set.of("STORY_OVER", "CLASSIC_MODE", "NO_CHARACTER");

    public record Facts(
            boolean dynamic,
            String reason,
            boolean hasTarget,
            boolean canSkip,
            boolean invitePending,
            boolean classicQuest,
            int levelGap,
            boolean canRaiseStat,
            int sideActive,
            int sideClaimable,
            String arenaState,
            String tournamentPhase,
            boolean tournamentEntrant,
            int openLobbies,
            int partyOnline
    ) {}

    private NowPlan() {}

    /**
     * Only reasons in one of the five sets are known. pull treats any other non-empty reason as
     * WAIT.
     */
    public static boolean knows(String reason) {
        return ACTS.contains(reason) || WAITS.contains(reason)
                || CONDITIONAL.contains(reason) || OWN_CARD.contains(reason)
                || NO_STORY.contains(reason);
    }

    /**
     * What the bar does in that state. The reason alone is not enough:
     * "a party member needs a target" pulls when one is visible and waits
     * when it is not. Unknown reasons wait.
     */
    public static Pull pull(String reason, boolean hasTarget, boolean canSkip) {
        // A null reason counts as empty and yields NONE.
        String r = reason == null ? "" : reason;
        if (ACTS.contains(r)) return Pull.ACT;
        // The two conditional reasons are decided here, before WAITS is consulted.
        if ("PARTY_MEMBER".equals(r)) return hasTarget ? Pull.ACT : Pull.WAIT;
        if ("SCHEDULED".equals(r)) return canSkip ? Pull.ACT : Pull.WAIT;
        if (WAITS.contains(r)) return Pull.WAIT;
        if (r.isEmpty() || NO_STORY.contains(r) || OWN_CARD.contains(r)) return Pull.NONE;
        return Pull.WAIT;
    }

    /** Order is priority: what blocks the whole page comes first. */
    public static List<Card> plan(Facts f) {
        List<Card> cards = new ArrayList<>();
        // The invite always comes first when pending.
        if (f.invitePending()) cards.add(Card.INVITE);

        Pull pull = Pull.NONE;
        if (f.dynamic()) {
            String reason = f.reason() == null ? "" : f.reason();
            // These two reasons get their own card and leave pull at NONE, so STORY_WAITING never
            // follows them.
            if ("PROLOGUE_PENDING".equals(reason)) {
                cards.add(Card.PROLOGUE);
            } else if ("DIFFICULTY".equals(reason)) {
                cards.add(Card.DIFFICULTY);
            } else {
                pull = pull(reason, f.hasTarget(), f.canSkip());
                if (pull == Pull.ACT) cards.add(Card.STORY);
            }
        } else if (f.classicQuest()) {
            // A classic quest shows STORY without a pull, so it never adds STORY_WAITING.
            cards.add(Card.STORY);
        }

        // Any arena state but FREE, or a live tournament this player entered.
        String arena = f.arenaState() == null ? "" : f.arenaState();
        // && binds tighter than ||. The test is (state set and not FREE) or (entrant and live
        // phase).
        if (!arena.isEmpty() && !"FREE".equals(arena)
                || f.tournamentEntrant() && isLive(f.tournamentPhase())) {
            cards.add(Card.ARENA);
        }

        boolean main = cards.contains(Card.STORY) || cards.contains(Card.PROLOGUE)
                || cards.contains(Card.DIFFICULTY) || cards.contains(Card.ARENA);
        // With no main card, GET_STRONGER is always added, so plan never returns an empty list.
        if (f.levelGap() > 0 || f.canRaiseStat() || !main) cards.add(Card.GET_STRONGER);

        if (f.sideActive() > 0 || f.sideClaimable() > 0) cards.add(Card.SIDE_QUESTS);

        // Waiting comes after side quests, below everything actionable.
        if (pull == Pull.WAIT) cards.add(Card.STORY_WAITING);

        // Closing card of the page, only when there is something around.
        if (!aroundYou(f).isEmpty()) cards.add(Card.AROUND_YOU);
        return cards;
    }

    /**
     * What goes on around the player: a tournament they have not entered,
     * open lobbies while they are not in one, and party members online.
     */
    public static List<Line> aroundYou(Facts f) {
        List<Line> lines = new ArrayList<>();
        String phase = f.tournamentPhase() == null ? "" : f.tournamentPhase();
        // An entrant's live tournament shows through ARENA instead. PAUSED and HELD phases add no
        // line here.
        if (!f.tournamentEntrant()) {
            if ("SIGNUP".equals(phase)) lines.add(Line.TOURNAMENT_SIGNUP);
            else if ("RUNNING".equals(phase)) lines.add(Line.TOURNAMENT_RUNNING);
        }
        // A null arena state is not LOBBY, so lobbies still show.
        if (f.openLobbies() > 0 && !"LOBBY".equals(f.arenaState())) lines.add(Line.LOBBIES);
        if (f.partyOnline() > 0) lines.add(Line.PARTY_ONLINE);
        return lines;
    }

    /**
     * A null phase is not live.
     */
    static boolean isLive(String phase) {
        return "SIGNUP".equals(phase) || "RUNNING".equals(phase)
                || "PAUSED".equals(phase) || "HELD".equals(phase);
    }
}
