/*
 * Checks the spots SpawnPlans.ringSpot hands out for six quest enemies around one centre. Each
 * must lie 6 to 10 blocks out on the flat, at the centre's height, and apart from its neighbours.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The ring a spread plan sets quest enemies on. */
class SpawnPlansTest {
    @Test
    void ringSpotsStayInTheBandAndApart() {
        Vec3 centre = new Vec3(100, 70, -40);
        Vec3[] spots = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            spots[i] = SpawnPlans.ringSpot(centre, i, 6, 6, 10);
            double out = Math.hypot(spots[i].f_82479_ - 100, spots[i].f_82481_ + 40);
            assertTrue(out >= 6 - 1e-9 && out <= 10 + 1e-9, "spot " + i + " lies " + out + " out");
            assertEquals(70.0, spots[i].f_82480_, 1e-9, "spot " + i + " left the centre's height");
        }
        // If spots 0 and 3 lay straight across the ring at the inner 6, they would be 12 apart;
        // the 8 asked for here leaves room for other layouts.
        assertTrue(spots[0].m_82554_(spots[3]) >= 8.0, "spots 0 and 3 crowd: " + spots[0] + " " + spots[3]);
        // Neighbours do not share a spot.
        for (int i = 0; i < 6; i++) {
            assertTrue(spots[i].m_82554_(spots[(i + 1) % 6]) >= 4.0, "spots " + i + " and its neighbour crowd");
        }
    }
}
