// Stand-in for DragonMineZ's com.dragonminez.common.util.FalseSuperSaiyanHelper (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import com.dragonminez.common.stats.StatsData;

/** The False Super Saiyan rage bar belongs to players with the falsesupersaiyan skill. */
public final class FalseSuperSaiyanHelper {
    private FalseSuperSaiyanHelper() {
    }

    public static boolean ownsRageBar(StatsData data) {
        return data != null && data.getSkills().getSkillLevel("falsesupersaiyan") > 0;
    }
}
