package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Skipping a personal wait: a SCHEDULED event counted on its owner's active time may be brought
 * forward to now, by the one who drives the story, while the world rule allowPersonalWaitSkip is
 * on. Only the wait goes: every other gate of the event (events before it, era, planets) still
 * holds. All of it is pure, so the rule can be checked without a world.
 */
public final class Skip {
    private Skip() {}

    /** The answer to a skip, checked in this order; the first that applies decides. */
    public enum Outcome {
        /** The wait is over now. */
        OK,
        /** The world rule allowPersonalWaitSkip is off. */
        RULE_OFF,
        /** A party member follows; only the leader drives the story. */
        NOT_LEADER,
        /** Nothing scheduled is ahead, or its wait has not begun. */
        NOT_SCHEDULED,
        /** The wait runs on the server clock, the same for everyone; it is nobody's to skip. */
        WRONG_CLOCK,
        /** The event's other gates are still closed; skipping the wait would not open it. */
        PREREQUISITES,
        /** The wait has already run out. */
        ALREADY_DUE
    }

    /**
     * Whether the wait for {@code event} may be skipped now.
     *
     * @param scheduledAt when the wait began on the event's clock, {@code null} when it has not
     * @param now the event's clock now
     */
    public static Outcome allowed(boolean ruleOn, boolean driver, StoryEvent event, Set<String> doneEvents,
                                  Era era, Function<String, GalaxyState.PlanetState> planet,
                                  Long scheduledAt, long now) {
        if (!ruleOn) return Outcome.RULE_OFF;
        if (!driver) return Outcome.NOT_LEADER;
        if (event == null || event.trigger() != StoryEvent.Trigger.SCHEDULED || scheduledAt == null) {
            return Outcome.NOT_SCHEDULED;
        }
        // A missing clock counts as the owner's, as everywhere in the controller.
        StoryEvent.Clock clock = event.clock() == null ? StoryEvent.Clock.OWNER_ACTIVE : event.clock();
        if (clock != StoryEvent.Clock.OWNER_ACTIVE) return Outcome.WRONG_CLOCK;
        Prerequisites.Gate gate = Prerequisites.check(event, doneEvents, era, planet, scheduledAt, now);
        // SCHEDULED is the wait itself; OPEN means it has run out. Anything else is another gate.
        if (gate.outcome() == Prerequisites.Outcome.OPEN) return Outcome.ALREADY_DUE;
        if (gate.outcome() != Prerequisites.Outcome.SCHEDULED) return Outcome.PREREQUISITES;
        return Outcome.OK;
    }

    /** The line the player reads for an answer. */
    public static String line(Outcome outcome) {
        // The switch covers every outcome, so a new one will not compile until it has its line.
        return switch (outcome) {
            case OK -> "The wait is over - the story goes on now.";
            case RULE_OFF -> "This server has turned skipping the wait off.";
            case NOT_LEADER -> "Only your party's leader can skip the wait.";
            case NOT_SCHEDULED -> "There is no wait to skip right now.";
            case WRONG_CLOCK -> "This wait runs on the server's clock for everyone - it cannot be skipped.";
            case PREREQUISITES -> "Skipping would not help yet - something else has to happen first.";
            case ALREADY_DUE -> "The wait is already over - the story comes in a moment.";
        };
    }

    /** The start of the wait that makes it run out at {@code now}. */
    public static long dueNowAt(StoryEvent event, long now) {
        return now - event.delay();
    }

    /** The wait as the status shows it: the event's name and the time left, like "saiyans arrive in 1:30". */
    public static String waitDetail(StoryEvent event, long secondsLeft) {
        String name = event == null ? "the next event" : event.id().replace('_', ' ');
        return name + " in " + clock(Math.max(0L, secondsLeft));
    }

    /** m:ss, or h:mm:ss from an hour on. */
    static String clock(long seconds) {
        long h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * What a waiting player is told about skipping: that he can (and how), that only his leader
     * can, or that the server has turned it off. Empty when there is nothing to say. The rule's
     * key is an operator's word and never shown here.
     */
    public static String hint(boolean canSkip, boolean follows, String leader, boolean ruleOn) {
        if (canSkip) return "Too long? Press SKIP THE WAIT in the menu (or /dmzsparking story skip).";
        if (!ruleOn) return "The server has turned skipping off.";
        if (follows) return "Only " + leader + " can skip this wait.";
        return "";
    }

    /**
     * Whether the world rule is on. It is on by default; only an off that an operator decided
     * (chronicled) turns it off, so an old world's stored default does not.
     */
    public static boolean ruleOn(Boolean value, boolean decided) {
        return !(Boolean.FALSE.equals(value) && decided);
    }
}
