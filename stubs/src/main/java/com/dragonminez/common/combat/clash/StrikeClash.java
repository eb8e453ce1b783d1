// Stand-in for DragonMineZ's com.dragonminez.common.combat.clash.StrikeClash (DragonMineZ can't be had here).
package com.dragonminez.common.combat.clash;

/** Two strikes meeting at the same moment; the stronger wins. */
public final class StrikeClash {
    private StrikeClash() {
    }

    /** Positive when the first strike wins, negative when the second does, zero on a draw. */
    public static int compare(double first, double second) {
        return Double.compare(first, second);
    }
}
