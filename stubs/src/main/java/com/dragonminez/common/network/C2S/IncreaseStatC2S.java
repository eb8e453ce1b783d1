// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.IncreaseStatC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Buys stat points with TP. */
public class IncreaseStatC2S implements ServerboundMessage {
    private final StatType type;
    private final int multiplier;

    public IncreaseStatC2S(StatType type, int multiplier) {
        this.type = type;
        this.multiplier = multiplier;
    }

    public StatType type() { return type; }
    public int multiplier() { return multiplier; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        int room = data.getMaxAllowedIncreaseForStat(type.name(), multiplier);
        int points = data.calculateStatIncrease(Math.min(room, Math.max(1, multiplier)), data.getResources().getTrainingPointsExact(), Math.max(1, multiplier));
        if (points <= 0) return;
        int cost = data.calculateRecursiveCost(points, points);
        data.getResources().removeTrainingPoints(cost);
        data.getStats().addStat(type.name(), points);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }

    /** The stats that can be raised. */
    public enum StatType { STR, SKP, RES, VIT, PWR, ENE }
}
