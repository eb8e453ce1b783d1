// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.CombatEvent (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's fighting: charging ki (ki refills by 2 % of the most a tick, the power release rises
 * a point every 5 ticks up to its most) and lowering the release (a point every 5 ticks), the ki
 * blast, a melee strike (StrikeAttackFireEvent), the speed dodge (PlayerEvasionEvent, at the fly
 * dash's ki), a blocking player's guard (PlayerBlockEvent, half the blow) and the training points
 * each hit he lands pays (the configured TP per hit, through TPGainEvent, shared).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public class CombatEvent {
    /** Players holding the lower-release key. */
    private static final Set<UUID> LOWERING = ConcurrentHashMap.newKeySet();

    /** Ends a knockdown: the player's status is no longer knocked down. */
    public static void releaseKnockdown(ServerPlayer player, StatsData data) {
        if (data != null) data.getStatus().setKnockedDown(false);
    }

    /** The lower-release key is held or let go. */
    public static void lowerRelease(ServerPlayer player, boolean down) {
        if (down) LOWERING.add(player.m_20148_()); else LOWERING.remove(player.m_20148_());
    }

    /**
     * A ki blast from the player's eyes, along his look or at the target: it needs an empty main
     * hand and its ki (2 % of the most, a tenth of the baseline form drain), then KiAttackFireEvent
     * is posted. False when it is not fired.
     */
    public static boolean kiBlast(ServerPlayer player, StatsData data, Entity target) {
        if (!player.m_21205_().m_41619_()) return false;
        Integer drain = ConfigManager.getCombatConfig().getBaselineFormDrain();
        int cost = (int) (data.getMaxEnergy() * 0.02f + (drain == null ? 0 : drain) * 0.1f);
        if (data.getResources().getCurrentEnergy() < cost) return false;
        data.getResources().removeEnergy(cost);
        KiBlastEntity shot = new KiBlastEntity(player.m_284548_(), player);
        shot.setupKiSmall(player, (float) data.getKiDamage(), 1.2F, 0xFFE36B);
        shot.m_6034_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        if (target != null) {
            Vec3 aim = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
            if (aim.m_82556_() > 1.0e-7) shot.m_20256_(aim.m_82541_().m_82490_(shot.getKiSpeed()));
        }
        shot.release();
        player.m_284548_().m_7967_(shot);
        MinecraftForge.EVENT_BUS.post(new DMZEvent.KiAttackFireEvent(player, shot.getTechniqueId()));
        return true;
    }

    /** Charging fills the ki and raises the release; the lower-release key lowers it. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        Resources res = data.getResources();
        int release = res.getPowerRelease();
        if (data.getStatus().isChargingKi()) {
            res.setCurrentEnergy(Math.min(data.getMaxEnergy(), res.getCurrentEnergy() + data.getMaxEnergy() * 0.02f));
            if (player.f_19797_ % 5 == 0 && release < data.getMaxPowerRelease()) res.setPowerRelease(release + 1);
        } else if (LOWERING.contains(player.m_20148_()) && player.f_19797_ % 5 == 0 && release > 0) {
            res.setPowerRelease(release - 1);
        }
        if (res.getPowerRelease() != release) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /** A player's melee strike. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof LivingEntity) {
            MinecraftForge.EVENT_BUS.post(new DMZEvent.StrikeAttackFireEvent(player, ""));
        }
    }

    /** The speed dodge: by the meditation skill's chance a player evades a blow, for ki. */
    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == player) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        CombatConfig config = ConfigManager.getCombatConfig();
        if (data == null || !config.getEnableSpeedDodge()) return;
        int meditation = data.getSkills().getSkillLevel("meditation");
        if (player.m_217043_().m_188500_() >= SpeedDodgeHandler.dodgeChance(data, attacker, meditation, config)) return;
        DMZEvent.PlayerEvasionEvent evasion = new DMZEvent.PlayerEvasionEvent(player, DashHandler.getFlyDashKiCost());
        if (MinecraftForge.EVENT_BUS.post(evasion) || data.getResources().getCurrentEnergy() < evasion.getKiCost()) return;
        data.getResources().removeEnergy(evasion.getKiCost());
        event.setCanceled(true);
    }

    /** A blocking player takes half the blow of a living attacker, or what PlayerBlockEvent leaves. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == player) return;
        boolean blocking = StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.getStatus().isBlocking()).orElse(false);
        if (!blocking) return;
        DMZEvent.PlayerBlockEvent block = new DMZEvent.PlayerBlockEvent(player, attacker, event.getAmount() / 2);
        if (!MinecraftForge.EVENT_BUS.post(block)) event.setAmount(block.getFinalDamage());
    }

    /** A hit a player lands on another living entity pays the TP per hit, shared with his party. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player || event.getAmount() <= 0) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Integer perHit = ConfigManager.getServerConfig().getGameplay().getTpPerHit();
        if (data == null || perHit == null || perHit <= 0) return;
        DMZEvent.TPGainEvent gain = new DMZEvent.TPGainEvent(player, perHit, true);
        if (MinecraftForge.EVENT_BUS.post(gain)) return;
        data.getResources().addTrainingPoints(gain.getTpGain(), false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LOWERING.remove(event.getEntity().m_20148_());
    }
}
