// Stand-in for DragonMineZ's com.dragonminez.server.util.FusionLogic (DragonMineZ can't be had here).
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsData;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class FusionLogic {
    /** Players whose Potara earrings broke. */
    private static final Set<UUID> BROKEN_POTARA = ConcurrentHashMap.newKeySet();

    /** Ends the player's fusion. */
    public static void endFusion(ServerPlayer player, StatsData data, boolean partnerGone) {
        if (data != null) data.getStatus().setFused(false);
    }

    public static void breakPothala(ServerPlayer player) {
        if (player != null) BROKEN_POTARA.add(player.m_20148_());
    }

    public static boolean potaraBroken(UUID player) {
        return BROKEN_POTARA.contains(player);
    }
}
