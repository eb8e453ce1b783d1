// Stand-in for DragonMineZ's com.dragonminez.server.events.QuestEvents (DragonMineZ can't be had here).
package com.dragonminez.server.events;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class QuestEvents {
    /** The kill counts for the player's matching kill objective as a kill of his own does. */
    public static void creditQuestKill(ServerPlayer player, LivingEntity killed) {
        if (player == null || killed == null) return;
        com.dragonminez.common.events.DMZServerEvents.creditKill(player, killed);
    }
}
