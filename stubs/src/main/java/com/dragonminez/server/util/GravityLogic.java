// Stand-in for DragonMineZ's com.dragonminez.server.util.GravityLogic (DragonMineZ can't be had here).
package com.dragonminez.server.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class GravityLogic {
    /** Gravity resistance per player, set by whoever trains it. */
    private static final Map<UUID, Double> RESISTANCE = new ConcurrentHashMap<>();

    public static void setResistance(UUID player, double resistance) {
        RESISTANCE.put(player, resistance);
    }

    /** The player's gravity resistance. */
    public static double getResistance(Player player) {
        return player == null ? 0.0 : RESISTANCE.getOrDefault(player.m_20148_(), 0.0);
    }

    /** Gravity of the player's world as the config gives it (1.0 when it names none). */
    public static double computeGravity(Player player, boolean includeDimension) {
        if (player == null || !includeDimension) return 1.0;
        GeneralServerConfig.GravityConfig config = ConfigManager.getServerConfig().getGravity();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        Double value = config.getWorldGravity(dimension);
        return value == null ? 1.0 : value;
    }

    public static double getGravityMultiplier(Player player) {
        return computeGravity(player, true);
    }

    /** Gravity after the player's resistance, never below 1. */
    public static double getNetGravity(Player player) {
        return Math.max(1.0, getGravityMultiplier(player) - getResistance(player));
    }
}
