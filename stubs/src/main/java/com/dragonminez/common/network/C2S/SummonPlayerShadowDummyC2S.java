// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Summons a shadow dummy of the player at a share of their power. */
public class SummonPlayerShadowDummyC2S implements ServerboundMessage {
    private final int shadowPercent;

    public SummonPlayerShadowDummyC2S(int shadowPercent) {
        this.shadowPercent = shadowPercent;
    }

    public int shadowPercent() { return shadowPercent; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        data.getStatus().setActiveShadowDummy(true);
    }

    /** Takes the player's shadow dummy away. */
    public static void clearPlayerShadowDummy(ServerPlayer player, com.dragonminez.common.stats.StatsData stats) {
        if (stats != null) stats.getStatus().setActiveShadowDummy(false);
    }
}
