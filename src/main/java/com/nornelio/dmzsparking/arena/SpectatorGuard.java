/*
 * Makes tagged entities untouchable by cancelling living attacks, player strikes and knockback
 * aimed at any entity that carries either of two tags. protect adds the first tag and sets a flag
 * as a second safeguard. When a tagged entity joins a server-side level with that flag off, the
 * flag is set again.
 */
package com.nornelio.dmzsparking.arena;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpectatorGuard {

    /**
     * Public so other code can tag or test entities with the same string.
     */
    public static final String MARKER = "dmzsparking_unantastbar";

    /**
     * Counts as protected as well, though protect never adds it.
     */
    private static final String MARKER_QUEST = "dmzsparking.zeitmaschine";

    private SpectatorGuard() {}


    public static void protect(Entity subject) {
        subject.m_20049_(MARKER);
        subject.m_20331_(true);   // Secondary safeguard
    }

    /**
     * A null subject, such as a missing event target, is never protected.
     */
    private static boolean isProtected(Entity subject) {
        if (subject == null) return false;
        Set<String> markerIds = subject.m_19880_();
        return markerIds.contains(MARKER) || markerIds.contains(MARKER_QUEST);
    }

    @SubscribeEvent
    public static void joinEvent(EntityJoinLevelEvent event) {
        Entity subject = event.getEntity();
        if (subject.m_9236_().f_46443_) return;
        if (!isProtected(subject)) return;

        // Entities tagged without going through protect, for example with MARKER_QUEST, get the
        // same flag here.
        if (!subject.m_20147_()) {
            subject.m_20331_(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attackData(LivingAttackEvent event) {
        // All three cancellations run at the highest priority, so lower handlers that skip
        // cancelled events never apply the attack, strike or knockback.
        if (isProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void strike(AttackEntityEvent event) {
        if (isProtected(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) {
        if (isProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
