/*
 * Keeps audience entities from being interacted with, and keeps the entity tagged as Zeno turned
 * toward the nearest player. Interaction with an entity tagged as audience is cancelled with a
 * FAIL result, unless it also carries the Zeno tag. On the server, every fourth tick, the Zeno
 * entity turns to face the nearest player within 48 blocks.
 */
package com.nornelio.dmzsparking.arena;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpectatorUpkeep {

    // How far Zeno looks for a player to face.
    private static final double VIEW_RANGE = 48.0;
    /**
     * Zeno turns only on ticks whose count is a multiple of this.
     */
    private static final int INTERVAL = 4;

    private SpectatorUpkeep() {}

    @SubscribeEvent
    public static void doNotTouch(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (!target.m_19880_().contains("dmzsparking.publikum")) return;
        if (target.m_19880_().contains("dmzsparking.zeno")) return;   // zeno may still be interacted with

        event.setCanceled(true);
        // The FAIL result is set as well as the cancellation, so the interaction is reported as
        // failed.
        event.setCancellationResult(InteractionResult.FAIL);
    }


    @SubscribeEvent
    public static void zenoWatches(LivingEvent.LivingTickEvent event) {
        LivingEntity being = event.getEntity();
        Level level = being.m_9236_();
        if (level.m_5776_()) return;
        if (!being.m_19880_().contains("dmzsparking.zeno")) return;
        if (being.f_19797_ % INTERVAL != 0) return;

        Player player = level.m_45930_(being, VIEW_RANGE);
        if (player == null) return;   // nobody near: keep the current look

        // atan2 of dz and dx gives radians, converted to degrees, less 90 because yaw 0 looks
        // along +z. Example: a player 10 blocks east gives atan2(0,10)=0, so the yaw is -90, which
        // faces east.
        float yawAngle = (float) (Mth.m_14136_(
                player.m_20189_() - being.m_20189_(),
                player.m_20185_() - being.m_20185_()) * 57.29577951308232) - 90.0F;

        // The same yaw goes through all three setters so the entity's rotations agree.
        being.m_146922_(yawAngle);
        being.m_5616_(yawAngle);
        being.m_5618_(yawAngle);
    }
}
