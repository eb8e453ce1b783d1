/*
 * Runs a companion's ranged techniques and self-healing abilities on each server tick, and reacts
 * to combat events that involve it. tick picks an aim: the current target, or the owner while
 * sparring. It then refreshes the technique kit every KIT_EVERY ticks, starts regeneration when
 * allowed, and fires either a plain ki blast or a signature technique chosen by
 * FighterTechniques.choose. The cached kit and the cooldown timestamps live in the instance
 * reached through body.techniques, which the static handlers read and update for drain on melee
 * hits and for the barrier against ki projectiles. Spar shots carry a persistent flag, so
 * onSparShot can cancel their damage and count only the first hit on the owner.
 */
package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.CombatDirector;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.FighterTechniques;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.living.Techniques;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed to the Forge event bus so the static handlers below run, while the instance members
 * hold one companion's state.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CompanionTechniques {

    /**
     * Persistent-data flag on projectiles fired while sparring; tick sets it and onSparShot checks
     * and clears it.
     */
    static final String SPAR_SHOT = "dmzsparking.companionSparShot";

    /**
     * Kit refresh period in game ticks; the refresh only happens on ticks where the companion has
     * something to aim at.
     */
    static final long KIT_EVERY = 100L;
    /**
     * Null until the first refresh and whenever FighterTechniques.kit returns null; every
     * technique path, including the event handlers, stops while it is null.
     */
    private FighterTechniques.Kit kit;
    // Far in the past, so the first checks always pass.
    private long kitAt = Long.MIN_VALUE / 2;

    /**
     * Half of Long.MIN_VALUE is used rather than the minimum itself, so now minus this value stays
     * inside the long range instead of wrapping to a negative gap.
     */
    private long shotAt = Long.MIN_VALUE / 2;
    private long signatureAt = Long.MIN_VALUE / 2;
    /**
     * Game-tick deadlines: healing runs while now is below regenUntil, and no new channel starts
     * before regenReadyAt; both start at zero, so there is no healing until regenerate sets them.
     */
    private long regenUntil, regenReadyAt;
    private long drainReadyAt;
    private long barrierUntil, barrierReadyAt;
    private float regenPerTick;

    /**
     * Builds the profile CombatDirector uses. It falls back to ROOKIE rank with no known
     * techniques before the first kit loads, and to BALANCED focus when there is no person or
     * server. Style is always DISCIPLINED, and the barrier flag comes from race and rank.
     */
    CombatDirector.Profile profile(CompanionBody body) {
        FighterTechniques.Kit k = this.kit;
        FighterRules.Rank rank = k == null ? FighterRules.Rank.ROOKIE : k.rank();
        FighterRules.Focus focus = body.person() == null || body.m_20194_() == null
                ? FighterRules.Focus.BALANCED
                : Fighters.focusOf(body.m_20194_(), body.person());
        return new CombatDirector.Profile(rank, FighterRules.Style.DISCIPLINED, focus,
                k == null ? List.of() : k.known(),
                FighterTechniques.has(body.puppetRace(), rank, FighterTechniques.Ability.BARRIER));
    }

    void tick(CompanionBody body) {
        long now = body.m_9236_().m_46467_();
        LivingEntity target = body.m_5448_();

        ServerPlayer owner = body.owner();
        // The owner is the aim only when there is no real target, the order is SPAR and both share
        // a level; a real target always wins over sparring.
        boolean spar = target == null
                && body.order == CompanionOrders.Order.SPAR
                && owner != null && owner.m_9236_() == body.m_9236_();
        LivingEntity aim = target != null ? target : (spar ? owner : null);

        // A channel already started keeps healing every tick, even with nothing to aim at, so it
        // is not cut short when a fight ends.
        if (now < regenUntil) body.m_5634_(regenPerTick);

        if (aim == null) return;
        // Because kitAt starts far in the past, the first aimed tick loads the kit; if it loaded
        // at tick 1000, the next reload happens at 1100 or later.
        if (now - kitAt >= KIT_EVERY) { kitAt = now; kit = FighterTechniques.kit(body.m_20194_(), body.person()); }
        if (kit == null) return;

        regenerate(body, now);

        // When CombatDirector drives the body against a real target, regeneration above still runs
        // but firing is left to the director; sparring never takes this exit.
        if (target != null && CombatDirector.drives(body)) return;

        // choose gets the last signature and last shot times, whether the aim is a player, whether
        // this is a spar, and the distance; null means nothing is ready yet.
        String id = FighterTechniques.choose(kit.known(), now, signatureAt, shotAt,
                aim instanceof Player, spar, body.m_20270_(aim));
        if (id == null) return;

        shotAt = now;
        // Spar shots use a fixed harm of 2, even though onSparShot cancels their damage.
        float harm = spar ? 2.0F : FighterTechniques.harm(body);

        AbstractKiProjectile shot;
        // Ids starting with ki_ become plain blasts at two thirds of harm (harm 9 gives 6, spar
        // harm 2 gives about 1.33), and only ki_blast uses the large setup; any other id is a
        // signature and restarts signatureAt.
        if (id.startsWith("ki_")) {
            shot = blast(body, aim, "ki_blast".equals(id), harm / 1.5F, spar);
        } else {
            shot = FighterTechniques.shoot(body, id, aim, harm, spar);
            signatureAt = now;
        }
        if (spar && shot != null) shot.getPersistentData().m_128379_(SPAR_SHOT, true);
        // Neither blast nor FighterTechniques.shoot adds the shot to the level; it flies from here.
        if (shot != null) body.m_9236_().m_7967_(shot);

        DMZSparking.LOGGER.info("[Companion] {} fires {} at {} ({}, {} blocks).",
                body.person(), id, aim.m_7755_().getString(), spar ? "spar" : "foe",
                String.format(Locale.ROOT, "%.1f", body.m_20270_(aim)));
    }

    /**
     * Starts a new channel when race and rank allow it and FighterTechniques.regenerates accepts
     * the health and timestamps. The heal is spread evenly: max health 20, ratio 0.5 and channel
     * 40 give 0.25 per tick and 10 in total, and the next channel waits until now plus 40 plus the
     * cooldown.
     */
    private void regenerate(CompanionBody body, long now) {
        if (!FighterTechniques.has(body.puppetRace(), kit.rank(), FighterTechniques.Ability.REGENERATION)) return;
        if (!FighterTechniques.regenerates(body.m_21223_(), body.m_21233_(), now, regenReadyAt, regenUntil)) return;

        FighterTechniques.Regen regen = FighterTechniques.regeneration();
        if (regen == null) return;
        regenPerTick = (float) (body.m_21233_() * regen.ratio() / regen.channel());
        regenUntil = now + regen.channel();
        regenReadyAt = now + regen.channel() + regen.cooldown();

        DMZSparking.LOGGER.info("[Companion] {} ({}) regenerates {}% over {} ticks.",
                body.person(), body.puppetRace(), Math.round(regen.ratio() * 100.0), regen.channel());
    }

    /**
     * Aims at 60% of the target's height, turns the look with 360-degree limits so it snaps at
     * once, and launches from the eye position. Pitch is atan2 of the negated vertical gap over
     * the horizontal gap, and yaw is atan2(-dx, dz), so a target straight along +z gives yaw 0 and
     * one along +x gives -90.
     */
    private static AbstractKiProjectile blast(CompanionBody body, LivingEntity target, boolean big,
                                         float damage, boolean spar) {
        Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        Vec3 to = aim.m_82546_(body.m_146892_());
        float pitch = (float) Math.toDegrees(Math.atan2(-to.f_82480_,
                Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
        float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        body.m_21563_().m_24950_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 360.0F, 360.0F);

        KiBlastEntity shot = new KiBlastEntity(body.m_9236_(), body);
        if (big) shot.setupKiBlast(body, damage, 1.2F, 0xFFE36B, 0xFFFFFF, 1.4F, 0);
        else shot.setupKiSmall(body, damage, 1.2F, 0xFFE36B);

        shot.setKiDamage(damage);
        // Blasts leave blocks intact and expire after 30 ticks, and the aim UUID and purpose tags
        // record whom they were fired at and why.
        shot.setBlockDestructionEnabled(false);
        shot.setMaxLife(30);
        shot.getPersistentData().m_128362_("dmzsparking_living_aim", target.m_20148_());
        shot.getPersistentData().m_128359_("dmzsparking_living_purpose",
                (spar ? Techniques.Purpose.SPAR : Techniques.Purpose.DEFEND).name());
        shot.m_37251_(body, pitch, yaw, 0.0F, 1.2F, 1.0F);
        return shot;
    }

    /**
     * Runs even on canceled events, so a spar shot is neutralised whatever earlier handlers did.
     * Every attack by a flagged companion shot is canceled. Only a hit on that companion's own
     * owner clears the flag, so one shot counts once, and that hit ends the spar as lost when
     * Spar.harmPartner reports it.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onSparShot(LivingAttackEvent event) {
        Entity shot = event.getSource().m_7640_();
        if (!(event.getSource().m_7639_() instanceof CompanionBody body)) return;
        if (shot == null || body.m_9236_().m_5776_()) return;
        if (!shot.getPersistentData().m_128471_(SPAR_SHOT)) return;

        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer hit) || !hit.m_20148_().equals(body.ownerId())) return;
        shot.getPersistentData().m_128379_(SPAR_SHOT, false);

        if (body.order == CompanionOrders.Order.SPAR && Spar.harmPartner(hit)) {
            CompanionOrders.end(body, hit, "lost");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof CompanionBody body)) return;
        // Drain only works when the direct source is the body itself, so projectile hits never
        // drain.
        if (body.m_9236_().m_5776_() || event.getSource().m_7640_() != body) return;

        CompanionTechniques techniques = body.techniques;
        LivingEntity hit = event.getEntity();
        long now = body.m_9236_().m_46467_();
        if (techniques.kit == null) return;
        if (!FighterTechniques.has(body.puppetRace(), techniques.kit.rank(), FighterTechniques.Ability.DRAIN)) return;
        if (!FighterTechniques.drains(hit instanceof Player, hit instanceof Enemy, now, techniques.drainReadyAt)) return;

        FighterTechniques.Drain drain = FighterTechniques.drain();
        if (drain == null) return;
        // The heal is the dealt amount times the ratio, e.g. 6 damage at 0.25 returns 1.5, and
        // then drain waits drain.cooldown() ticks.
        float back = (float) (event.getAmount() * drain.ratio());
        body.m_5634_(back);
        techniques.drainReadyAt = now + drain.cooldown();

        DMZSparking.LOGGER.info("[Companion] {} drains {} health from {}.",
                body.person(), String.format(Locale.ROOT, "%.1f", back), hit.m_7755_().getString());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof CompanionBody body)) return;
        // Only ki projectiles whose source is not a player are considered.
        if (body.m_9236_().m_5776_() || event.getSource().m_7639_() instanceof Player) return;
        if (!(event.getSource().m_7640_() instanceof AbstractKiProjectile)) return;

        CompanionTechniques techniques = body.techniques;
        if (techniques.kit == null) return;
        if (!FighterTechniques.has(body.puppetRace(), techniques.kit.rank(), FighterTechniques.Ability.BARRIER)) return;

        long now = body.m_9236_().m_46467_();
        // Inside an active window the attack is canceled. The hit that raises the barrier is not
        // canceled itself, only later ones within barrier.ticks(), and after the window the
        // ability waits for barrierReadyAt.
        if (now < techniques.barrierUntil) { event.setCanceled(true); return; }
        if (now < techniques.barrierReadyAt) return;

        FighterTechniques.Barrier barrier = FighterTechniques.barrier();
        if (barrier == null) return;
        techniques.barrierUntil = now + barrier.ticks();
        techniques.barrierReadyAt = now + barrier.ticks() + barrier.cooldown();
        FighterTechniques.raiseBarrier(body);

        DMZSparking.LOGGER.info("[Companion] {} raises a barrier for {} ticks.",
                body.person(), barrier.ticks());
    }
}
