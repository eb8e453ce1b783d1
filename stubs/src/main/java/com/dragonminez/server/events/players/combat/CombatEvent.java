// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.CombatEvent (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

public class CombatEvent {
    /** Ends a knockdown: the player's status is no longer knocked down. */
    public static void releaseKnockdown(ServerPlayer player, StatsData data) {
        if (data != null) data.getStatus().setKnockedDown(false);
    }
}
