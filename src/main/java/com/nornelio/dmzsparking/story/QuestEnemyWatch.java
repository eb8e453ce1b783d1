/*
 * Logs what happens to quest enemies, meaning entities whose persistent data holds a non-empty
 * "dmz_quest_key" string, as found by quest(). Each handler runs at lowest priority and sees the
 * event after other handlers have acted. Deaths are logged with their killer, and leaving the
 * world is logged for reasons other than KILLED. A server player's blows that are cancelled or
 * deal no damage go through caught(), which throttles logging per enemy through the shared CAUGHT
 * map.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Logs how spawned quest enemies die, leave the world, or shrug off a
 * player's blow.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class QuestEnemyWatch {
    private QuestEnemyWatch() {}

    /** Logs every uncancelled death of a quest enemy, with its killer. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        Entity entity = event.getEntity();
        String key = quest(entity);
        // Because this runs at lowest priority, the cancel flag reflects every earlier handler's
        // decision, so only deaths that actually go ahead are logged.
        if (key == null || event.isCanceled()) return;
        // The killer can be null, which the log prints as "nobody"; a scene-figure suffix is added
        // only when the killer's "dmzsparking.classicCast" tag is non-empty.
        Entity killer = event.getSource().m_7639_();
        DMZSparking.LOGGER.info("[Story] quest enemy {} ({}, owner {}) died at {} - {} by {}{}.",
                entity.m_6095_().m_20675_(), key, entity.getPersistentData().m_128461_("dmz_quest_owner"),
                entity.m_20183_().m_123344_(), event.getSource().m_19385_(),
                killer == null ? "nobody" : killer.m_6095_().m_20675_(),
                killer != null && !killer.getPersistentData().m_128461_("dmzsparking.classicCast").isEmpty()
                        ? " (scene figure " + killer.getPersistentData().m_128461_("dmzsparking.classicCast") + ")" : "");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_()) return;
        String key = quest(entity);
        // Removals with reason KILLED are skipped, so this handler logs only the other ways an
        // enemy leaves.
        if (key == null || entity.m_146911_() == Entity.RemovalReason.KILLED) return;
        DMZSparking.LOGGER.info("[Story] quest enemy {} ({}, owner {}) left the world at {} - {}.",
                entity.m_6095_().m_20675_(), key, entity.getPersistentData().m_128461_("dmz_quest_owner"),
                entity.m_20183_().m_123344_(),
                entity.m_146911_() == null ? "no removal reason" : entity.m_146911_().name());
    }

    /**
     * Game time of the last logged missed blow per enemy, so a flurry of misses
     * logs at most once every 100 ticks. Weak keys, so removed enemies are not kept.
     */
    private static final Map<Entity, Long> CAUGHT =
            new WeakHashMap<>();

    /**
     * Without receiveCanceled, Forge would not deliver events that are already cancelled, and
     * cancelled blows are the only case this handler logs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAttack(LivingAttackEvent event) {
        if (event.isCanceled()) caught(event.getEntity(), event.getSource().m_7639_(),
                "the blow was cancelled", event.getAmount());
    }

    /** Damage that was cancelled or came to nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDamage(LivingDamageEvent event) {
        // An uncancelled hit of 4.0 returns here. A cancelled event of any amount, or an
        // uncancelled one of 0 or less, is logged.
        if (!event.isCanceled() && event.getAmount() > 0f) return;
        caught(event.getEntity(), event.getSource().m_7639_(),
                event.isCanceled() ? "the damage was cancelled" : "the damage came to 0",
                event.getAmount());
    }

    private static void caught(Entity target, Entity attacker, String how, float damage) {
        if (target.m_9236_().m_5776_()) return;
        String key = quest(target);
        // Only blows whose attacker is a ServerPlayer are logged, so hits from mobs, or with no
        // attacker, are ignored.
        if (key == null || !(attacker instanceof ServerPlayer player)) return;
        long time = target.m_9236_().m_46467_();
        Long last = CAUGHT.get(target);
        // Suppose the last logged miss was at tick 1000. A miss at 1050 is skipped, since 50 <
        // 100, while one at 1100 is logged and becomes the new mark. Skipped misses leave the mark
        // unchanged.
        if (last != null && time - last < 100) return;
        CAUGHT.put(target, time);
        // The health values are rounded, and each prints -1 when the target is not a LivingEntity.
        DMZSparking.LOGGER.info("[Story] {}'s blow on quest enemy {} ({}) at {} did not land - {} ({}). "
                        + "Enemy: down {}, no AI {}, invulnerable {}, scene figure '{}', health {}/{}.",
                player.m_36316_().getName(), target.m_6095_().m_20675_(), key,
                target.m_20183_().m_123344_(), how, damage,
                ClassicEnds.isDown(target), target instanceof Mob mob && mob.m_21525_(),
                target.m_20147_(),
                target.getPersistentData().m_128461_("dmzsparking.classicCast"),
                target instanceof LivingEntity l ? Math.round(l.m_21223_()) : -1,
                target instanceof LivingEntity l2 ? Math.round(l2.m_21233_()) : -1);
    }

    /** The entity's quest key, or null when it has none. */
    private static String quest(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        String key = data.m_128461_("dmz_quest_key");
        // An empty key counts as no quest, so callers get null for both empty and absent keys.
        return key.isEmpty() ? null : key;
    }
}
