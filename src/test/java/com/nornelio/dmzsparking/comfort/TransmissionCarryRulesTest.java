/*
 * Checks the two counting helpers that transmission carry relies on: how many passengers a skill
 * level allows, and how many of those the carrier's ki can pay for. Each assertion fixes one case,
 * including zero, negative and free inputs.
 */
package com.nornelio.dmzsparking.comfort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Transmission carry rides on DragonMineZ' instant transmission through ITCarryMixin; the counting
 * it rests on is tested here.
 */
class TransmissionCarryRulesTest {

    @Test
    void passengersGrowWithTheSkillAndStopAtTheCap() {
        // Five levels at two per passenger gives 2; ten levels would give 5, but the cap of 4
        // holds.
        assertEquals(2, TransmissionCarry.passengers(5, 2, 4));
        assertEquals(4, TransmissionCarry.passengers(10, 2, 4));
        assertEquals(0, TransmissionCarry.passengers(1, 2, 4), "one level short of the first passenger");
        assertEquals(0, TransmissionCarry.passengers(10, 0, 4), "no levels per passenger means none");
        assertEquals(0, TransmissionCarry.passengers(10, 2, 0));
    }

    @Test
    void kiPaysForAsManyAsItCovers() {
        assertEquals(2, TransmissionCarry.affordable(4, 100, 1000, 5));
        assertEquals(4, TransmissionCarry.affordable(4, 10_000, 1000, 5));
        assertEquals(0, TransmissionCarry.affordable(4, -5, 1000, 5), "negative ki paid for someone");
        // With a cost of zero, all three passengers go along even on no ki.
        assertEquals(3, TransmissionCarry.affordable(3, 0, 1000, 0), "a free carry was refused");
        assertEquals(0, TransmissionCarry.affordable(0, 10_000, 1000, 5));
    }
}
