package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.story.Skip.Outcome;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Skipping a personal wait: the order of the answers, the hint and the world rule. */
class SkipTest {
    private static final Set<String> DONE = Set.of("raditz_resolved");

    private static StoryEvent event(String json) {
        StoryEvent.Parsed parsed = StoryEvent.parse("saiyans_arrive", JsonParser.parseString(json).getAsJsonObject());
        assertTrue(parsed.accepted(), parsed::rejection);
        return parsed.event();
    }

    /** A wait of 1800 ticks on the given clock, behind raditz_resolved and the Saiyan invasion era. */
    private static StoryEvent scheduled(String clock) {
        return event("{\"kind\":\"GALACTIC_EVENT\",\"scope\":\"SERVER\",\"trigger\":\"SCHEDULED\",\"delay\":1800,"
                + "\"clock\":\"" + clock + "\",\"requiredEvents\":[\"raditz_resolved\"],"
                + "\"requiredPersonalEra\":\"SAIYAN_INVASION\"}");
    }

    private static Outcome ask(boolean ruleOn, boolean driver, StoryEvent e, Set<String> done, Era era, Long at, long now) {
        return Skip.allowed(ruleOn, driver, e, done, era, planet -> null, at, now);
    }

    @Test
    void allowedAnswersTheFirstClosedGateInOrder() {
        StoryEvent owner = scheduled("OWNER_ACTIVE");
        StoryEvent server = scheduled("SERVER_TIME");
        StoryEvent immediate = event("{\"kind\":\"GALACTIC_EVENT\",\"scope\":\"SERVER\",\"trigger\":\"IMMEDIATE\","
                + "\"requiredEvents\":[]}");
        Era era = Era.SAIYAN_INVASION;
        // Each case fails every gate after the one that must answer, so a reordered check shows.
        assertEquals(Outcome.RULE_OFF, ask(false, false, null, Set.of(), Era.PROLOGUE, null, 0L));
        assertEquals(Outcome.NOT_LEADER, ask(true, false, null, Set.of(), Era.PROLOGUE, null, 0L));
        assertEquals(Outcome.NOT_SCHEDULED, ask(true, true, null, DONE, era, 100L, 200L));
        assertEquals(Outcome.NOT_SCHEDULED, ask(true, true, immediate, DONE, era, 100L, 200L));
        assertEquals(Outcome.NOT_SCHEDULED, ask(true, true, owner, DONE, era, null, 200L));
        assertEquals(Outcome.WRONG_CLOCK, ask(true, true, server, Set.of(), Era.PROLOGUE, 100L, 200L));
        assertEquals(Outcome.PREREQUISITES, ask(true, true, owner, Set.of(), era, 100L, 200L));
        assertEquals(Outcome.PREREQUISITES, ask(true, true, owner, DONE, Era.PROLOGUE, 100L, 200L));
        assertEquals(Outcome.OK, ask(true, true, owner, DONE, era, 100L, 200L));
        assertEquals(Outcome.ALREADY_DUE, ask(true, true, owner, DONE, era, 100L, 100L + 1800L));
        // The skip itself: scheduling at dueNowAt leaves nothing to wait.
        assertEquals(0L, Prerequisites.remaining(owner, Skip.dueNowAt(owner, 200L), 200L));
        assertEquals(Outcome.ALREADY_DUE, ask(true, true, owner, DONE, era, Skip.dueNowAt(owner, 200L), 200L));
    }

    @Test
    void hintAndRuleTellWhoMaySkip() {
        assertTrue(Skip.hint(true, false, "Ann", true).contains("SKIP THE WAIT"));
        assertTrue(Skip.hint(false, true, "Ann", true).contains("Ann"));
        // An off rule is said whether one follows or not, and never by its operator's key.
        for (boolean follows : new boolean[] {true, false}) {
            String off = Skip.hint(false, follows, "Ann", false);
            assertTrue(off.contains("turned skipping off"), off);
            assertFalse(off.contains("allowPersonalWaitSkip"), off);
        }
        assertEquals("", Skip.hint(false, false, "Ann", true));

        // On by default; only an off an operator decided turns it off.
        assertTrue(Skip.ruleOn(null, false));
        assertTrue(Skip.ruleOn(null, true));
        assertTrue(Skip.ruleOn(true, true));
        assertTrue(Skip.ruleOn(false, false));
        assertFalse(Skip.ruleOn(false, true));
    }
}
