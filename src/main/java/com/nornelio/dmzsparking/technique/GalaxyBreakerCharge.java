package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Galaxy Breaker charge effect: while a player is charging the technique,
 * ki lightning and light-blue sparks gather around his chest on the server,
 * so everyone nearby can see it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GalaxyBreakerCharge {

    /**
     * This is compared with the charging technique id on every tick.
     */
    static final String ID = "galaxy_breaker";
    /**
     * These are colour channels in the range 0 to 1. They reach the particle as the offset
     * arguments.
     */
    static final float GLOW_R = 0.72f;
    static final float GLOW_G = 0.93f;
    static final float GLOW_B = 1.0f;

    private GalaxyBreakerCharge() {}

    @SubscribeEvent
    public static void everyTick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.level instanceof ServerLevel level)) return;
        // Every player in this level is checked on every server tick.
        for (ServerPlayer player : level.m_6907_()) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                // A player without technique data is skipped.
                if (data.getTechniques() == null) return;
                if (!ID.equals(data.getTechniques().getChargingTechniqueId())) return;

                // Galaxy Breaker is charging — let the world see it.
                double x = player.m_20185_();
                double z = player.m_20189_();
                // Particles gather at 62% of the player's height.
                double chest = player.m_20186_() + player.m_20206_() * SparkingWaveEntity.CHEST_HEIGHT;
                long t = level.m_46467_();
                // Lightning appears every second tick and sparks every third, so both fire
                // together every sixth tick.
                if (t % 2 == 0) {
                    level.m_8767_(MainParticles.KI_LIGHTNING.get(),
                            x, chest, z, 2, 0.45, 0.5, 0.45, 0.0);
                }
                if (t % 3 == 0) {
                    // Count 0: a single spark whose offset arguments carry the glow colour.
                    level.m_8767_(MainParticles.SPARKS.get(),
                            x + (level.f_46441_.m_188500_() - 0.5) * 0.9,
                            chest + (level.f_46441_.m_188500_() - 0.5) * 0.8,
                            z + (level.f_46441_.m_188500_() - 0.5) * 0.9,
                            0, GLOW_R, GLOW_G, GLOW_B, 1.0);
                }
            });
        }
    }
}
