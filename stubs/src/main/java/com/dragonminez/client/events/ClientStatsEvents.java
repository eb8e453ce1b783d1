// Stand-in for DragonMineZ's com.dragonminez.client.events.ClientStatsEvents (DragonMineZ can't be had here).
package com.dragonminez.client.events;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Client reactions to stat changes. */
public class ClientStatsEvents {
    /** Tells the player the next form is blocked until the current one is mastered. */
    public static void notifyMasteryBlocked(StatsData data, Character character, LocalPlayer player) {
        if (player == null) return;
        player.m_5661_(Component.m_237115_("message.dragonminez.form.mastery_required"), true);
    }
}
