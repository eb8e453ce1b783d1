/*
 * Raises form mastery for players standing in DragonMineZ' time chamber dimension. The per-player
 * tick handler filters down to the server-side end phase inside that dimension, every INTERVAL
 * ticks. raiseMastery then reads the active form's passive rate and adds the missing share needed
 * to reach MULTIPLIER times that rate.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Form mastery in DragonMineZ' Time Chamber, raised to {@value #MULTIPLIER} times the passive rate.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TimeChamber {

    /**
     * Dimension key compared with the player's current level on each tick.
     */
    private static final ResourceKey<Level> CHAMBER = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));

    public static final double MULTIPLIER = 10.0;

    /**
     * 100 ticks is five seconds at the usual 20 ticks per second, matching the form's
     * every-five-seconds passive rate.
     */
    private static final int INTERVAL = 100;

    private TimeChamber() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent incoming) {
        // Server side, once a tick, every INTERVAL ticks inside the chamber.
        if (incoming.phase != TickEvent.Phase.END || incoming.player.m_9236_().f_46443_
                || !CHAMBER.equals(incoming.player.m_9236_().m_46472_())
                || incoming.player.f_19797_ % INTERVAL != 0) {
            return;
        }
        StatsData data = com.dragonminez.common.stats.StatsProvider.get(
                com.dragonminez.common.stats.StatsCapability.INSTANCE, incoming.player).orElse(null);
        if (data != null) {
            raiseMastery(data);
        }
    }

    /**
     * Adds the extra mastery on top of the passive gain of the active form.
     */
    private static void raiseMastery(StatsData data) {
        // Any failure while reading or updating the character is logged here rather than thrown
        // back into the tick.
        try {
            com.dragonminez.common.stats.character.Character character = data.getCharacter();
            String group = character.getActiveFormGroup();
            String form = character.getActiveForm();
            if (group == null || group.isEmpty() || form == null || form.isEmpty()) {
                return;
            }
            FormConfig.FormData formData = character.getActiveFormData();
            if (formData == null || formData.getPassiveMasteryEveryFiveSeconds() == null) {
                return;
            }

            // Example: a rate of 0.5 adds 0.5 × 9 = 4.5 here; together with DragonMineZ' own 0.5
            // the player gets 5.0 per interval, ten times the rate.
            double baseRate = formData.getPassiveMasteryEveryFiveSeconds();
            // A zero or negative rate gives no bonus, so a form without passive gain stays
            // unchanged.
            if (baseRate <= 0) {
                return;
            }

            // DragonMineZ already grants the base rate once.
            character.gainMastery(group, form, baseRate * (MULTIPLIER - 1D));
        } catch (Throwable t) {
            DMZSparking.LOGGER.error("[Chamber] Mastery could not be raised.", t);
        }
    }
}
