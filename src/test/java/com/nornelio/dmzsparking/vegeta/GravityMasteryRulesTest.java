package com.nornelio.dmzsparking.vegeta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The training rule behind gravity mastery, asked with the gravity a player would feel: its stages
 * and limits (a visitor training under Vegeta's gravity, felt through DragonMineZ' GravityLogic, is
 * VegetaJobsTest's).
 */
class GravityMasteryRulesTest {
    private static final List<Double> LADDER = GravityMastery.ladder(List.of(2, 5, 10, 1, 5));

    @Test
    void actionsCountOnlyInTheTrainableBandAndMasterOneStageAtATime() {
        assertEquals(List.of(2.0, 5.0, 10.0), LADDER);
        GravityMastery.State s = new GravityMastery.State(1, 0, false);
        // 2 g needs round(100 * sqrt(0.2)) = 45 actions at 10 g felt; the stage reached is 2 g, not 10 g.
        for (int i = 1; i < 45; i++) {
            GravityMastery.Step step = GravityMastery.train(s, 10, 10, 50, LADDER, 100);
            assertTrue(!step.reached() && step.state().progress() == i, "action " + i);
            s = step.state();
        }
        GravityMastery.Step done = GravityMastery.train(s, 10, 10, 50, LADDER, 100);
        assertTrue(done.reached() && done.state().value() == 2.0 && done.state().progress() == 0, done.toString());

        assertNull(GravityMastery.train(new GravityMastery.State(2, 3, false), 4.9, 4.9, 50, LADDER, 100), "below the next stage");
        assertNull(GravityMastery.train(new GravityMastery.State(2, 3, false), 10, 50, 50, LADDER, 100), "at the hard stop");
        assertNull(GravityMastery.train(new GravityMastery.State(2, 3, true), 10, 10, 50, LADDER, 100), "broken record");
        assertNull(GravityMastery.train(new GravityMastery.State(10, 0, false), 100, 10, 50, LADDER, 100), "all mastered");
    }

    @Test
    void resistanceAndTpFactorFollowTheMasteryOnlyWhenSwitchedOn() {
        assertEquals(5.0, GravityMastery.resistance(3, 5, true));
        assertEquals(3.0, GravityMastery.resistance(3, 5, false));
        assertEquals(3.0, GravityMastery.resistance(3, 2, true));
        assertEquals(1.0, GravityMastery.factor(1, 1.5, 1000));
        assertEquals(List.of(), GravityMastery.judgeFactor(GravityMastery::factor));
        assertEquals(125, GravityMastery.applied(100, 1.5, 2.0));
        assertEquals(100, GravityMastery.applied(100, 1.0, 0));
    }
}
