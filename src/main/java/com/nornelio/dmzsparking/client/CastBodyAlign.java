package com.nornelio.dmzsparking.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.technique.TechniqueCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the local player's body to face where it is looking while one
 * of this mod's techniques is being charged.
 *
 * <p>Only the body angles are written, once per tick; the view is never
 * touched.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class CastBodyAlign {

    private CastBodyAlign() {
    }

    @SubscribeEvent
    public static void everyTick(TickEvent.ClientTickEvent e) {
        // Only the END phase, so the body is set once per tick.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // Without the stats capability nothing is changed.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(given -> {
            StatsData data = given;
            String id = data.getTechniques().getChargingTechniqueId();
            // No charge, or a technique from outside this mod's catalog, leaves the body free to
            // turn as usual.
            if (id == null || id.isEmpty() || !TechniqueCatalog.ids().contains(id)) {
                return;
            }
            // Both the current and the previous body angle, so the drawn
            // body does not blend back from a stale angle.
            player.f_20883_ = player.m_146908_();
            player.f_20884_ = player.m_146908_();
        });
    }
}
