// Stand-in for DragonMineZ's com.dragonminez.server.events.players.actionmode.FusionModeHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public class FusionModeHandler {
    /** Tries a fusion dance; the stand-in knows no partner, so no fusion happens. */
    public static boolean attemptFusion(ServerPlayer player, StatsData data) {
        return false;
    }
}
