// Stand-in for DragonMineZ's com.dragonminez.server.events.players.statuseffect.FusionStatusHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.statuseffect;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public class FusionStatusHandler {
    /** Per-tick handling of a running fusion; nothing runs in the stand-in. */
    public static void fusionTickHandling(ServerPlayer player, StatsData data) {
    }
}
