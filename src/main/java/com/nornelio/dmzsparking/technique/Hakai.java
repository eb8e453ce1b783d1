package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.nornelio.dmzsparking.form.DestroyerCareer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Hakai, the destroyer's technique.
 *
 * <p>A Hakai shot never flies: when it would enter the world it is cancelled and turned into a grip on the
 * caster's homing target. The target is slowed for {@code HakaiConfig#gripTicks} ticks; on release the hit
 * is checked again (alive, same world, range, line of sight, view cone, caster not struck meanwhile). A hit
 * always deals the shot's damage; an unprotected target whose health is at most damage times
 * {@code HakaiConfig#eraseFactor} is erased outright.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Hakai {

    public static final String ID = "hakai";

    /** Colours of the Hakai shot. */
    static final int CORE   = 0xC9A0FF;
    static final int BORDER = 0x7A2FD0;
    static final int OUTLINE = 0xF0E0FF;

    private static final Vector3f VIOLET = new Vector3f(0.62f, 0.30f, 0.95f);
    private static final Vector3f ASH = new Vector3f(0.20f, 0.12f, 0.28f);

    private Hakai() {}

    /** outcome of a shot that lands. */
    enum Outcome { ERASE, DAMAGE }

    /** A held target, when the hold ends, and the cancelled shot that is applied on release. */
    private record Grip(UUID caster, UUID target, long ends, AbstractKiProjectile shot) {}

    private static final Map<UUID, Grip> GRIPS = new HashMap<>();
    /** Casters hit by someone else while their grip holds: their grip misses. Cleared when the grip
     *  resolves. */
    private static final Set<UUID> STRUCK = new HashSet<>();

    // ==================== The throw, taken away ====================
    /**
     * A Hakai shot entering the world is cancelled and becomes the grip instead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAppear(EntityJoinLevelEvent e) {
        // Only server-side joins of a ki projectile tagged with this technique's id are handled;
        // every other entity joins untouched.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof AbstractKiProjectile shot
                && ID.equals(shot.getTechniqueId()))) return;
        // Cancelled before any check, so a Hakai shot never flies: not when the caster is not a
        // server player, not when a grip already runs, not when no target is found.
        e.setCanceled(true);
        if (shot.m_19749_() instanceof ServerPlayer caster
                && e.getLevel() instanceof ServerLevel level) begin(level, caster, shot);
    }

    private static void begin(ServerLevel level, ServerPlayer caster, AbstractKiProjectile shot) {
        // One grip per caster; a second shot during a grip is simply lost.
        if (GRIPS.containsKey(caster.m_20148_())) return;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, caster).orElse(null);
        KiAttackData tech = learned(data);
        // The target is chosen once, here, and kept for the whole grip.
        LivingEntity target = data != null && tech != null
                ? TechniqueDispatcher.resolveHomingTarget(caster, level, tech, data) : null;
        // The caster can never be its own target, and the shot's own damage rule is asked here and
        // again at release.
        if (target == null || target == caster || !shot.shouldDamage(target)) {
            caster.m_5661_(Component.m_237115_("technique.dmzsparking.hakai.no_target")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // The end is an absolute game time: started at 1000 with 20 grip ticks, the grip resolves
        // on the first tick at or after 1020.
        GRIPS.put(caster.m_20148_(),
                new Grip(caster.m_20148_(), target.m_20148_(), level.m_46467_() + HakaiConfig.gripTicks(), shot));
        // The grip slows the target for its whole length; players are slowed less than creatures.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, HakaiConfig.gripTicks() + 2,
                target instanceof Player ? 1 : 5, false, false));
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    /** The player's own learned Hakai, or the predefined one when the unlocked entry is not a
     *  {@link KiAttackData}, or nothing without stats. */
    private static KiAttackData learned(StatsData data) {
        if (data == null || data.getTechniques() == null
                || data.getTechniques().getUnlockedTechniques() == null) return null;
        return data.getTechniques().getUnlockedTechniques().get(ID) instanceof KiAttackData own
                ? own : PredefinedTechniques.REGISTRY.get(ID);
    }

    // ==================== Whoever strikes, loses the grip ====================
    /**
     * A caster hurt by another entity while gripping is marked: the grip still runs out, but it misses.
     */
    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        // Only damage traced to an entity other than the caster counts; self-inflicted or
        // sourceless damage leaves the grip intact.
        if (GRIPS.containsKey(e.getEntity().m_20148_()) && e.getSource().m_7639_() != null
                && e.getSource().m_7639_() != e.getEntity()) STRUCK.add(e.getEntity().m_20148_());
    }

    // ==================== The waiting ====================
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase, so each grip advances once per server tick.
        if (e.phase != TickEvent.Phase.END || e.getServer() == null || GRIPS.isEmpty()) return;
        // The iterator's own remove is used so grips can be dropped while the map is being walked.
        Iterator<Grip> it = GRIPS.values().iterator();
        while (it.hasNext()) {
            Grip grip = it.next();
            ServerPlayer caster = e.getServer().m_6846_().m_11259_(grip.caster());
            // The shot's world is the world the grip began in.
            if (caster == null || !caster.m_6084_() || caster.m_9236_() != grip.shot().m_9236_()) {
                // Caster gone, dead or in another world: the grip is dropped without a hit.
                STRUCK.remove(grip.caster());
                it.remove();
                continue;
            }
            ServerLevel level = caster.m_284548_();
            Entity found = level.m_8791_(grip.target());
            LivingEntity target = found instanceof LivingEntity living ? living : null;
            // A target no longer found in the caster's world resolves at once, as a silent miss.
            if (target == null || level.m_46467_() >= grip.ends()) {
                // Removed before resolving, so damage dealt during resolution cannot mark this
                // caster as struck.
                it.remove();
                // Removing from STRUCK both reads and clears the mark in one step; a stale mark
                // can never carry over to the next grip.
                resolve(level, caster, target, grip.shot(), STRUCK.remove(grip.caster()));
                continue;
            }
            hold(level, caster, target);
        }
    }

    /** Particles while the grip holds: around the target, and at the caster's hand. */
    private static void hold(ServerLevel level, ServerPlayer caster, LivingEntity target) {
        // Particles only on even game ticks, halving the packets sent.
        if (level.m_46467_() % 2 != 0) return;
        double h = target.m_20206_();
        double w = target.m_20205_();
        level.m_8767_(new DustParticleOptions(VIOLET, 1.4f),
                target.m_20185_(), target.m_20186_() + h * 0.5, target.m_20189_(), 6, w * 0.6, h * 0.45, w * 0.6, 0.0);
        // With a count of 0 a single particle is sent and the three offsets are passed as its
        // vector; they match VIOLET.
        level.m_8767_(MainParticles.SPARKS.get(),
                target.m_20185_(), target.m_20186_() + h * (0.2 + level.f_46441_.m_188500_() * 0.7), target.m_20189_(),
                0, 0.62, 0.30, 0.95, 1.0);
        // A point 0.6 blocks ahead of the eyes along the look and 0.35 below, roughly the hand.
        Vec3 hand = caster.m_146892_().m_82549_(caster.m_20252_(1.0F).m_82490_(0.6)).m_82520_(0.0, -0.35, 0.0);
        level.m_8767_(ParticleTypes.f_123771_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 2, 0.08, 0.08, 0.08, 0.0);
    }

    // ==================== The meeting ====================
    /**
     * The grip ends: the hit is checked against where the target stands now.
     * <p>A missing or dead target, one in another world, out of range, out of sight or out of view, or a grip
     * whose caster was struck, escapes: it only gets smoke and a message to the caster.</p>
     */
    private static void resolve(ServerLevel level, ServerPlayer caster, LivingEntity target,
                                AbstractKiProjectile shot, boolean struck) {
        boolean hit = target != null;
        if (hit) {
            Vec3 from = caster.m_146892_();
            // Unit vector from the caster's eyes to the centre of the target's box.
            Vec3 toward = target.m_20191_().m_82399_().m_82546_(from).m_82541_();
            // Dot product of two unit vectors is the cosine of the angle between them: 1 straight
            // ahead, 0 at a right angle.
            double facing = caster.m_20252_(1.0F).m_82541_().m_82526_(toward);
            // Range is compared squared: 32 blocks gives 1024. The view limit is a cosine too: 45
            // degrees gives about 0.707.
            hit = lands(target.m_6084_(), target.m_9236_() == level, caster.m_20280_(target),
                    HakaiConfig.range(), caster.m_142582_(target),
                    facing, Math.cos(Math.toRadians(HakaiConfig.facingDegrees())), struck)
                    && shot.shouldDamage(target);
        }
        if (!hit) {
            // A null target gets no smoke and no message; only a present target that escaped is
            // reported.
            if (target != null) {
                level.m_8767_(ParticleTypes.f_123762_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                        target.m_20189_(), 12, 0.3, 0.4, 0.3, 0.01);
                caster.m_5661_(Component.m_237110_("technique.dmzsparking.hakai.escaped",
                        target.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
            }
            return;
        }

        // The damage is always applied; the outcome, judged on the health before it, only decides whether the
        // target is also erased.
        float life = target.m_21223_();
        float damage = shot.getKiDamage();
        // With 100 damage and factor 3, an unprotected target at 300 health or less is erased.
        Outcome way = outcome(shielded(target), life, damage, HakaiConfig.eraseFactor());
        shot.applyDamageOrHeal(target, damage);

        double h = target.m_20206_();
        double w = target.m_20205_();
        if (way == Outcome.ERASE) {
            // If the damage already killed it, it is not killed a second time; only the effects
            // and message follow.
            if (target.m_6084_()) {
                // The kill is credited to the caster.
                target.m_6598_(caster);
                target.m_21153_(0.0F);
                target.m_6667_(MainDamageTypes.kiblast(level, shot, caster));
            }
            level.m_8767_(new DustParticleOptions(ASH, 1.8f),
                    target.m_20185_(), target.m_20186_() + h * 0.5, target.m_20189_(), 40, w * 0.5, h * 0.5, w * 0.5, 0.02);
            level.m_8767_(ParticleTypes.f_123783_, target.m_20185_(), target.m_20186_() + h * 0.5, target.m_20189_(),
                    60, w * 0.6, h * 0.6, w * 0.6, 0.05);
            level.m_8767_(new DustParticleOptions(VIOLET, 1.2f),
                    target.m_20185_(), target.m_20186_() + h, target.m_20189_(), 20, w * 0.4, 0.3, w * 0.4, 0.04);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 1.6F, 0.6F);
            caster.m_5661_(Component.m_237110_("technique.dmzsparking.hakai.erased",
                    target.m_5446_()).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        } else {
            level.m_8767_(new DustParticleOptions(VIOLET, 1.6f),
                    target.m_20185_(), target.m_20186_() + h * 0.5, target.m_20189_(), 30, w * 0.6, h * 0.5, w * 0.6, 0.03);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_11937_,
                    SoundSource.PLAYERS, 1.0F, 0.5F);
        }
    }

    /** Whether a live entity is protected from being erased: players, bosses, owned pets, named creatures and
     *  creatures of the configured protected namespaces. */
    static boolean shielded(LivingEntity target) {
        // An entity type without a registry key is never protected by namespace.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        boolean protectedMod = key != null && HakaiConfig.protectedNamespaces().contains(key.m_135827_());
        // Owned means an owner is recorded, not merely that the creature can be tamed.
        boolean owned = target instanceof OwnableEntity tamed && tamed.m_21805_() != null;
        return shielded(target instanceof Player, target.m_6095_().m_204039_(Tags.EntityTypes.BOSSES),
                owned, target.m_8077_(), protectedMod);
    }

    // ==================== The rules ====================
    /** A target that is alive, in the same world, in range, in sight and in the caster's view is hit, unless
     *  the caster was struck during the grip. Range and view limits are inclusive. */
    static boolean lands(boolean targetAlive, boolean sameWorld, double distanceSq, double range,
                         boolean inSight, double facing, double facingMin, boolean casterStruck) {
        // Both limits include their edge: exactly at range or exactly at the view angle still
        // hits.
        return targetAlive && sameWorld && !casterStruck
                && inSight && distanceSq <= range * range && facing >= facingMin;
    }

    /** Any one reason is enough to protect a target. */
    static boolean shielded(boolean player, boolean boss, boolean owned, boolean named, boolean protectedMod) {
        return player || boss || owned || named || protectedMod;
    }

    /**
     * An unprotected target is erased when there is damage and its health is at most damage times the factor;
     * otherwise it only takes damage.
     */
    static Outcome outcome(boolean shielded, float health, float damage, double eraseFactor) {
        // A factor of 0 makes the threshold 0, which a living target never meets; zero or negative
        // damage never erases.
        return !shielded && damage > 0 && health <= damage * eraseFactor ? Outcome.ERASE : Outcome.DAMAGE;
    }

    // ==================== Granting ====================
    /**
     * Grants Hakai to a commissioned destroyer.
     *
     * @return whether it was granted by this call.
     */
    public static boolean grant(ServerPlayer player) {
        // Only commissioned destroyers are considered; everyone else gets false without touching
        // their techniques.
        if (!DestroyerCareer.commissioned(player)) return false;
        return TechniqueRewards.giveRank(player, ID, "appointed destroyer", HakaiConfig.enabled());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) grant(player);
    }

    /** Checked again every five seconds. */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent e) {
        // 100 ticks is five seconds at 20 ticks per second, counted on each player's own tick
        // count.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer player
                && player.f_19797_ % 100 == 0) grant(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // A caster who logs out loses the grip with no hit and no message.
        GRIPS.remove(e.getEntity().m_20148_());
        STRUCK.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // The maps are static and outlive a server in the same process, so they are emptied when
        // it stops.
        GRIPS.clear();
        STRUCK.clear();
    }

    // ==================== Self-check ====================
    /** Checks Hakai's rules, catalog entry, reward and config defaults; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // A held target in range and in view is hit.
        double cone = Math.cos(Math.toRadians(45));
        // 100 is a squared distance of 10 blocks, well inside 32 squared (1024).
        if (!lands(true, true, 100, 32, true, 1.0, cone, false))
            wrong.add("a held target in range, sight and view is not hit");
        // Dead, another world, out of range, behind cover, out of view or caster struck: the target escapes.
        if (lands(false, true, 100, 32, true, 1.0, cone, false)
                || lands(true, false, 100, 32, true, 1.0, cone, false)
                || lands(true, true, 33.0 * 33.0, 32, true, 1.0, cone, false)
                || lands(true, true, 100, 32, false, 1.0, cone, false)
                || lands(true, true, 100, 32, true, 0.5, cone, false)
                || lands(true, true, 100, 32, true, 1.0, cone, true))
            wrong.add("a target escapes nothing: dead, another world, out of range, behind cover, out of view "
                    + "or the caster struck still hit");
        // The limits are inclusive.
        if (!lands(true, true, 32.0 * 32.0, 32, true, cone, cone, false))
            wrong.add("the edge of range and view is counted as escaped");

        // A player, a boss, a pet, a named creature and a protected-namespace creature are protected.
        if (!shielded(true, false, false, false, false) || !shielded(false, true, false, false, false)
                || !shielded(false, false, true, false, false) || !shielded(false, false, false, true, false)
                || !shielded(false, false, false, false, true) || shielded(false, false, false, false, false))
            wrong.add("a player, boss, pet, named or story creature is not protected, or a plain creature is");
        // The protected only take damage.
        if (outcome(true, 1.0f, 1000.0f, 3.0) != Outcome.DAMAGE)
            wrong.add("a protected target - a player, a story enemy - is erased instead of taking damage");

        // Erased only at or below the threshold, only with damage, never with factor 0.
        if (outcome(false, 300f, 100f, 3.0) != Outcome.ERASE || outcome(false, 300.1f, 100f, 3.0) != Outcome.DAMAGE
                || outcome(false, 1f, 0f, 3.0) != Outcome.DAMAGE || outcome(false, 1f, 100f, 0.0) != Outcome.DAMAGE)
            wrong.add("the erase threshold is off: health at damage x factor crumbles, above it, without damage "
                    + "or with factor 0 it does not");

        // The catalog entry exists and is usable.
        Consumer<KiAttackData> template = TechniqueCatalog.template(ID);
        if (template == null) {
            wrong.add("hakai has no catalog entry");
        } else {
            KiAttackData own = new KiAttackData();
            template.accept(own);
            // The entry is applied to a fresh KiAttackData to see what the template actually sets.
            if (!own.isInstantCast() || own.getDamageMultiplier() <= 0 || own.getCooldown() < 10)
                wrong.add("hakai's catalog entry is not an instant cast with damage and a real cooldown");
        }
        // It can be learned at all.
        if (!TechniqueRewards.ids().contains(ID)) wrong.add("hakai has no way to be learned");

        // The shipped defaults leave time to escape and protect the story mods.
        if (HakaiConfig.GRIP_TICKS.getDefault() < 10
                || HakaiConfig.ERASE_FACTOR.getDefault() <= 0
                || !((List<?>) HakaiConfig.PROTECTED_NAMESPACES.getDefault()).contains("dragonminez")
                || !((List<?>) HakaiConfig.PROTECTED_NAMESPACES.getDefault()).contains("dmzsparking"))
            wrong.add("hakai's defaults leave no time to escape or would erase story enemies");

        return wrong;
    }
}
