/*
 * Turns a cast of this technique into an instant hit: the projectile is cancelled when it joins a
 * level, and cast resolves the caster's homing target at once. A target that passes the reach
 * checks takes a share of the ki damage and is slowed. A surviving, unshielded non-player is also
 * stored in HELD, which the server tick uses to pin it in place until its end time. A spiral of
 * particles, a sound and a message mark the hit. check tests the constants and catalog entries and
 * returns a description of each rule that fails.
 */
package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Evil Containment Wave.
 *
 * The catalog projectile is cancelled on appearance and resolved instantly at
 * the homing target, if it is alive, in range, in sight and inside the view
 * cone. The target takes a share of the ki damage and is slowed for three
 * seconds; a plain creature that is neither shielded nor a player is also
 * pinned in place for that time.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class EvilContainmentWave {

    public static final String ID = "evil_containment_wave";

    static final int HOLD_TICKS = 60;
    static final double RANGE = 20.0;
    static final double VIEW_DEGREES = 45.0;
    /**
     * Scales the shot's ki damage; check expects the catalog multiplier times this to be 1.0, so a
     * multiplier of 1.6 gives 1.6 × 0.625 = 1.0.
     */
    static final float DAMAGE_SHARE = 0.625f;

    private static final Vector3f GREEN = new Vector3f(0.45f, 0.95f, 0.55f);

    private EvilContainmentWave() {}

    /**
     * Amplifier of the slowness effect: 5 for targets that are also held, 1 for shielded ones that
     * are only slowed.
     */
    static int slowness(boolean shielded) {
        return shielded ? 1 : 5;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAppear(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof AbstractKiProjectile shot)) return;
        if (!ID.equals(shot.getTechniqueId())) return;
        // Cancelled before the caster check, so the projectile never enters the world even when no
        // cast follows.
        e.setCanceled(true);
        if (shot.m_19749_() instanceof ServerPlayer caster && e.getLevel() instanceof ServerLevel level) {
            cast(level, caster, shot);
        }
    }

    private static void cast(ServerLevel level, ServerPlayer caster, AbstractKiProjectile shot) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, caster).orElse(null);
        KiAttackData technique = TechniqueCatalog.learned(data, ID);
        // Without stats or the learned technique the target stays null and the cast ends with the
        // no_target message.
        LivingEntity target = data == null || technique == null ? null
                : TechniqueDispatcher.resolveHomingTarget(caster, level, technique, data);
        boolean lands = false;
        if (target != null && target != caster && shot.shouldDamage(target)) {
            Vec3 eye = caster.m_146892_();
            // Dot product of the unit look vector and the unit vector from the eyes to the
            // target's box center; with VIEW_DEGREES 45 the cone limit is cos 45° ≈ 0.707, so a
            // target straight ahead gives 1.0 and passes.
            double facing = caster.m_20252_(1.0F).m_82541_().m_82526_(
                    target.m_20191_().m_82399_().m_82546_(eye).m_82541_());
            // The distance argument is squared, as the checks in check show: 20 × 20 at RANGE 20
            // lands, 21 × 21 does not.
            lands = Hakai.lands(target.m_6084_(), target.m_9236_() == level,
                    caster.m_20280_(target), RANGE, caster.m_142582_(target),
                    facing, Math.cos(Math.toRadians(VIEW_DEGREES)), false);
        }
        if (!lands) {
            caster.m_5661_(Component.m_237115_(
                    "technique.dmzsparking." + ID + ".no_target").m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        shot.applyDamageOrHeal(target, shot.getKiDamage() * DAMAGE_SHARE);
        // If the hit killed the target, no slow, hold, particles or message follow.
        if (!target.m_6084_()) return;

        boolean shielded = Hakai.shielded(target);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HOLD_TICKS, slowness(shielded), false, false));
        if (!shielded && !(target instanceof Player)) {
            // Keyed by UUID, so casting again on a held target replaces its hold with a new
            // position and a new end time 60 ticks after the current game time.
            HELD.put(target.m_20148_(), new Hold(target, target.m_20182_(), level.m_46467_() + HOLD_TICKS));
        }
        // The spiral starts 0.8 blocks along the look direction from the eyes and 0.3 lower.
        whirl(level, caster.m_146892_().m_82549_(caster.m_20252_(1.0F).m_82490_(0.8)).m_82520_(0, -0.3, 0), target);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11886_, SoundSource.PLAYERS, 0.7f, 1.6f);
        caster.m_5661_(Component.m_237110_(
                shielded ? "technique.dmzsparking." + ID + ".slowed" : "technique.dmzsparking." + ID + ".held",
                target.m_5446_()).m_130940_(ChatFormatting.GREEN), true);
    }

    /** A green spiral from the caster's hands to the target's center, then a ring around it. */
    private static void whirl(ServerLevel level, Vec3 hands, LivingEntity target) {
        Vec3 middle = target.m_20191_().m_82399_();
        Vec3 step = middle.m_82546_(hands);
        // Two points per block of distance, at least 2; at 5 blocks this gives 10, and the
        // inclusive loop draws 11 particles over three full turns (6π).
        int points = Math.max(2, (int) Math.ceil(step.m_82553_() * 2));
        for (int i = 0; i <= points; i++) {
            double f = (double) i / points;
            double a = f * Math.PI * 6.0;
            Vec3 p = hands.m_82549_(step.m_82490_(f)).m_82520_(Math.cos(a) * 0.4, Math.sin(a) * 0.4, 0);
            level.m_8767_(new DustParticleOptions(GREEN, 1.3f), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03, 0.03, 0.03, 0);
        }
        ring(level, target, 0);
    }

    /** Six points of green light turning around the target. */
    private static void ring(ServerLevel level, LivingEntity target, long time) {
        // Radius is the target's width, at least 0.6; points sit π/3 apart at 0.2, 0.5 and 0.8 of
        // its height, and the angle grows by 0.6 per tick of time.
        double w = Math.max(0.6, target.m_20205_());
        for (int i = 0; i < 6; i++) {
            double a = time * 0.6 + i * Math.PI / 3.0;
            level.m_8767_(new DustParticleOptions(GREEN, 1.2f),
                    target.m_20185_() + Math.cos(a) * w,
                    target.m_20186_() + target.m_20206_() * (0.2 + (i % 3) * 0.3),
                    target.m_20189_() + Math.sin(a) * w, 1, 0, 0, 0, 0);
        }
    }

    // --- the hold ----------------------------------------------------------

    private record Hold(LivingEntity target, Vec3 at, long ends) {}

    private static final Map<UUID, Hold> HELD = new HashMap<>();

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Runs once per server tick, in the END phase, and skips the loop when nothing is held.
        if (e.phase != TickEvent.Phase.END || HELD.isEmpty()) return;
        Iterator<Hold> it = HELD.values().iterator();
        while (it.hasNext()) {
            Hold hold = it.next();
            LivingEntity target = hold.target();
            // Removing through the iterator drops dead, removed or expired holds while the map is
            // being walked.
            if (!target.m_6084_() || target.m_213877_() || !(target.m_9236_() instanceof ServerLevel level)
                    || level.m_46467_() >= hold.ends()) {
                it.remove();
                continue;
            }
            // Each tick the target is moved back to where it was hit and its motion zeroed, so it
            // cannot drift during the hold.
            target.m_6021_(hold.at().f_82479_, hold.at().f_82480_, hold.at().f_82481_);
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;
            // Drawing the ring only on even ticks halves the particles; the angle then advances
            // 1.2 per draw.
            if (level.m_46467_() % 2 == 0) ring(level, target, level.m_46467_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // HELD is static and holds live entity references, so it is emptied when the server stops
        // and no hold carries into a later server.
        HELD.clear();
    }

    // --- invariants --------------------------------------------------------

    /** Falhas quando o laço for alterado. Lista vazia = sem erro. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        if (slowness(false) != 5 || slowness(true) != 1) {
            wrong.add("a plain creature is not held, or a player, boss or story figure is held instead of slowed");
        }

        double cone = Math.cos(Math.toRadians(VIEW_DEGREES));
        // The first case sits exactly on the range and cone limits and must land; the second is
        // just past range; the third is close but out of sight.
        if (!Hakai.lands(true, true, 20.0 * 20.0, RANGE, true, cone, cone, false)
                || Hakai.lands(true, true, 21.0 * 21.0, RANGE, true, 1.0, cone, false)
                || Hakai.lands(true, true, 5.0 * 5.0, RANGE, false, 1.0, cone, false)) {
            wrong.add("the wave reaches past its range or through cover");
        }

        KiAttackData t = ScatteringBullet.template(ID);
        // Requires an instant cast whose scaled damage equals 1.0 within 0.0001 and a cooldown of
        // 30.
        if (t == null || !t.isInstantCast() || Math.abs(t.getDamageMultiplier() * DAMAGE_SHARE - 1.0F) > 0.0001F
                || t.getCooldown() != 30) {
            wrong.add("its catalog entry is not an instant cast hitting with 1.0 and a 30 s cooldown");
        }

        if (!SkillsInstaller.oursFor("roshi").contains(ID) || SkillsInstaller.price(ID) != 6000) {
            wrong.add("Roshi does not sell it for 6000 TP");
        }
        return wrong;
    }
}
