package com.nornelio.dmzsparking.battlepower;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The power a quest mob shows its viewer (sent on PlayerEvent.StartTracking). DragonMineZ' stand-in
 * registers no saga quests with kill goals, so the job sends nothing in the host; its rule is tested here.
 */
class ShownPowerRulesTest {

    @Test
    void onlyForeignKillGoalsShowTheirTableOrFormula() {
        assertEquals(500, ShownPower.shown(true, false, false, false, false, true, 500, 1200));
        assertEquals(1200, ShownPower.shown(true, false, false, false, false, true, 0, 1200));
        assertEquals(0, ShownPower.shown(true, false, false, false, false, true, 0, -3), "a negative formula was shown");
        assertEquals(0, ShownPower.shown(true, false, false, false, false, false, 500, 1200), "a mob without a kill goal showed a value");
        assertEquals(Long.MAX_VALUE, ShownPower.shown(true, false, false, false, true, false, 0, 0));
        // Ours, DragonMineZ' own, under Overhaul, or with the package running: nothing, even when unreadable.
        assertEquals(0, ShownPower.shown(true, true, false, false, true, true, 500, 0));
        assertEquals(0, ShownPower.shown(true, false, true, false, false, true, 500, 0));
        assertEquals(0, ShownPower.shown(true, false, false, true, false, true, 500, 0));
        assertEquals(0, ShownPower.shown(false, false, false, false, false, true, 500, 0));
    }
}
