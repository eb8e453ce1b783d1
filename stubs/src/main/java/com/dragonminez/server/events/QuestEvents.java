// Stand-in for DragonMineZ's com.dragonminez.server.events.QuestEvents (DragonMineZ can't be had here).
package com.dragonminez.server.events;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class QuestEvents {
    /** Kills credited so far, as "player uuid -> entity type", kept for reading back. */
    private static final List<String> CREDITED = new ArrayList<>();

    public static void creditQuestKill(ServerPlayer player, LivingEntity killed) {
        if (player == null || killed == null) return;
        CREDITED.add(player.m_20148_() + " -> " + killed.m_6095_());
    }

    public static List<String> credited() {
        return CREDITED;
    }
}
