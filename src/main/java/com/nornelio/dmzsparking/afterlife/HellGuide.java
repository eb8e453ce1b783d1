package com.nornelio.dmzsparking.afterlife;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Points the tracker at the nearest place in Hell, until the player finds it.
 *
 * <ul>
 * <li>The spectators' pool comes first, while the player's quests watch it;
 *     otherwise the administration's door, if the site stands.
 *
 * <li>The target is recomputed from the record on every check rather than read from
 *     a memory of it.
 *
 * <li>Once the player comes within reach of a target, it is not led to again for
 *     this visit to Hell.
 *
 * <li>Only our own target is ever released, and another guide's target is never
 *     pushed aside.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HellGuide {

    private HellGuide() {}

    /** Close enough to stop, in blocks. */
    static final double ARRIVED = 32.0;

    /** Ticks between checks. */
    static final int EVERY = 40;

    /** The targets we have written, by player, so we can let go only of our own. */
    private static final Map<UUID, StoryTracker.Target> OURS = new ConcurrentHashMap<>();

    /** The sites this player has already walked up to, in this visit to Hell. */
    private static final Map<UUID, Set<Vec3>> FOUND = new ConcurrentHashMap<>();

    /**
     * The whole policy, as pure facts, so {@link #check()} can test it.
     *
     * @param otherGuide another guide already has the tracker and this is not ours -
     *                   taking it would overwrite that guide's line
     */
    static boolean leads(boolean inHell, boolean siteFree, double distance,
                         boolean foundThisVisit, boolean otherGuide) {
        // All five must hold. A distance of exactly ARRIVED counts as arrived.
        return inHell && siteFree && distance > ARRIVED && !foundThisVisit && !otherGuide;
    }

    /** Where the administration's door is for this site's floor. */
    public static Vec3 door(int floor) {
        // The .5 offsets centre the target on a block, and floor+1 stands on the floor: floor -14
        // gives (0.5, -13, -599.5).
        return new Vec3(0.5, floor + 1, -599.5);
    }

    /** The administration's door as a tracker target. */
    static StoryTracker.Target target(ResourceLocation otherworld, int floor) {
        Component name = Component.m_264568_(
                "gui.dmzsparking.place.hell_administration", "Hell Administration");
        return new StoryTracker.Target(otherworld, door(floor), name, name, 0);
    }

    /** Just outside the open south rim of the pool, where a player can stand. */
    static Vec3 rim(HellInmates.Prison pool) {
        // z+9 is the pool's south edge, +1 steps past it, and +0.5 centres the block. A pool at
        // (-170, 30, -760) gives (-169.5, 31, -749.5).
        return new Vec3(pool.x() + 0.5, pool.floor() + 1,
                pool.z() + 9 + 1 + 0.5);
    }

    /**
     * Equality with this component is how a pool target is told apart from the door's.
     */
    static final Component POOL_PLACE = Component.m_264568_(
            "gui.dmzsparking.place.hell_pool", "Spectators' Pool in Hell");

    static StoryTracker.Target poolTarget(HellInmates.Prison pool) {
        return new StoryTracker.Target(pool.dimension(), rim(pool), POOL_PLACE, POOL_PLACE, 0);
    }

    /** The nearest pool site, while the player's quests watch it; otherwise null. */
    private static StoryTracker.Target pool(ServerPlayer player, ServerLevel level) {
        // A player without stats or quest data is never led to the pool.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        var quests = data == null ? null : data.getPlayerQuestData();
        if (quests == null || !HellInmates.watching(quests::isQuestCompleted,
                k -> quests.getQuestStatus(k) == PlayerQuestData.QuestStatus.ACCEPTED)) return null;
        HellInmates.Prison pool = HellBattlefield.nearest(
                HellInmates.sites(level, HellQuarters.Quarter.POOL, true),
                level.m_46472_().m_135782_(), player.m_20185_(), player.m_20189_());
        return pool == null ? null : poolTarget(pool);
    }

    /** The pool, if that is where we are leading the player. */
    public static StoryTracker.Target leadingToPool(ServerPlayer player) {
        StoryTracker.Target ours = OURS.get(player.m_20148_());
        // Null once the tracker shows anything other than our own pool target.
        return ours != null && ours.equals(StoryTracker.guided(player))
                && POOL_PLACE.equals(ours.place()) ? ours : null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Counted on the player's own tick count, so players are checked at different ticks.
        if (player.f_19797_ % EVERY != 0) return;

        // In Hell: the otherworld dimension, below y=96.
        UUID id = player.m_20148_();
        var level = player.m_284548_();
        boolean inHell = HellSiteRecord.isOtherworld(level)
                && player.m_20186_() < HellRules.HELL_CEILING;
        // Leaving Hell ends the visit, so found sites may be led to again next time.
        if (!inHell) {
            FOUND.remove(id);
            release(player);
            return;
        }

        HellSiteRecord.Decision decision = HellSiteRecord.known(player.m_20194_());
        // Until the site is recorded, the decision is worked out again on every check.
        if (decision == null) {
            // Until the site is decided, work it out from the generated ground.
            decision = HellSiteRecord.of(level, level.m_7726_().m_8481_(),
                    level.m_7726_().m_214994_());
        }

        // The pool comes first; the administration's door only when no pool is wanted.
        StoryTracker.Target target = pool(player, level);
        if (target == null && decision.free()) {
            target = target(level.m_46472_().m_135782_(), decision.floor());
        }
        // Horizontal distance only, so height does not delay arrival. With no target the 0 is
        // unused, because leads() gets siteFree=false.
        double distance = target == null ? 0
                : Math.hypot(target.pos().f_82479_ - player.m_20185_(), target.pos().f_82481_ - player.m_20189_());

        // Coming within reach counts as finding it, once per visit.
        Set<Vec3> found = FOUND.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        // add() is true only the first time, so each site is logged once per visit. Sites are told
        // apart by exact position.
        if (target != null && distance <= ARRIVED && found.add(target.pos())) {
            DMZSparking.LOGGER.info("[Hell] {} found the {} ({} blocks away).",
                    player.m_36316_().getName(), target.place().getString(),
                    Math.round(distance));
        }

        StoryTracker.Target guided = StoryTracker.guided(player);
        StoryTracker.Target ours = OURS.get(id);
        // Anything on the tracker that is not ours counts as another guide's, including when we
        // have written nothing.
        boolean other = guided != null && !guided.equals(ours);
        // inHell is passed as true because the outside case already returned above.
        if (!leads(true, target != null, distance, target != null && found.contains(target.pos()), other)) {
            release(player);
            return;
        }
        // The tracker is rewritten only when the target changes, not on every check.
        if (!Objects.equals(ours, target)) {
            OURS.put(id, target);
            StoryTracker.guide(player, target);
            DMZSparking.LOGGER.info("[Hell] the tracker leads {} to the {} at {} {} {}, "
                            + "{} blocks away.",
                    player.m_36316_().getName(), target.place().getString(),
                    Math.round(target.pos().f_82479_), Math.round(target.pos().f_82480_), Math.round(target.pos().f_82481_),
                    Math.round(distance));
        }
    }

    /** Lets go of the tracker, but only if it still shows our target. */
    private static void release(ServerPlayer player) {
        // Our record is dropped even when the tracker now shows someone else's target.
        StoryTracker.Target ours = OURS.remove(player.m_20148_());
        if (ours != null && ours.equals(StoryTracker.guided(player))) {
            StoryTracker.guide(player, null);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A new login starts with no record and a new visit.
        OURS.remove(event.getEntity().m_20148_());
        FOUND.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        OURS.clear();
        FOUND.clear();
        // The site decision is worked out again after a restart.
        HellSiteRecord.forget(event.getServer());
    }

    /** Self-check of the policy and of where the targets stand; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!leads(true, true, 555, false, false)) {
            wrong.add("a player far from the door in Hell is not led");
        }
        if (leads(false, true, 555, false, false)) {
            wrong.add("a player outside Hell (the lodge, the otherworld above) is led");
        }
        if (leads(true, false, 555, false, false)) {
            wrong.add("a refused site is pointed at");
        }
        // Standing exactly at ARRIVED must already stop the lead.
        if (leads(true, true, ARRIVED, false, false)
                || leads(true, true, 555, true, false)) {
            wrong.add("the tracker keeps leading at the door or after it was found this visit");
        }
        if (leads(true, true, 555, false, true)) {
            wrong.add("another guided target is pushed aside");
        }
        // The pool's target must stand on paving with two blocks of air above it.
        HellInmates.Prison pool = new HellInmates.Prison(
                new ResourceLocation("dragonminez", "otherworld"), -170, 30, -760);
        Vec3 rim = rim(pool);
        for (int f : HellQuarters.TEST_FLOORS) {
            // For this pool dz is 10, the row just south of the pool.
            int dz = (int) Math.floor(rim.f_82481_) - pool.z();
            if (HellQuarters.part(HellQuarters.Quarter.POOL, 0, f, dz, f) != HellAdministration.Part.PAVING
                    || HellQuarters.part(HellQuarters.Quarter.POOL, 0, f + 1, dz, f) != HellAdministration.Part.AIR
                    || HellQuarters.part(HellQuarters.Quarter.POOL, 0, f + 2, dz, f) != HellAdministration.Part.AIR) {
                wrong.add("the pool's target is not on its open south rim (floor " + f + ")");
                break;
            }
        }
        // For floor 30 the rim must be at y=31.
        if (rim.f_82480_ != 31.0 || !POOL_PLACE.equals(poolTarget(pool).place())
                || POOL_PLACE.equals(target(pool.dimension(), 30).place())) {
            wrong.add("the pool's target stands at " + rim
                    + " or is not told from the door's");
        }

        Vec3 door = door(-14);
        if (door.f_82480_ != -13.0 || door.f_82481_ != -599.5) {
            wrong.add("the door lies at " + door);
        }
        return wrong;
    }
}
