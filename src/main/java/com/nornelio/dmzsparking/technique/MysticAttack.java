package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.techniques.KiAttackData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * mystic_attack: the ki projectile DragonMineZ spawns for it is cancelled and replaced by an arm drawn as a
 * green line of particles along the caster's look, reaching at most {@link #REACH} blocks or up to the first
 * wall. The first living target it reaches takes the technique's damage and is thrown away from the caster;
 * without a target the caster is told so.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MysticAttack {

    public static final String ID = "mystic_attack";

    /** How far the arm reaches, in blocks. */
    static final double REACH = 10.0;
    /** Only a target the arm comes within this of takes the blow. */
    static final float FIST = 0.4f;
    /** Horizontal strength of the throw away from the caster. */
    static final double PUSH = 0.6;

    private static final Vector3f GREEN = new Vector3f(0.35f, 0.75f, 0.25f);

    private MysticAttack() { }

    /** How far the arm is allowed to reach: the distance to the wall, never more than the arm nor less than zero. Pure, so it is checkable. */
    static double reach(double blockDistance, double reach) {
        // Worked cases: no wall reported as 30 gives 10, a wall at 4 gives 4, and -1 gives 0.
        // check() tests exactly these three.
        return Math.max(0.0, Math.min(blockDistance, reach));
    }

    /** A ball of this technique is no ball: cancelled before any other handler sees it, replaced by the arm. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAppear(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof AbstractKiProjectile shot)
                || !ID.equals(shot.getTechniqueId())) return;
        // The ball is cancelled before its owner is tested, so it never enters the level, even
        // when no strike follows.
        e.setCanceled(true);
        if (shot.m_19749_() instanceof ServerPlayer caster && e.getLevel() instanceof ServerLevel level) {
            strike(level, caster, shot);
        }
    }

    private static void strike(ServerLevel level, ServerPlayer caster, AbstractKiProjectile shot) {
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20252_(1.0f).m_82541_();
        HitResult wall = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a miss the full REACH is used. Otherwise the arm runs from the eye to the wall point,
        // clamped by reach().
        double length = reach(wall.m_6662_() == HitResult.Type.MISS ? REACH : wall.m_82450_().m_82554_(eye), REACH);
        Vec3 end = eye.m_82549_(look.m_82490_(length));

        // The search box is the caster's box swept along the arm and grown by 1 on every side. A
        // candidate must be living, pass the alive test, not be the caster, and be accepted by the
        // shot's own shouldDamage.
        EntityHitResult hit = ProjectileUtil.m_150175_(level, caster, eye, end, caster.m_20191_()
                .m_82369_(look.m_82490_(length)).m_82400_(1.0),
                candidate -> candidate instanceof LivingEntity living && living.m_6084_()
                        && candidate != caster && !candidate.m_5833_() && shot.shouldDamage(candidate), FIST);
        // The arm ends on the target's hit point, else at the wall or at full reach.
        Vec3 fist = hit != null ? hit.m_82450_() : end;

        // The arm is drawn from 0.4 below the eye, and before the target test, so it shows on a
        // miss too.
        arm(level, eye.m_82520_(0.0, -0.4, 0.0), fist);

        // Without a target the caster gets a sound and a gray message, and no damage is dealt.
        if (hit == null || !(hit.m_82443_() instanceof LivingEntity target)) {
            level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), SoundEvents.f_12317_,
                    SoundSource.PLAYERS, 0.8f, 0.7f);
            caster.m_5661_(Component.m_237115_("technique.dmzsparking.mystic_attack.no_target")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        shot.applyDamageOrHeal(target, shot.getKiDamage());
        // Throw the target along the arm's look, away from the caster, and mark it so the motion reaches the client.
        target.m_5997_(look.f_82479_ * PUSH, 0.15, look.f_82481_ * PUSH);
        target.f_19864_ = true;
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12316_,
                SoundSource.PLAYERS, 1.2f, 0.8f);
        level.m_8767_(new DustParticleOptions(GREEN, 1.6f), fist.f_82479_, fist.f_82480_, fist.f_82481_, 14, 0.25, 0.25, 0.25, 0.02);
    }

    private static void arm(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // This gives three segments per block, never fewer than 2, and the loop is inclusive. A
        // 10-block arm gives 30 segments and 31 particles. A zero-length arm still gives 3
        // particles on one spot.
        int points = Math.max(2, (int) Math.ceil(step.m_82553_() * 3));
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.m_82549_(step.m_82490_((double) i / points));
            level.m_8767_(new DustParticleOptions(GREEN, 1.1f), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (reach(30, REACH) != REACH || reach(4, REACH) != 4 || reach(-1, REACH) != 0) {
            wrong.add("the arm reaches past its ten blocks or through a wall");
        }
        KiAttackData t = ScatteringBullet.template(ID);
        // The multiplier is compared exactly as a float, so any other value fails.
        if (t == null || !t.isInstantCast() || t.getDamageMultiplier() != 1.75f) {
            wrong.add("its catalog entry is not an instant cast with kaioken_attack's 1.75");
        }
        if (!SkillsInstaller.oursFor("piccolo").contains(ID) || SkillsInstaller.price(ID) != 5000
                || !SkillsInstaller.races(ID).equals(List.of("namekian"))) {
            wrong.add("Piccolo does not sell it for 5000 TP to Namekians only");
        }
        return wrong;
    }
}
