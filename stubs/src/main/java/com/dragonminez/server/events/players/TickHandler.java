// Stand-in for DragonMineZ's com.dragonminez.server.events.players.TickHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public class TickHandler {
    /** Drains of active forms per tick; nothing is drained in the stand-in. */
    public static void handleActiveFormDrains(ServerPlayer player, StatsData data) {
    }
}
