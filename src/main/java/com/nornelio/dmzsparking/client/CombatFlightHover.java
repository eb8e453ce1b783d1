package com.nornelio.dmzsparking.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the local player hovering in Combat Flight.
 *
 * <p>While flight mode 1 is on and the fly skill is active, a sink faster
 * than the configured rate is capped to that rate and the fall distance
 * is cleared. Jumping, sneaking and a deliberate descent are left alone.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class CombatFlightHover {

    /** A downward speed at or past this is a deliberate descent and is not held. */
    private static final double DELIBERATE_DESCENT = -0.2;

    /**
     * Static, so the hover message is logged once per game session, not once per world.
     */
    private static boolean announced;

    private CombatFlightHover() {
    }

    /**
     * Lowest priority, so this runs after the other tick handlers and its capped speed is the last
     * write this tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91066_ == null) {
            return;
        }

        // A held jump or sneak key is the player steering up or down.
        if (mc.f_91066_.f_92089_.m_90857_() || mc.f_91066_.f_92090_.m_90857_()) {
            return;
        }

        // Only a sink between the configured rate and a deliberate
        // descent is held.
        double sink = SparkingServerConfig.combatFlightSink();
        // The key and speed checks come before the stats lookup, so most ticks end without
        // touching the capability.
        Vec3 movement = player.m_20184_();
        // Example with a sink of -0.05: a fall speed of -0.1 is raised to -0.05, while -0.03 and
        // -0.25 are left alone. A configured sink at or below -0.2 means nothing is ever held.
        if (movement.f_82480_ >= sink || movement.f_82480_ <= DELIBERATE_DESCENT) {
            return;
        }

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(given -> {
            StatsData data = given;
            if (!data.getStatus().isHasCreatedCharacter()) {
                return;
            }
            // Combat Flight only.
            if (data.getStatus().getFlightMode() != 1) {
                return;
            }
            Skill fly = data.getSkills().getSkill("fly");
            if (fly == null || !fly.isActive()) {
                return;
            }
            // Only the vertical speed is replaced; horizontal motion is kept.
            player.m_20334_(movement.f_82479_, sink, movement.f_82481_);
            // Cleared so that height lost while hovering does not add up to fall damage on
            // landing.
            player.f_19789_ = 0.0F;
            if (!announced) {
                announced = true;
                DMZSparking.LOGGER.info("[Flight] Combat Flight holds its height"
                        + " (sink {}/tick).", sink);
            }
        });
    }
}
