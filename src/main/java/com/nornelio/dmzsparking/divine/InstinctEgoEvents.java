package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.form.InstinctEgoStack;
import com.nornelio.dmzsparking.form.InstinctRules;
import com.nornelio.dmzsparking.form.TrainingConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Game events for the Ultra Instinct / Ultra Ego stack: the periodic count, the damage hardening,
 * the aura that stops readable ki blasts, and the opening after a countered block. The decisions
 * live in {@link com.nornelio.dmzsparking.form.InstinctRules} and
 * {@link com.nornelio.dmzsparking.form.InstinctEgoStack}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class InstinctEgoEvents {

    /** Game time of each player's last countered block, which opens the counter window. */
    private static final Map<UUID, Long> OPENINGS = new ConcurrentHashMap<>();

    private InstinctEgoEvents() {}

    private static StatsData stats(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // This runs on the server at the end of the player tick, once every 20 ticks of the
        // player's counter.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 20 != 0) return;
        InstinctEgoStack.count(p, UltraInstinctEvasion.activeLevel(stats(p)) > 0);
    }

    /** At instinct stage 2 the final damage is hardened. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        // LOW priority lets normal-priority handlers set the amount first. Cancelled damage is
        // left alone.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        int stage = UltraInstinctEvasion.activeLevel(stats(p));
        // Only stage exactly 2 hardens; stages 1 and 3 pass the damage unchanged.
        if (stage != 2) return;
        event.setAmount(InstinctEgoStack.hardened(event.getAmount(), stage, TrainingConfig.stackTune()));
    }

    /** A readable ki blast from someone else is stopped by the Ultra Ego aura, if enabled. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        // HIGH priority cancels the hit before normal-priority handlers see it.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        // Only ki blasts qualify, and the player's own blast is never stopped.
        if (!(event.getSource().m_7640_() instanceof KiBlastEntity blast)
                || event.getSource().m_7639_() == p) return;
        if (!InstinctRules.readable(false, true, blast.isMinorClashAttack(), blast.getTechniqueId(),
                blast.getKiType() == AbstractKiProjectile.KiType.GIANT_BALL, true)) return;
        // Level 0 means Ultra Ego is off. The aura also needs egoAura enabled in the stack tune.
        if (UltraEgoFuel.activeLevel(stats(p)) != 0 && TrainingConfig.stackTune().egoAura()) {
            event.setCanceled(true);              // the hit does not land
            blast.m_146870_();                    // and the blast is removed
        }
    }

    /** A block under Ultra Ego is countered: reduce its damage and stamp the opening (read back in onHurt). */
    @SubscribeEvent
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        ServerPlayer p = event.getVictim();
        if (p == null || event.isCanceled() || UltraEgoFuel.activeLevel(stats(p)) == 0) return;
        InstinctEgoStack.Tune tune = TrainingConfig.stackTune();
        event.setFinalDamage(InstinctEgoStack.countered(event.getFinalDamage(), tune));
        // The opening is only stamped when there is a bonus to give. With counterBonus 0 no entry
        // is kept.
        if (tune.counterBonus() > 0.0) OPENINGS.put(p.m_20148_(), p.m_9236_().m_46467_());
    }

    /** While the opening lasts, the player's own hits deal bonus damage; otherwise the opening is dropped. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Only a player hitting some other living entity qualifies.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)
                || event.getEntity() == p || !(event.getEntity() instanceof LivingEntity)) return;
        Long since = OPENINGS.get(p.m_20148_());
        if (since == null) return;
        InstinctEgoStack.Tune tune = TrainingConfig.stackTune();
        // An expired window or Ultra Ego switched off drops the entry. The entry is also dropped
        // at logout and at server stop.
        if (!InstinctEgoStack.opening(p.m_9236_().m_46467_(), since, tune)
                || UltraEgoFuel.activeLevel(stats(p)) == 0) {
            OPENINGS.remove(p.m_20148_());
            return;
        }
        // A hit does not use up the opening, so every hit inside the window gains the bonus. With
        // counterBonus 0.25, 8 damage becomes 10. Zero or negative amounts are left as they are.
        if (event.getAmount() > 0.0f) event.setAmount((float) (event.getAmount() * (1.0 + tune.counterBonus())));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        OPENINGS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { OPENINGS.clear(); }
}
