// Stand-in for DragonMineZ's com.dragonminez.server.events.players.GodRitualService (DragonMineZ can't be had here).
package com.dragonminez.server.events.players;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class GodRitualService {
    private static final Set<UUID> PARTICIPANTS = ConcurrentHashMap.newKeySet();

    public static boolean isParticipant(Player player) {
        return player != null && PARTICIPANTS.contains(player.m_20148_());
    }

    public static void setParticipant(UUID player, boolean in) {
        if (in) PARTICIPANTS.add(player); else PARTICIPANTS.remove(player);
    }
}
