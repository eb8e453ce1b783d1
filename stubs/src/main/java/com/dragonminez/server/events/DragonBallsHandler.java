// Stand-in for DragonMineZ's com.dragonminez.server.events.DragonBallsHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events;

import com.dragonminez.common.network.S2C.RadarSyncS2C;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class DragonBallsHandler {
    /** Placed balls per set ("earth", "namek", ...). */
    private static final Map<String, List<BlockPos>> POSITIONS = new LinkedHashMap<>();
    private static RadarSyncS2C lastSent;

    public static void setPositions(String set, List<BlockPos> positions) {
        POSITIONS.put(set, new ArrayList<>(positions));
    }

    public static Map<String, List<BlockPos>> positions() {
        return POSITIONS;
    }

    /** Builds the radar packet from the known ball positions. */
    public static RadarSyncS2C buildRadarPacket(MinecraftServer server) {
        if (server == null) return null;
        Map<String, List<BlockPos>> sets = new LinkedHashMap<>();
        for (Map.Entry<String, List<BlockPos>> e : POSITIONS.entrySet()) sets.put(e.getKey(), new ArrayList<>(e.getValue()));
        return new RadarSyncS2C(sets.getOrDefault("earth", List.of()), sets.getOrDefault("namek", List.of()), sets);
    }

    /** Rebuilds the radar packet for the level's server; the last one built is kept. */
    public static void syncRadar(ServerLevel level) {
        if (level == null) return;
        lastSent = buildRadarPacket(level.m_7654_());
    }

    public static RadarSyncS2C lastSent() {
        return lastSent;
    }
}
