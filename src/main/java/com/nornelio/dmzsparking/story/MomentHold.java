package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a scene's quest enemy from dropping below the health share at which its next scene moment is due,
 * by cutting or cancelling the damage that would take it past that share.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MomentHold {

    /**
     * entity and floor pairs already logged, so each hold is logged once.
     */
    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    private MomentHold() {
    }

    /**
     * the health share the owner's scenes hold this quest enemy at - the highest of the three scene sets.
     */
    static double heldAt(UUID owner, String questKey) {
        // when all three give 0, the floor is 0 and nothing is held.
        return Math.max(SaiyanScenes.heldAt(owner, questKey),
                Math.max(FriezaScenes.heldAt(owner, questKey), SuperScenes.heldAt(owner, questKey)));
    }

    /**
     * the absolute health floor for a share of max, stepped down until rounding no longer puts it above the share.
     */
    public static float floorOf(float max, double share) {
        // the float product can round so that floor/max reads above the share. 100 × 0.85 gives
        // 85F, and 85F/100F is 0.85F, which is a little above the double 0.85, so the floor steps
        // down to just under 85.
        float floor = max * (float) share;
        while (floor > 0F && floor / max > share) floor = Math.nextDown(floor);
        return floor;
    }

    /**
     * the damage a body may take without going below the floor; the full amount when there is no floor.
     */
    public static float allowed(float health, float amount, float floor) {
        // with health 100 and floor 85, a blow of 10 lands whole and a blow of 99 is cut to 15; a
        // body already at or under the floor takes 0.
        return floor <= 0F || health - amount >= floor ? amount : Math.max(0F, health - floor);
    }

    /**
     * high priority, so listeners of lower priority already see the cut amount or the cancel.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingDamageEvent hurt) {
        LivingEntity living = hurt.getEntity();
        CompoundTag data = living.getPersistentData();
        // holds apply on the server only.
        if (!(living.m_9236_() instanceof ServerLevel level)) return;
        if (!data.m_128441_("dmz_quest_key") || WaitingActor.isWaiting(living)
                || !StoryController.dynamic() || !ClassicScenes.scenesOn()) return;
        String quest = data.m_128461_("dmz_quest_key");
        UUID owner;
        // a missing owner string throws NullPointerException and a malformed one
        // IllegalArgumentException; either way the body is not held.
        try {
            owner = UUID.fromString(StoryController.sceneOwnerOf(level.m_7654_(), data));
        } catch (IllegalArgumentException | NullPointerException noOwner) {
            return;
        }
        float floor = floorOf(living.m_21233_(), heldAt(owner, quest));
        float allowed = allowed(living.m_21223_(), hurt.getAmount(), floor);
        // with no floor, or a blow that stays above it, the event is left unchanged.
        if (allowed >= hurt.getAmount()) return;
        // a blow cut to 0 is cancelled rather than set to 0.
        if (allowed <= 0F) hurt.setCanceled(true); else hurt.setAmount(allowed);
        // let the owner's story move on from the next tick
        StoryController.nudge(owner, level.m_46467_() + 1L);
        // rounding the floor keeps the key stable from blow to blow; entries are never removed, so
        // each hold is logged once.
        if (SAID.add(living.m_20148_() + "|" + Math.round(floor)))
            DMZSparking.LOGGER.info("[Story] {} ({}) held at {} % - the scene's moment there is not played yet.",
                    living.m_6095_().m_20676_().getString(), quest,
                    Math.round(floor / living.m_21233_() * 100F));
    }

    /**
     * checks of the damage cut and the floor rounding; returns a message per failed check.
     */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        if (allowed(100F, 10F, 0F) != 10F || allowed(100F, 10F, 85F) != 10F
                || allowed(100F, 99F, 85F) != 15F || allowed(85F, 50F, 85F) != 0F || allowed(80F, 5F, 85F) != 0F)
            wrong.add("mutant: a blow lands past the moment's threshold, or a blow above it is cut");
        // the floor must never sit above the share, in float or double, nor far below it
        for (double th : new double[] { 0.85, 0.75, 0.6, 0.5, 0.48, 0.40, 0.35, 0.3, 0.25, 0.1 })
            for (float max : new float[] { 20F, 1000F, 3500F, 9.45e5F, 4e7F }) {
                float result = floorOf(max, th);
                // both the float and the double quotient are checked, and the floor may sit at
                // most four ulps of max below the plain product.
                if (result / max > th || (double) result / max > th
                        || result < max * (float) th - Math.ulp(max) * 4F)
                    wrong.add("the hold at " + th + " of " + max + " stays above its moment (" + result + ") or far below it");
            }
        // a share of 0 must give floor 0; the loop never runs when the floor is not above 0.
        if (floorOf(3500F, 0.0) != 0F)
            wrong.add("mutant: the old hold (max x threshold) no longer stays above the moment, or no moment holds");
        return wrong;
    }
}
