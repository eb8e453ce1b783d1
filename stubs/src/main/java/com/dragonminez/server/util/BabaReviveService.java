// Stand-in for DragonMineZ's com.dragonminez.server.util.BabaReviveService (DragonMineZ can't be had here).
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

public class BabaReviveService {
    /** Players (by their stats) that are back for a while through Baba. */
    private static final Set<StatsData> TEMP = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static void startTempRevive(StatsData data) {
        TEMP.add(data);
    }

    public static boolean isTempReviveActive(StatsData data) {
        return data != null && TEMP.contains(data);
    }

    /** Brings the player fully back; a temporary revive ends. */
    public static void reviveFully(ServerPlayer player, StatsData data) {
        TEMP.remove(data);
        if (data != null) data.getStatus().setAlive(true);
        System.out.println("[DragonMineZ] " + (player == null ? "?" : player.m_20148_()) + " is fully revived.");
    }
}
