// Stand-in for DragonMineZ's com.dragonminez.client.events.ClientStatsEvents (DragonMineZ can't be had here).
package com.dragonminez.client.events;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Client reactions to stat changes. */
public class ClientStatsEvents {
    /**
     * The action key found no next form open to the player (form mode): where the current form's mastery is what
     * blocks it, he is told it must be mastered first.
     */
    public static void notifyMasteryBlocked(StatsData data, Character character, LocalPlayer player) {
        if (player != null && TransformationsHelper.isNextFormMasteryBlocked(data)) {
            player.m_5661_(Component.m_237115_("message.dragonminez.form.mastery_required"), true);
        }
    }
}
