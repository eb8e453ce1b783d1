package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.form.InstinctEgoStack;
import com.nornelio.dmzsparking.form.InstinctRules;
import com.nornelio.dmzsparking.form.InstinctTraining;
import com.nornelio.dmzsparking.form.TrainingConfig;
import com.nornelio.dmzsparking.form.TrainingLessons;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ultra Instinct's passive dodge: while a Sign or Mastered stage is active, readable attacks may
 * be evaded for Ki, with a cooldown between dodges and a streak over dodges close together. A
 * player who cannot afford the Ki takes the hit. Also lowers the Ki cost of DragonMinez's own
 * evasion in those stages. Tuning: {@link TrainingConfig#dodge()}, {@link TrainingConfig#uiDodge()}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class UltraInstinctEvasion {

    private UltraInstinctEvasion() {}
    /**
     * last is the tick of the last dodge and count is the streak length. projectile is the entity
     * ID let through, or -1. passUntil is the last tick of that pass window, or -1.
     */
    private record Row(long last, int count, int projectile, long passUntil) {}
    private static final Map<UUID, Row> ROWS = new ConcurrentHashMap<>();
    private static final String GROUP = "ultrainstinct";

    /** DragonMinez's evasion event: Ultra Instinct Sign spends less Ki, Mastered spends none. */
    private static final double SIGN_COST = 0.35;
    private static final double MASTERED_COST = 0.0;

    /** The active-stack level, or 0: learned stages only, knocked-down or fused is never UI. */
    public static int activeLevel(StatsData data) {
        if (data == null || data.getStatus().isKnockedDown() || data.getStatus().isFused()) return 0;
        if (!GROUP.equalsIgnoreCase(data.getCharacter().getActiveStackFormGroup())) return 0;
        String active = data.getCharacter().getActiveStackForm();
        int level = "mastered".equals(active) ? 2 : "sign".equals(active) ? 1 : 0;
        if (level > 0 && data.getSkills().getSkillLevel(GROUP) >= level) return level;
        return 0;
    }

    /** Whether the dodge is switched on and an Ultra Instinct stage is active. */
    public static boolean owns(StatsData data) {
        return TrainingConfig.uiDodge() && activeLevel(data) > 0;
    }

    /**
     * Runs at HIGHEST priority so a cancelled attack never reaches lower handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer defender) || !TrainingConfig.uiDodge()) return;
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof LivingEntity attacker) || attacker == defender) return;
        Entity direct = source.m_7640_();
        long now = defender.m_9236_().m_46467_();
        Row row = ROWS.get(defender.m_20148_());
        // A projectile already dodged passes through until its window ends
        if (row != null && direct != null && direct.m_19879_() == row.projectile() && now <= row.passUntil()) {
            event.setCanceled(true);
            return;
        }
        // Counts as melee only when the damage comes straight from the attacker and has one of the
        // three listed damage types.
        boolean melee = direct == attacker && (source.m_276093_(DamageTypes.f_268464_)
                || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_));
        boolean blast = direct instanceof KiBlastEntity;

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, defender).orElse(null);
        int level = activeLevel(data);

        // Owners of the Divine Kamehameha can glide through beams, if the stack tune allows it
        InstinctEgoStack.Tune tune = TrainingConfig.stackTune();
        // The technique key here must match DIVINE_KAMEHAMEHA. Ki blasts never glide; they go
        // through the readable check instead.
        boolean glide = level > 0 && tune.glide() && direct instanceof AbstractKiProjectile proj
                && !blast && proj.getKiType() != null
                && InstinctEgoStack.beam(proj.getKiType().name())
                && data.getBaseTechniques() != null
                && data.getBaseTechniques().getUnlockedTechniques().containsKey("kamehameha_divine");
        boolean readableShot = blast;
        // A glided beam skips the readability rules. The casts below run only when direct is a
        // KiBlastEntity.
        if (!glide) {
            boolean minorHit = readableShot && ((KiBlastEntity) direct).isMinorClashAttack();
            String blastTechnique = readableShot ? ((KiBlastEntity) direct).getTechniqueId() : null;
            boolean giantBall = readableShot
                    && ((KiBlastEntity) direct).getKiType() == AbstractKiProjectile.KiType.GIANT_BALL;
            if (!InstinctRules.readable(melee, blast, minorHit, blastTechnique, giantBall, TrainingConfig.uiKiBlasts()))
                return;
        }
        // This also guards data: level is 0 whenever data is null, so the status reads below never
        // see null.
        if (level == 0) return; // no active stage - no dodge
        // No dodge without a character, while stunned, spectating, dashing or in a lesson
        if (!data.getStatus().isHasCreatedCharacter() || data.getStatus().isStunned() || defender.m_5833_()
                || defender.m_21023_(MainEffects.STUN.get()) || data.getCooldowns().hasCooldown("DashActive")
                || TrainingLessons.running(defender)) return;
        // The cooldown is measured from the last dodge, not from the last attack.
        if (row != null && now - row.last() < TrainingConfig.uiCooldown()) return;

        InstinctRules.Dodge cfg = TrainingConfig.dodge();
        // The glide costs its own share of max Ki (at least 1, or nothing), other dodges the stage's cost
        float cost = glide
                ? (tune.glideKi() > 0
                ? Math.max(1f, (float) (data.getMaxEnergy() * tune.glideKi()))
                : 0f)
                : InstinctRules.kiCost(level, data.getMaxEnergy(), cfg);
        // Glide example: 1000 max Ki at glideKi 0.05 costs 50, and 10 max Ki costs 1, not 0.5. A
        // player short of Ki takes the hit with no roll and no change to the streak.
        if (data.getResources().getCurrentEnergy() < cost) return;
        // Dodges close together build a streak
        int streak = (row != null && now - row.last() <= TrainingConfig.uiStreakTicks()) ? row.count() : 0;
        // The better of the stack mastery and the plain form mastery counts
        String stack = (level == 2) ? "mastered" : "sign";
        double mastery = Math.max(data.getCharacter().getStackFormMasteries().getMastery(GROUP, stack),
                data.getCharacter().getFormMasteries().getMastery(GROUP, stack));
        double chance = InstinctRules.dodgeChance(level, mastery,
                InstinctTraining.whisLessons(defender), attacker instanceof Player, streak, cfg);
        // Scaled by how long the stack has been up
        chance *= InstinctEgoStack.fade(InstinctEgoStack.seconds(defender), tune);
        // The roll is in [0, 1), so a chance of 0 never dodges and a chance of 1 or more always
        // does.
        if (defender.m_217043_().m_188500_() >= chance) return;

        event.setCanceled(true); // nothing lands
        // Ki is taken only once the dodge is decided. The stored count is streak + 1, so it
        // restarts at 1 once the streak window has passed. A blast passes through for 20 ticks, a
        // glided beam for 100.
        if (cost > 0f) data.getResources().removeEnergy(cost);
        // Remember the dodge; a dodged ki blast or glided beam keeps its entity ID and passes
        // through until the window ends
        ROWS.put(defender.m_20148_(), new Row(now, streak + 1,
                blast || glide ? direct.m_19879_() : -1,
                blast ? now + 20L
                : glide ? now + 100L // a glided beam passes through for longer
                : -1L));

        // The sound plays for everyone nearby, at a pitch between 1.2 and 1.4.
        defender.m_9236_().m_6263_(null, defender.m_20185_(), defender.m_20186_(), defender.m_20189_(),
                MainSounds.EVASION1.get(), SoundSource.PLAYERS,
                1.0f, 1.2f + defender.m_217043_().m_188501_() * 0.2f);
        // The evasion animation, picked by where the attack comes from
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(defender.m_20148_(),
                TriggerAnimationS2C.AnimationType.EVASION, variant(defender, blast ? direct : attacker)),
                defender);
        // Ki has changed, so resources are resynced to the player and to everyone tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(defender), defender);
    }

    /**
     * The evasion animation's variant for where the attack comes from: 2 ahead (or on the same
     * spot), 1 behind, 3 and 4 to either side.
     */
    public static int variant(Entity defender, Entity attacker) {
        // The offset is flattened to the horizontal plane, so height difference never changes the
        // variant.
        Vec3 to = new Vec3(attacker.m_20185_() - defender.m_20185_(), 0, attacker.m_20189_() - defender.m_20189_());
        // An attacker on the same spot would mean normalizing a zero vector, so that case counts
        // as ahead.
        if (to.m_82556_() < 1e-6) return 2;
        to = to.m_82541_();
        Vec3 look = Vec3.m_82498_(0, defender.m_146908_());
        double forward = look.m_82526_(to);
        // The sideways axis on this Y-rot is (-z, x)
        double right = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82526_(to);
        // A tie between the two axes goes to ahead or behind. Example: an attacker straight behind
        // gives forward -1, which is variant 1.
        if (Math.abs(forward) >= Math.abs(right)) return forward > 0 ? 2 : 1;
        return right > 0 ? 3 : 4;
    }

    // --- Cleanup hooks ---

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ROWS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        ROWS.clear();
    }

    /** The technique key that allows the beam glide. */
    public static final String DIVINE_KAMEHAMEHA = "kamehameha_divine";

    @SubscribeEvent
    public static void onEvasion(DMZEvent.PlayerEvasionEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // activeLevel already requires the Ultra Instinct group and a learned stage, so a
            // knocked-down or fused player pays the full cost.
            if (activeLevel(data) == 0) return;
            String stackForm = uiStackForm(data.getCharacter().getActiveStackFormGroup(),
                    data.getCharacter().getActiveStackForm());
            if (stackForm == null) return; // not Ultra Instinct - leave the evasion cost alone
            // Any form name containing "mastered", in any case, gets the Mastered share.
            boolean mastered = stackForm.toLowerCase(Locale.ROOT).contains("mastered");
            double share = mastered ? MASTERED_COST : SIGN_COST;
            // The cost is rounded down. At Sign, 100 Ki becomes 35 and 7 Ki becomes 2; at Mastered
            // it is always 0.
            event.setKiCost((int) Math.floor(event.getKiCost() * share));
        });
    }

    /**
     * The active stack form when the stack group is Ultra Instinct and a form is set, otherwise
     * null.
     */
    public static String uiStackForm(String stackGroup, String stackForm) {
        // The group match ignores case, as in activeLevel.
        if (stackGroup == null || !GROUP.equalsIgnoreCase(stackGroup)) return null;
        if (stackForm == null || stackForm.isEmpty()) return null;
        return stackForm;
    }
}
