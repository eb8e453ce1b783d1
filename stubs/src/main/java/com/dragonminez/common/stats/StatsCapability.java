// Stand-in for DragonMineZ's com.dragonminez.common.stats.StatsCapability (DragonMineZ can't be had here).
package com.dragonminez.common.stats;

import net.minecraftforge.common.capabilities.Capability;

/** The capability under which a player's StatsData is kept. */
public final class StatsCapability {
    public static final Capability<StatsData> INSTANCE = new Capability<>("dragonminez:stats");

    private StatsCapability() {
    }
}
