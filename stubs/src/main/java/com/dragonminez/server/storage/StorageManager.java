// Stand-in for DragonMineZ's com.dragonminez.server.storage.StorageManager (DragonMineZ can't be had here).
package com.dragonminez.server.storage;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class StorageManager {
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /** True while the player's stored data is still being loaded. */
    public static boolean isLoadPending(ServerPlayer player) {
        return player != null && PENDING.contains(player.m_20148_());
    }

    public static void markLoadPending(UUID player, boolean pending) {
        if (pending) PENDING.add(player); else PENDING.remove(player);
    }
}
