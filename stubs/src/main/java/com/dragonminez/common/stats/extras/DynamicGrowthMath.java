// Stand-in for DragonMineZ's com.dragonminez.common.stats.extras.DynamicGrowthMath (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

/** Practice XP a stat needs for its next point. */
public final class DynamicGrowthMath {
    private DynamicGrowthMath() {
    }

    public static int requiredXp(int current) {
        return 20 + Math.max(0, current) * 2;
    }
}
