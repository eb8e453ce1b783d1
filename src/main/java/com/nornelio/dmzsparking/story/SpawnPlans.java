package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where DragonMineZ' quest enemy appears. DragonMineZ spawns a quest's enemies next to the player
 * who starts it; the story wants them at its stage, its encounter place or its hidden spot. A plan
 * is registered right before the story calls QuestService.startQuest (or resummonQuest) and dropped
 * right after, so it lives for that one call: every quest enemy of that owner and quest that joins
 * the world meanwhile is moved onto the plan. One enemy stands on the point; a spread plan sets them
 * on a ring around it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpawnPlans {
    private SpawnPlans() {}

    /** Persistent keys DragonMineZ writes on a quest enemy before it joins. */
    static final String QUEST_OWNER = "dmz_quest_owner";
    static final String QUEST_KEY = "dmz_quest_key";
    /** Slots of the ring a spread plan fills, in turn. */
    static final int RING_SLOTS = 6;

    /**
     * One planned spawn. {@code exact} keeps the height as given (a combat point, a ship room); an
     * inexact plan is set on the ground under or near the point. {@code placed} counts the enemies
     * set so far, so each takes the next ring slot.
     */
    private static final class Plan {
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final float yaw;
        final int spreadMin;
        final int spreadMax;
        final boolean exact;
        int placed;

        Plan(ResourceKey<Level> dimension, Vec3 at, float yaw, int spreadMin, int spreadMax, boolean exact) {
            this.dimension = dimension;
            this.at = at;
            this.yaw = yaw;
            this.spreadMin = spreadMin;
            this.spreadMax = spreadMax;
            this.exact = exact;
        }
    }

    /** Plans by "owner|questKey". */
    private static final Map<String, Plan> PLANS = new ConcurrentHashMap<>();

    private static String key(UUID owner, String questKey) {
        return owner + "|" + questKey;
    }

    /** The enemy stands on the point, on the ground there. */
    public static void register(ServerLevel level, UUID owner, String questKey, Vec3 at, float yaw) {
        register(level, owner, questKey, at, yaw, 0, 0, false);
    }

    /** Several enemies stand between {@code spreadMin} and {@code spreadMax} blocks around the point. */
    public static void register(ServerLevel level, UUID owner, String questKey, Vec3 at, float yaw,
                                int spreadMin, int spreadMax) {
        register(level, owner, questKey, at, yaw, spreadMin, spreadMax, false);
    }

    /**
     * The full plan. {@code exact} takes the point's height as it is; otherwise the enemy is set on
     * the ground there. A plan for the same owner and quest replaces the earlier one.
     */
    public static void register(ServerLevel level, UUID owner, String questKey, Vec3 at, float yaw,
                                int spreadMin, int spreadMax, boolean exact) {
        if (level == null || owner == null || questKey == null || at == null) return;
        int min = Math.max(0, spreadMin);
        int max = Math.max(min, spreadMax);
        PLANS.put(key(owner, questKey), new Plan(level.m_46472_(), at, yaw, min, max, exact));
    }

    /** Ends the plan; enemies joining later appear where DragonMineZ puts them. */
    public static void drop(UUID owner, String questKey) {
        if (owner == null || questKey == null) return;
        PLANS.remove(key(owner, questKey));
    }

    /**
     * Spot {@code index} of {@code count} on a ring around {@code centre}, at the same height. The
     * spots go round evenly; even ones stand at {@code max}, odd ones halfway between {@code min}
     * and {@code max}, so neighbours do not crowd. Spot 0 of six at 6..10 lies 10 east, spot 3
     * 10 west.
     */
    public static Vec3 ringSpot(Vec3 centre, int index, int count, int min, int max) {
        int slots = Math.max(1, count);
        int lo = Math.max(0, Math.min(min, max));
        int hi = Math.max(min, max);
        double radius = (index % 2 == 0) ? hi : (lo + hi) / 2.0D;
        double angle = 2.0D * Math.PI * Math.floorMod(index, slots) / slots;
        return new Vec3(centre.f_82479_ + Math.cos(angle) * radius, centre.f_82480_,
                centre.f_82481_ + Math.sin(angle) * radius);
    }

    /**
     * Moves a joining quest enemy onto its owner's plan. HIGH, so the scene owner tag and the rings'
     * and arenas' own seats (which run later) see it where the story put it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (PLANS.isEmpty() || event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128441_(QUEST_OWNER) || !tag.m_128441_(QUEST_KEY)) return;
        UUID owner;
        try {
            owner = UUID.fromString(tag.m_128461_(QUEST_OWNER));
        } catch (IllegalArgumentException notAnAccount) {
            return;
        }
        String questKey = tag.m_128461_(QUEST_KEY);
        Plan plan = PLANS.get(key(owner, questKey));
        if (plan == null || !(event.getLevel() instanceof ServerLevel level)) return;
        // An enemy DragonMineZ sent to another world than the plan's is left where it is.
        if (!level.m_46472_().equals(plan.dimension)) {
            DMZSparking.LOGGER.info("[Story] {} of {} joined {}, the plan lies in {} - left where DragonMineZ put it.",
                    entity.m_6095_().m_20675_(), questKey, level.m_46472_().m_135782_(), plan.dimension.m_135782_());
            return;
        }
        Vec3 spot = spotFor(plan, plan.placed);
        plan.placed++;
        double y = plan.exact && plan.spreadMax <= 0 ? spot.f_82480_ : WaitingActor.groundedY(level, spot);
        entity.m_7678_(spot.f_82479_, y, spot.f_82481_, plan.yaw, 0.0F);
        entity.m_20256_(Vec3.f_82478_);
        if (entity instanceof LivingEntity living) {
            living.m_5616_(plan.yaw);
            living.f_20883_ = plan.yaw;
        }
        if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
        DMZSparking.LOGGER.debug("[Story] {} of {} for {} placed at {} {} {} (plan {}).",
                entity.m_6095_().m_20675_(), questKey, owner, Math.round(spot.f_82479_), Math.round(y),
                Math.round(spot.f_82481_), plan.placed);
    }

    /** The n-th enemy's spot: the point itself, or its slot on the ring of a spread plan. */
    private static Vec3 spotFor(Plan plan, int n) {
        if (plan.spreadMax <= 0) return plan.at;
        return ringSpot(plan.at, n, RING_SLOTS, plan.spreadMin, plan.spreadMax);
    }
}
