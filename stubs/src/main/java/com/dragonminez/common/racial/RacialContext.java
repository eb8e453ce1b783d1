// Stand-in for DragonMineZ's com.dragonminez.common.racial.RacialContext (DragonMineZ can't be had here).
package com.dragonminez.common.racial;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;

/** The player (may be null on the client) and data a racial skill works on. */
public record RacialContext(ServerPlayer player, StatsData data) {
}
