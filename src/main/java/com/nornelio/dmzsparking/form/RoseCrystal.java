/*
 * Handles right-clicks with the rose crystal item on the server. For a player with stats data, it
 * sets alignment to a fixed value, registers the godforms skill capped at four levels, messages
 * the player, updates the stack and cancels the event as a success, logging any failure instead.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.SparkingItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class RoseCrystal {
    private static final int ROSE_ALIGNMENT = 20;
    private static final int GOD_FORM_LEVELS = 4;

    private RoseCrystal() {
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Client-side copies of the event stop here, so the stats change runs once, on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.m_41720_() != SparkingItems.ROSE_CRYSTAL.get()) {
            return;
        }
        // Players without the stats capability are skipped, leaving the item and event untouched.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return;
        }
        try {
            stats.getResources().setAlignment(ROSE_ALIGNMENT);
            stats.getSkills().registerDefaultSkill("godforms", GOD_FORM_LEVELS);
            // The max level is also set directly, guarded in case the lookup returns null.
            Skill godForms = stats.getSkills().getSkill("godforms");
            if (godForms != null) {
                godForms.setMaxLevel(GOD_FORM_LEVELS);
            }

            player.m_213846_(Component.m_237115_("message.dmzsparking.rose.purchase_unlocked"));
            stack.m_41774_(1);
            // Cancelling with SUCCESS stops the normal item use from running for this click.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        } catch (Throwable throwable) {
            DMZSparking.LOGGER.error("[Rose] Crystal could not be used.", throwable);
        }
    }
}
