/*
 * Exercises TournamentBracket's knock-out draw directly, without a host. The first test plays
 * eight entrants to the end with the left side always winning, checking that next hands out the
 * same open pairing until it is reported and that advance only moves on once a round is complete.
 * The second covers the byes of a field of five and the refusal of a winner outside the pairing or
 * of a second result.
 */
package com.nornelio.dmzsparking.tournament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The knock-out draw: pairings, byes, rounds and the results it takes. */
class TournamentBracketTest {
    @Test
    void eightPlayThreeRoundsToOneChampion() {
        TournamentBracket b = TournamentBracket.draw(List.of(0, 1, 2, 3, 4, 5, 6, 7));
        assertEquals(4, b.rounds().get(0).size());
        int rounds = 1;
        // The loop ends when next finds nothing open, after the final has been reported.
        for (TournamentFormat.Pairing p; (p = b.next()) != null; ) {
            // next() hands the open pairing out again until it is reported.
            assertSame(p, b.next());
            assertFalse(b.advance(), "the round advanced with a pairing open");
            assertTrue(b.report(p, p.left()), "a result from the left side was refused");
            // A round counts only when next has nothing left and advance succeeds, so eight
            // entrants give rounds of 4, 2 and 1 pairings.
            if (b.next() == null && b.advance()) rounds++;
        }
        assertEquals(3, rounds);
        assertEquals(List.of(4, 2, 1), b.rounds().stream().map(List::size).toList());
        // With the left side winning every pairing, the first entrant, slot 0, comes through all
        // three rounds.
        assertEquals(0, b.champion());
        assertFalse(b.advance(), "the final advanced");
    }

    @Test
    void byesComeDecidedAndResultsAreTakenOnce() {
        TournamentBracket five = TournamentBracket.draw(List.of(10, 11, 12, 13, 14));
        List<TournamentFormat.Pairing> first = five.rounds().get(0);
        // Five entrants are padded to eight places, four pairings, of which two must be byes.
        assertEquals(4, first.size(), "five are not padded to eight slots");
        assertEquals(2, first.stream().filter(TournamentFormat.Pairing::isBye).count());
        for (TournamentFormat.Pairing p : first) {
            if (p.isBye()) assertTrue(p.decided(), "a bye waits for a fight: " + p.left() + "/" + p.right());
        }
        assertEquals(-2, five.champion());

        TournamentBracket two = TournamentBracket.draw(List.of(20, 21));
        TournamentFormat.Pairing only = two.next();
        // 99 is on neither side of the pairing of 20 and 21, so the report is refused.
        assertFalse(two.report(only, 99), "a slot outside the pairing won it");
        assertTrue(two.report(only, 20));
        assertFalse(two.report(only, 21), "a decided pairing took a second result");
        // With its only pairing decided nothing is open, and 20 is champion without an advance.
        assertNull(two.next());
        assertEquals(20, two.champion());
    }
}
