// Stand-in for DragonMineZ's com.dragonminez.server.events.players.actionmode.StackFormModeHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public class StackFormModeHandler {
    /** Tries a charged stack transformation; the stand-in has no stack forms, so it refuses. */
    public static boolean attemptTransform(ServerPlayer player, StatsData data) {
        return false;
    }
}
