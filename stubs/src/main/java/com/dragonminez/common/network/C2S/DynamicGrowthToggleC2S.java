// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.DynamicGrowthToggleC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Turns practice growth of a stat on or off. */
public class DynamicGrowthToggleC2S implements ServerboundMessage {
    private final String stat;
    private final boolean enabled;

    public DynamicGrowthToggleC2S(String stat, boolean enabled) {
        this.stat = stat;
        this.enabled = enabled;
    }

    public String stat() { return stat; }
    public boolean enabled() { return enabled; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        try { data.getDynamicGrowth().setGrowthEnabled(com.dragonminez.common.stats.extras.DynamicGrowthStat.valueOf(stat), enabled); } catch (IllegalArgumentException ignored) { }
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
