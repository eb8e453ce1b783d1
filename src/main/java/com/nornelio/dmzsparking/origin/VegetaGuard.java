package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Vegeta's prologue rules. A player who dies on Vegeta while the prologue runs does not go to
 * the Otherworld: the death is cancelled and the player wakes at the prologue's checkpoint,
 * healed, with harmful effects cleared and nothing lost. Damage that bypasses invulnerability
 * (/kill, the void) is not caught.
 *
 * <p>The tutorial grounds on Vegeta are also guarded: non-operators can neither break nor place
 * blocks there, and explosions leave them whole.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaGuard {

    static final String DEATH_LINE = "prologue.dmzsparking.vegeta.death.restart";

    private VegetaGuard() { }

    // ---- death: wake at the checkpoint - only while the prologue runs ---------------------

    /**
     * Only on Vegeta, only while the prologue runs, never for damage that bypasses
     * invulnerability. Without a safe spot near the checkpoint the death goes on as usual.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) // before the Otherworld takes over
    public static void onDeath(LivingDeathEvent event) {
        // Non-players, and players off Vegeta, die as usual.
        if (!(event.getEntity() instanceof ServerPlayer player) || !SaiyanPrologue.onVegeta(player)) {
            return;
        }
        // The bypass tag is what /kill and the void carry. Because of && short-circuiting, shut is
        // only asked once the first two conditions hold.
        boolean counts = !event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && SaiyanPrologue.runs(player)
                && !SaiyanPrologue.shut(player, "the Saiyan prologue's death rule");
        // Vegeta and the bypass are already folded in above, so this reduces to counts. It goes
        // through the same function that check() tests.
        if (!restartsAtStep(true, counts, false)) {
            return;
        }
        BlockPos anchor = SaiyanPrologue.checkpoint(player);
        BlockPos back = anchor == null ? null : SaiyanPrologue.safeSpot(player.m_284548_(), anchor, "the wake after a death");
        if (back == null) {
            return; // nowhere safe to wake: the death goes on
        }
        // The death is cancelled only after a safe spot exists, so a failed lookup never leaves a
        // cancelled death with no wake.
        event.setCanceled(true); // nothing is lost
        player.m_21153_(player.m_21233_());
        player.m_20095_();
        // harmful effects are cleared too
        for (MobEffectInstance effect : List.copyOf(player.m_21220_())) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                player.m_21195_(effect.m_19544_());
            }
        }
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        // The +0.5 centres the player on the block. For example, a spot at (-370, 80, 252) wakes
        // the player at (-369.5, 80, 252.5).
        player.m_8999_(player.m_284548_(), back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        SaiyanPrologue.show(player, Component.m_237115_(DEATH_LINE));
        DMZSparking.LOGGER.info("[Origin] {} died on Vegeta during the prologue ({}, step {}) - no Otherworld: wakes at {}, nothing lost.",
                player.m_36316_().getName(), event.getSource().m_19385_(), SaiyanPrologue.step(player), back.m_123344_());
    }

    /** The verdict, without a world. */
    static boolean restartsAtStep(boolean onVegeta, boolean prologueHolds, boolean bypassesInvulnerability) {
        return onVegeta && prologueHolds && !bypassesInvulnerability;
    }

    // ---- the tutorial grounds: no block work for non-operators -------------------------

    /**
     * Block work inside the tutorial grounds is refused while active, except for operators
     * (permission level 2).
     */
    static boolean refuses(boolean active, boolean onTutorialGround, boolean operator) {
        return active && onTutorialGround && !operator;
    }

    private static boolean guarded(ServerLevel level, BlockPos pos) {
        // The same coordinates in any other dimension are never guarded.
        return level.m_46472_().equals(VegetaWorldgen.VEGETA) && SaiyanPrologue.tutorialGround(pos);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getPlayer() instanceof ServerPlayer player
                && refuses(true, guarded(level, event.getPos()), player.m_20310_(2))) {
            event.setCanceled(true);
            SaiyanPrologue.show(player, Component.m_237115_("prologue.dmzsparking.vegeta.ground.protected").m_130940_(ChatFormatting.GOLD));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // A placing entity that is not a ServerPlayer never counts as an operator, so its
            // placement is refused. Only players get the message.
            boolean operator = event.getEntity() instanceof ServerPlayer p && p.m_20310_(2);
            if (refuses(true, guarded(level, event.getPos()), operator)) {
                event.setCanceled(true);
                if (event.getEntity() instanceof ServerPlayer player) {
                    SaiyanPrologue.show(player,
                            Component.m_237115_("prologue.dmzsparking.vegeta.ground.protected").m_130940_(ChatFormatting.GOLD));
                }
            }
        }
    }

    /** Explosions leave the guarded grounds whole too. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // The explosion still goes off; only guarded blocks are dropped from its list. There
            // is no operator exception here.
            event.getAffectedBlocks().removeIf(pos -> guarded(level, pos));
        }
    }

    // ---- check: the rules and sample positions; world generation is only seen in a save --

    public static List<String> check() {
        List<String> complaints = new ArrayList<>();

        // Of the four cases, only (Vegeta, prologue holds, no bypass) may restart.
        if (!restartsAtStep(true, true, false) || restartsAtStep(false, true, false)
                || restartsAtStep(true, false, false) || restartsAtStep(true, true, true)) {
            complaints.add("the Vegeta prologue death is not turned exactly on Vegeta, in a running"
                    + " prologue, never for /kill or the void");
        }
        // Of the four cases, only (active, on the grounds, not an operator) may be refused.
        if (!refuses(true, true, false) || refuses(true, true, true) || refuses(true, false, false)
                || refuses(false, true, false)) {
            complaints.add("the tutorial grounds are not guarded exactly against non-operators, there, while active");
        }
        // Height counts: (0, 176, -131) is guarded but (0, 100, -131) is not. Range counts too:
        // (-550, 82, 486) is guarded but (-700, 82, 486) is not.
        if (!SaiyanPrologue.tutorialGround(new BlockPos(-370, 80, 252))
                || !SaiyanPrologue.tutorialGround(new BlockPos(-352, 85, 252))
                || !SaiyanPrologue.tutorialGround(new BlockPos(252, 153, -232))
                || SaiyanPrologue.tutorialGround(new BlockPos(-332, 140, -290))
                || !SaiyanPrologue.tutorialGround(new BlockPos(0, 176, -131))
                || !SaiyanPrologue.tutorialGround(new BlockPos(-556, 82, 479))
                || !SaiyanPrologue.tutorialGround(new BlockPos(-550, 82, 486))
                || SaiyanPrologue.tutorialGround(new BlockPos(0, 100, -131))
                || SaiyanPrologue.tutorialGround(new BlockPos(-700, 82, 486))
                || SaiyanPrologue.tutorialGround(new BlockPos(294, 129, -95))) {
            complaints.add("the guarded grounds are not the training ground, the pod field, the palace"
                    + " and Bardock's village (and only those)");
        }

        return complaints;
    }
}
