// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.util.RegenScalingFormat (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.util;

import com.dragonminez.common.config.RaceStatsConfig;

/** The short note after a regen value saying what it grows with. */
public class RegenScalingFormat {
    public static String stamina(RaceStatsConfig.ClassStats stats) {
        return stats == null ? "" : " (grows with STM)";
    }
}
