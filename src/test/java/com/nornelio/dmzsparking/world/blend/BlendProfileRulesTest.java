package com.nornelio.dmzsparking.world.blend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The shape of the ring the town terrain blend raises and lowers (the land laid round a built
 * town: CityJobsTest).
 */
class BlendProfileRulesTest {

    @Test
    void ringClimbsSmoothlyFromTheTownFloorToTheNaturalGround() {
        assertEquals(0.0, BlendProfile.distance(5, 5, 0, 0, 10, 10), "inside the footprint");
        assertEquals(5.0, BlendProfile.distance(13, 14, 0, 0, 10, 10), 1e-9);
        assertEquals(70, BlendProfile.target(70, 90, 0));
        assertEquals(80, BlendProfile.target(70, 90, BlendProfile.RING / 2.0), "not halfway at the ring's middle");
        assertEquals(90, BlendProfile.target(70, 90, BlendProfile.RING));
        assertEquals(90, BlendProfile.target(70, 90, 500));
        // Flat where it starts: one block out still stands almost on the floor.
        assertEquals(70, BlendProfile.target(70, 90, 1));
        assertEquals(-2, BlendProfile.chunkMin(0));
        assertEquals(2, BlendProfile.chunkMax(15));
    }
}
