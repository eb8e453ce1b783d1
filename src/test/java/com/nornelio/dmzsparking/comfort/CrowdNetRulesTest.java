/*
 * Checks CrowdNet.place, which fills a three-slot array with a figure's two coordinates and its
 * row number from the figure index, crowd size, ring half-width and seed.
 */
package com.nornelio.dmzsparking.comfort;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The arena crowd is drawn by the client (CrowdView) from a seed the server sends (CrowdNet.show);
 * where each figure stands is the shared rule tested here.
 */
class CrowdNetRulesTest {

    @Test
    void everyFigureStandsOnItsRowRoundTheRingTheSameForTheSameSeed() {
        int n = 40, half = 10;
        double[] spot = new double[3];
        int[] perRow = new int[CrowdNet.ROWS];
        for (int i = 0; i < n; i++) {
            CrowdNet.place(i, n, half, 42L, spot);
            // The row comes back as a double in the third slot.
            int row = (int) spot[2];
            perRow[row]++;
            double r = half + CrowdNet.FIRST_ROW + row * CrowdNet.ROW_STEP;
            // The larger of the two absolute coordinates is the distance on a square ring, so with
            // half 10 row 1 stands at 10 + FIRST_ROW + ROW_STEP.
            assertEquals(r, Math.max(Math.abs(spot[0]), Math.abs(spot[1])), 1e-9, "figure " + i + " off its row");
            double[] again = new double[3];
            CrowdNet.place(i, n, half, 42L, again);
            assertArrayEquals(spot, again, "the same seed painted another crowd");
        }
        // 40 figures fill the front two rows with 14 each, and the last row takes the remaining
        // 12.
        assertArrayEquals(new int[] {14, 14, 12}, perRow, "the rows are not filled front to back");
        double[] other = new double[3];
        CrowdNet.place(0, n, half, 43L, other);
        CrowdNet.place(0, n, half, 42L, spot);
        // One differing coordinate is enough to tell the seeds apart.
        assertTrue(other[0] != spot[0] || other[1] != spot[1], "another seed gave the same spot");
    }
}
