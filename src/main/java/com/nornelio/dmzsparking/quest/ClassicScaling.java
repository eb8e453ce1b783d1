/*
 * Raises the stored quest stats of Classic saga mobs to match their owner's progress. At the
 * lowest event priority, firstTick picks mobs whose persistent data names dball_saga and lacks the
 * done marker. It sets the marker, asks factorFor for a ratio, and multiplies the HP, melee and ki
 * entries by that ratio. factorFor resolves the owner UUID to an online player and compares each
 * FINAL_LEVEL entry against QuestProgress.sagaCompleted.
 */
package com.nornelio.dmzsparking.quest;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ClassicScaling {

    /* Persistent data keys of quest mobs and the marker that the scaling was applied. */
    private static final String SAGA_TAG = "dmz_saga_id";
    private static final String OWNER_TAG = "dmz_quest_owner";
    private static final String HP = "dmz_quest_hp";
    private static final String MELEE = "dmz_quest_melee";
    private static final String KI = "dmz_quest_ki";
    private static final String DONE_TAG = "dmzsparking_classic_skaliert";

    private static final String OUR_SAGA = "dball_saga";

    /* Final level of every saga, in completion order. */
    private static final Map<String, Double> FINAL_LEVEL = new LinkedHashMap<>();
    static {
        FINAL_LEVEL.put("saiyan_saga", 3_250.0);
        FINAL_LEVEL.put("frieza_saga", 37_000.0);
        FINAL_LEVEL.put("android_saga", 150_000.0);
        FINAL_LEVEL.put("future_saga", 260_000.0);
        FINAL_LEVEL.put("buu_saga", 820_000.0);
        FINAL_LEVEL.put("movies_saga", 1_540_000.0);
        FINAL_LEVEL.put("gt_saga", 1_670_000.0);
        FINAL_LEVEL.put("beerus_saga", 1_790_000.0);
        FINAL_LEVEL.put("rof_saga", 1_770_000.0);
        FINAL_LEVEL.put("u7vsu6_saga", 1_880_000.0);
        FINAL_LEVEL.put("black_saga", 2_160_000.0);
        FINAL_LEVEL.put("top_saga", 2_680_000.0);
    }

    /* Level the Classic saga stats are based on. */
    private static final double CLASSIC_BASE = 830_000;

    private ClassicScaling() {}

    /* Scales the quest stats of a Classic saga mob once, on its first server tick, by the
     * owner's progress. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void firstTick(LivingEvent.LivingTickEvent incoming) {
        LivingEntity subject = incoming.getEntity();
        if (subject.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag data = subject.getPersistentData();
        if (data.m_128471_(DONE_TAG)) {
            return;
        }
        if (!OUR_SAGA.equals(data.m_128461_(SAGA_TAG))) {
            return;
        }
        // The marker is written before the factor is computed. A mob whose owner is offline or has
        // too little progress on this first tick is therefore never rechecked.
        data.m_128379_(DONE_TAG, true);
        double ratio = factorFor(subject, data.m_128461_(OWNER_TAG));
        // Ratios at or below 1.0 are ignored, so scaling only ever raises the stats.
        if (ratio <= 1.0) {
            return;
        }
        for (String fieldRef : new String[]{HP, MELEE, KI}) {
            // Each key is multiplied in place only when m_128441_ reports it, so absent stats stay
            // absent.
            if (data.m_128441_(fieldRef)) {
                data.m_128347_(fieldRef, data.m_128459_(fieldRef) * ratio);
            }
        }
        double fresh = data.m_128459_(HP);
        // Only a positive scaled HP reaches the entity itself, through f_22276_ and m_21153_.
        // Melee and ki change only in persistent data.
        if (fresh > 0) {
            subject.m_21051_(Attributes.f_22276_).m_22100_(fresh);
            subject.m_21153_((float) fresh);
        }
        DMZSparking.LOGGER.debug("[Classic] {} set to factor {} (owner {}).",
                subject.m_6095_(), String.format("%.1f", ratio), data.m_128461_(OWNER_TAG));
    }

    /* Final level of the last completed saga relative to the Classic base; 1.0 when the
     * owner is unknown, offline or has completed none. */
    private static double factorFor(Entity hostile, String owner) {
        if (owner == null || owner.isBlank()) {
            return 1.0;
        }
        ServerPlayer player;
        // Any failure in this chain, such as an owner string that UUID.fromString rejects, is
        // logged and treated as a factor of 1.0.
        try {
            player = hostile.m_9236_().m_7654_().m_6846_().m_11259_(UUID.fromString(owner));
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[ClassicScaling] recovering from {}", e.toString());
            return 1.0;
        }
        if (player == null) {
            return 1.0;
        }
        Double target = null;
        for (Map.Entry<String, Double> e : FINAL_LEVEL.entrySet()) {
            if (QuestProgress.sagaCompleted(player, e.getKey())) {
                target = e.getValue();
            }
        }
        return target == null ? 1.0 : target / CLASSIC_BASE;
    }
}
