// Stand-in for DragonMineZ's com.dragonminez.common.stats.extras.DynamicGrowthStat (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

/** Stats that grow by practice. */
public enum DynamicGrowthStat {
    STR, SKP, RES, VIT, PWR, ENE;

    /** The stat key the configs and packets use. */
    public String key() { return name(); }
}
