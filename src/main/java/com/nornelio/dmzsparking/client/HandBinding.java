package com.nornelio.dmzsparking.client;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Binds the charging projectile to the hand. Every frame, each not-yet-fired projectile of a
 * bound technique owned by the local player is moved (client-side only) to the resolved hand point.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class HandBinding {
    /** Per projectile id: whether it is held with both hands. */
    private static final Map<Integer, Boolean> TWO_HANDED =
            new ConcurrentHashMap<>();
    /** Techniques whose charge follows the hand. */
    private static final Set<String> BOUND = Set.of(
            "eraser_cannon",
            "final_spirit_cannon",
            "buster_cannon",
            "death_cannon",
            "explosive_demon_wave",
			"final_shine_attack",
            "omega_blaster",
            "power_blitz",
            "photon_flash");

    private HandBinding() {
    }

    @SubscribeEvent
    public static void everyFrame(RenderLevelStageEvent e) {
        // The work runs once per frame, at this stage only.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null || mc.f_91073_ == null) return;

        String chargedId = StatsProvider.get(StatsCapability.INSTANCE, me)
                .map(s -> s.getTechniques().getChargingTechniqueId())
                .orElse(null);
        if (chargedId == null || chargedId.isEmpty() || !BOUND.contains(chargedId)) {
            // Clearing here lets the next charge decide one- or two-handed afresh.
            TWO_HANDED.clear();
            return;
        }

        HandProbe.Measurement m = HandProbe.measurement(me);
        // With no hand measurement, projectiles stay where they are and cached decisions are kept.
        if (m == null) return;

        for (Entity en : mc.f_91073_.m_104735_()) {
            // Dropping non-matching entities also removes entries for projectiles that have
            // started firing.
            if (!belongs(en, me)) {
                forget(en);
                continue;
            }

            Vec3 end = handFor(en, m, me.m_20154_());
            // Leave the projectile alone if the hand point is too far from the body.
            if (end != null && end.m_82554_(m.bodyCenter()) > 2.5) end = null;
            if (end != null) en.m_6027_(end.f_82479_, end.f_82480_, end.f_82481_);
        }
    }

    /** The visible radius of a sphere, so it sits on the hand rather than inside it. */
    private static double visibleRadius(KiBlastEntity s) {
        double ratio = switch (s.getKiRenderType()) {
            // Unlisted render types use 0.5.
            case 4 -> 0.15;
            case 7 -> 2.0;
            case 9 -> 1.0;
            default -> 0.5;
        };
        // The sphere grows over its cast time, so the radius is scaled by how far the charge has come.
        float charge = s.getCastTime();
        // A cast time of 0.1 or less counts as fully built, which avoids dividing by a near-zero
        // value. For example, f_19797_ = 10 with a cast time of 40 gives 0.25.
        double build = charge > 0.1F ? Math.min(1.0, s.f_19797_ / charge) : 1.0;
        // For example, size 2, ratio 0.5 and build 1 give 0.5. The floor of 0 stops a negative
        // size from pulling the sphere inward.
        return Math.max(0.0, s.getSize() * ratio * build * 0.5);
    }

    private static void forget(Entity e) {
        TWO_HANDED.remove(e.m_19879_());
    }

    /** Whether the entity is a not-yet-fired projectile of a bound technique owned by the player. */
    private static boolean belongs(Entity en, LocalPlayer me) {
        if (en instanceof KiWaveEntity w) {
            return !w.isFiring() && me.equals(w.m_19749_()) && BOUND.contains(w.getTechniqueId());
        }
        if (en instanceof KiBlastEntity s) {
            return !s.isFiring() && me.equals(s.m_19749_()) && BOUND.contains(s.getTechniqueId());
        }
        return false;
    }

    /**
     * Visual-only position of the projectile: the right hand, or the midpoint of both hands when
     * they are held together. Spheres are pushed out by their visible radius; above the head the
     * point is centered over the body.
     */
    private static Vec3 handFor(Entity projectile, HandProbe.Measurement m, Vec3 gaze) {
        Vec3 r = m.right();
        Vec3 l = m.left();
        if (r == null && l == null) return null;
        // With only one hand known, that hand is used and no two-handed decision is cached.
        if (r == null) return l;
        if (l == null) return r;

        // Decided once per projectile so it doesn't flip during the charge.
        boolean two = TWO_HANDED.computeIfAbsent(projectile.m_19879_(),
                id -> r.m_82554_(l) < 0.75);

        Vec3 hand = two ? r.m_82549_(l).m_82490_(0.5) : r;
        // The head line sits 0.9 blocks above the body centre.
        double head = m.bodyCenter().f_82480_ + 0.9;
        boolean aboveHead = hand.f_82480_ > head;
        if (projectile instanceof KiBlastEntity ball) {
            double radius = visibleRadius(ball);
            if (aboveHead) {
                // Above the head, the sphere is lifted by its radius instead of being pushed
                // outward.
                hand = hand.m_82520_(0.0, radius, 0.0);
            } else {
                // Push the sphere outward from the body so it doesn't sink into it.
                Vec3 outward = hand.m_82546_(m.bodyCenter());
                // This skips normalizing a near-zero vector when the hand sits at the body centre.
                if (outward.m_82556_() > 0.0001) {
                    hand = hand.m_82549_(outward.m_82541_().m_82490_(radius));
                }
            }
        }
        if (aboveHead) {
            // The height is kept, but the point is recentred over the body in X and Z.
            hand = new Vec3(m.bodyCenter().f_82479_, hand.f_82480_, m.bodyCenter().f_82481_);
        }
        return hand;
    }
}
