// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.PartyStatsCache (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import com.dragonminez.common.network.PartyPackets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The stats of party members as the server last sent them. */
public class PartyStatsCache {
    private static final Map<UUID, PartyPackets.MemberStats> STATS = new ConcurrentHashMap<>();

    public static void put(UUID member, PartyPackets.MemberStats stats) {
        if (stats == null) STATS.remove(member); else STATS.put(member, stats);
    }

    public static PartyPackets.MemberStats get(UUID member) {
        return member == null ? null : STATS.get(member);
    }

    public static void clear() {
        STATS.clear();
    }
}
