// Stand-in for DragonMineZ's com.dragonminez.server.events.players.KiSurgeService (DragonMineZ can't be had here).
package com.dragonminez.server.events.players;

import com.dragonminez.common.stats.StatsData;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class KiSurgeService {
    private static final Set<UUID> CHARGING = ConcurrentHashMap.newKeySet();

    public static void startCharge(ServerPlayer player) {
        CHARGING.add(player.m_20148_());
    }

    public static boolean isCharging(ServerPlayer player) {
        return CHARGING.contains(player.m_20148_());
    }

    /** Stops a running ki charge of the player. */
    public static void interruptCharge(ServerPlayer player, StatsData stats) {
        if (player != null) CHARGING.remove(player.m_20148_());
    }
}
