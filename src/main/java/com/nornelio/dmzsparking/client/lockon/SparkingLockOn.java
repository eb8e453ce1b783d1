package com.nornelio.dmzsparking.client.lockon;

import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.render.camera.StrikeCinematicCamera;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.mixin.LockOnTargetAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Picks the lock-on target by aim cone and drives the cycle key that moves between targets.
 *
 * <p>Reach and targetability come from dragonminez's {@link KiSenseScan}; candidates are ranked by
 * angle off the crosshair, distance and relative battle power. A chosen target is held through
 * cover for a grace window of {@link SparkingServerConfig#lockOnGraceTicks()} ticks.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class SparkingLockOn {

    /** The dragonminez skill that decides whether there is anything to lock on with at all. */
    public static final String SKILL = "kisense";

    /** Reach at skill level zero. */
    private static final double BASE_RANGE = 15.0;

    /** Extra reach per Ki Sense level. */
    private static final double RANGE_PER_LEVEL = 5.0;

    /** Additive reach bonus for android-upgraded players. */
    private static final double ANDROID_RANGE_BONUS = 25.0;

    // The cone ranking: lower score = better.
    //   angle : [0, pi] radians off the crosshair (0 = dead centre)
    //   dist  : distance expressed as 0..1 of range
    //   threat: log10(power/own)/POWER_DECADES, clamped to +-POWER_SPAN, multiplied by the
    //           configurable power weight and subtracted, so a stronger target ranks higher.
    private static final double ANGLE_WEIGHT = 1.6;
    private static final double DISTANCE_WEIGHT = 0.6;
    /** Cap on the threat term in either direction. */
    private static final double POWER_SPAN = 0.5;
    /** Orders of magnitude of BP ratio that make one unit of threat. */
    private static final double POWER_DECADES = 2.0;

    /** A target centre this close to the eye has no direction and counts as dead centre. */
    private static final double SAME_SPOT = 1.0e-3;

    /** How long the cycle ring is trusted before it is rebuilt. */
    private static final int CYCLE_WINDOW_TICKS = 60;

    private static final List<LivingEntity> RING = new ArrayList<>();
    private static int ringIndex;
    /**
     * Starts expired, so the first cycle press always rebuilds the ring.
     */
    private static int ringAge = CYCLE_WINDOW_TICKS;

    /**
     * The target we last locked. Non-null means a deliberate lock that may be re-asserted while
     * {@link #graceLeft} lasts.
     */
    private static LivingEntity intended;

    /** Ticks left in which {@link #intended} can be blocked from view and still not be lost. */
    private static int graceLeft;

    /**
     * Static, so the settings line is logged only once per client run, at the first lock.
     */
    private static boolean announced;

    private SparkingLockOn() {
    }

    // -- lock triggers -------------------------------------------------------

    /**
     * Locks the best-ranked target. With a lock already held, our own hold is dropped and
     * {@code false} is returned; {@code false} too when there is no player or the player is blinded.
     */
    public static boolean acquire() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || TaiyokenBlindState.isActive()) {
            return false;
        }

        // Pressing while any lock is held, ours or not, releases our hold instead of retargeting.
        // forget clears only this class's state.
        if (LockOnEvent.getLockedTarget() != null) {
            forget();
            return false;
        }

        List<LivingEntity> ranked = rank(player);
        RING.clear();
        ringIndex = 0;
        ringAge = 0;
        // An empty ranking still returns true, with the ring and hold cleared.
        if (ranked.isEmpty()) {
            forget();
            return true;
        }
        RING.addAll(ranked);
        lock(player, RING.get(0));
        return true;
    }

    /**
     * Cycle the target ring: {@code +1} forward, {@code -1} back. The core behind
     * {@link SparkingLockOnKeys#CYCLE_TARGET}.
     *
     * <p>The ring is kept while it is fresh and walked member by member. With nothing locked yet,
     * the press locks the best target instead.
     */
    public static void cycle(int step) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }

        LivingEntity current = LockOnEvent.getLockedTarget();
        if (current == null) {
            // Nothing held yet: the press itself is the intent to lock.
            acquire();
            return;
        }

        // The ring is rescanned only when empty or older than CYCLE_WINDOW_TICKS. A fresh ring
        // keeps its order, so repeated presses walk it instead of re-ranking each time.
        if (RING.isEmpty() || ringAge >= CYCLE_WINDOW_TICKS) {
            RING.clear();
            RING.addAll(rank(player));
            // Resume from the currently locked target, so the first press continues onward.
            ringIndex = Math.max(0, RING.indexOf(current));
        }

        // Drop members that died since the scan, then step one place across what is left.
        int diedBefore = 0;
        for (int i = 0; i < ringIndex && i < RING.size(); i++) {
            if (!RING.get(i).m_6084_()) {
                diedBefore++;
            }
        }
        RING.removeIf(entity -> !entity.m_6084_());
        ringIndex -= diedBefore;
        if (RING.isEmpty()) {
            return;
        }
        ringAge = 0;
        // floorMod keeps negative steps in range: index 0, step -1, size 4 gives 3.
        ringIndex = Math.floorMod(ringIndex + step, RING.size());
        lock(player, RING.get(ringIndex));
    }

    // -- per-tick: hold the lock, forgive a passing shadow -------------------

    /**
     * Ages the cycle ring, drains the cycle key (Shift reverses it) and keeps the intended target
     * through cover.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both START and END. Handling both would age the ring and drain
        // the grace twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            // With no player, drop the hold and the ring so nothing carries over to the next
            // world.
            forget();
            return;
        }
        if (ringAge < CYCLE_WINDOW_TICKS) {
            ringAge++;
        }

        // Drains every queued click, so several presses in one tick each step the ring.
        while (SparkingLockOnKeys.CYCLE_TARGET.m_90859_()) {
            cycle(Screen.m_96638_() ? -1 : 1);
        }
        holdThroughCover(player);
    }

    /** Keep {@link #intended}, re-asserting it when it was lost to cover, or give it up. */
    private static void holdThroughCover(LocalPlayer player) {
        LivingEntity target = intended;
        if (target == null) {
            return;
        }

        LivingEntity live = LockOnEvent.getLockedTarget();
        if (live != null) {
            // Another target owns the lock: stop holding ours. Otherwise refill the grace while the
            // target is in sight and drain it while it is not.
            if (live != target) {
                // Another lock owner wins; ours is dropped rather than contested.
                forget();
            } else if (player.m_142582_(target)) {
                graceLeft = SparkingServerConfig.lockOnGraceTicks();
            } else {
                // May go below zero while the lock is still held. The dropped-lock branch then
                // gives up at once.
                graceLeft--;
            }
            return;
        }

        // The lock was dropped: give up unless the target is still valid and grace remains.
        if (!target.m_6084_() || TaiyokenBlindState.isActive() || StrikeCinematicCamera.isFilming()
                || graceLeft <= 0 || target.m_9236_() != player.m_9236_()) {
            forget();
            return;
        }
        // Each tick spent without the lock uses one tick of grace.
        graceLeft--;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Re-assert the lock only when it was lost to cover and the target is still within reach.
        if (data != null && lostToCover(player, data, target) && stillReachable(player, data, target)) {
            // Only a lock lost to line of sight is restored. For androids lostToCover is always
            // false, so their dropped lock is never restored here.
            LockOnTargetAccessor.dmzsparking$setLockedTarget(target);
        } else {
            forget();
        }
    }

    /** True when a non-android player has no line of sight to {@code target}. */
    private static boolean lostToCover(LocalPlayer player, StatsData data, LivingEntity target) {
        // Androids rank targets without line of sight, so losing sight never explains a dropped
        // lock for them.
        return !data.getStatus().isAndroidUpgraded() && !player.m_142582_(target);
    }

    /** Whether {@code target} is still within Ki Sense reach and targetable. */
    private static boolean stillReachable(LocalPlayer player, StatsData data, LivingEntity target) {
        int level = data.getSkills().getSkillLevel(SKILL);
        // Same reach rule as rank: level zero or beyond range(data, level) fails.
        if (level <= 0 || player.m_20270_(target) > range(data, level)) {
            return false;
        }
        return KiSenseScan.canTarget(target, data);
    }

    // -- ranking -------------------------------------------------------------

    /** Score each candidate against the aim direction and order best-first. Empty = no valid target. */
    private static List<LivingEntity> rank(LocalPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getSkills().hasSkill(SKILL)) {
            return List.of();
        }
        int level = data.getSkills().getSkillLevel(SKILL);
        if (level <= 0) {
            return List.of();
        }
        double range = range(data, level);
        boolean android = data.getStatus().isAndroidUpgraded();
        double cosLimit = SparkingServerConfig.lockOnConeCosine();
        double powerWeight = SparkingServerConfig.lockOnPowerWeight(); // 0 = off -> pure cone + distance
        float ownBP = data.getBattlePower();

        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F).m_82541_();

        // The query covers a cube around the player's box. The dist check below trims it to a
        // sphere around the eye.
        AABB area = player.m_20191_().m_82400_(range);
        record Scored(LivingEntity entity, double score) {}
        List<Scored> scored = new ArrayList<>();

        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class, area,
                other -> other != player && other.m_6084_() && other.m_6087_())) {
            // Skip invisible targets and those invisible to this player.
            if (candidate.m_20145_() || candidate.m_20177_(player)) {
                continue;
            }
            // Must be targetable by Ki Sense, and in sight unless the player is an android.
            if (!KiSenseScan.canTarget(candidate, data) || !(android || player.m_142582_(candidate))) {
                continue;
            }

            Vec3 toPoint = candidate.m_20191_().m_82399_().m_82546_(eye);
            double dist = toPoint.m_82553_();
            // Out of reach.
            if (dist > range) {
                continue;
            }

            // Angle off the crosshair; anything outside the configured cone is dropped.
            double angle = dist < SAME_SPOT ? 0.0 : LockOnAim.angle(eye, look, candidate.m_20191_(), range);
            // Boxes the crosshair ray hits have angle 0 and pass any cone limit up to 1.
            if (Math.cos(angle) < cosLimit) {
                continue;
            }

            double distanceTaper = dist / range;
            double threatDepth = threat(ownBP, KiSenseScan.getEntityBP(candidate));
            // Example: angle 0.2 rad, 15 of 30 blocks, target 10x stronger, power weight 1: 0.32 +
            // 0.30 - 0.50 = 0.12. With power weight 0 the same target scores 0.62.
            double score = ANGLE_WEIGHT * angle
                    + DISTANCE_WEIGHT * distanceTaper
                    - powerWeight * threatDepth;
            scored.add(new Scored(candidate, score));
        }

        // Lowest score first. List.sort is stable, so equal scores keep the world query's order.
        scored.sort(Comparator.comparingDouble(Scored::score));
        List<LivingEntity> ordered = new ArrayList<>(scored.size());
        for (Scored s : scored) {
            ordered.add(s.entity());
        }
        return ordered;
    }

    /**
     * Threat depth in [-0.5, 0.5]: log10(target/own) / POWER_DECADES, clamped. Equal power = 0,
     * stronger-by-10x = +0.5, weaker-by-10x = -0.5. Returns 0 when either power is not positive.
     */
    public static double threat(float ownBP, float targetBP) {
        // A ratio involving zero or negative power has no logarithm, so such a pair counts as
        // even.
        if (ownBP <= 0f || targetBP <= 0f) {
            return 0.0;
        }
        double decadesAdvantage = Math.log10((double) targetBP / (double) ownBP);
        // Example: 1000 against 100 gives log10 10 / 2 = 0.5. 100000 against 100 gives 1.5,
        // clamped to 0.5.
        return Mth.m_14008_(decadesAdvantage / POWER_DECADES, -POWER_SPAN, POWER_SPAN);
    }

    /**
     * Lock-on reach: the base range plus a per-level bonus, with an extra additive bonus for
     * android-upgraded players.
     */
    public static double range(StatsData data, int skillLevel) {
        // Example: level 3 gives 15 + 15 = 30 blocks. An android at level 3 gets 55.
        double range = BASE_RANGE + RANGE_PER_LEVEL * skillLevel;
        if (data.getStatus().isAndroidUpgraded()) {
            range += ANDROID_RANGE_BONUS;
        }
        return range;
    }

    // -- effects -------------------------------------------------------------

    private static void lock(LocalPlayer player, LivingEntity target) {
        LockOnTargetAccessor.dmzsparking$setLockedTarget(target);
        // The lock we are now deliberately holding -- {@link #holdThroughCover} keeps it through a
        // passing shadow from here on.
        intended = target;
        // Grace restarts at full on every lock, including each cycle step.
        graceLeft = SparkingServerConfig.lockOnGraceTicks();
        player.m_216990_(MainSounds.LOCKON.get());
        if (!announced) {
            announced = true;
            DMZSparking.LOGGER.info("[LockOn] Cone targeting active ({} candidates, cone {} deg, power weight {}, grace {} ticks).",
                    RING.size(),
                    SparkingServerConfig.lockOnConeDegrees(),
                    SparkingServerConfig.lockOnPowerWeight(),
                    SparkingServerConfig.lockOnGraceTicks());
        }
    }

    /** Stand down: let go of our own hold and the ring. */
    private static void forget() {
        // The lock held in LockOnEvent is not touched here, and ringAge keeps its value.
        intended = null;
        graceLeft = 0;
        ringIndex = 0;
        RING.clear();
    }
}
