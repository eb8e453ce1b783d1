package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.majin.AbsorptionEligibility;
import com.nornelio.dmzsparking.majin.AbsorptionRecorder;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restricts absorption to fighters and records what was absorbed.
 *
 * <p>Absorbing a target that {@link AbsorptionEligibility} does not count as a
 * fighter is cancelled with a message to the player. For an absorption that
 * goes through, the target is recorded just before DMZ's
 * {@code finalizeKill} runs.</p>
 *
 * <p>Both injections use {@code require = 0}, so a DMZ build without these
 * targets loads without them.</p>
 */
@Mixin(targets = "com.dragonminez.server.util.RacialSkillLogic", remap = false)
public class MajinAbsorptionRecordMixin {

    /** Cancels absorption of anything that is not a fighter. */
    @Inject(
        method = "handleMajinAbsorption",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private static void dmzsparking$onlyFighters(
            ServerPlayer player, StatsData data, LivingEntity target,
            CallbackInfo ci) {
        // A null target is not blocked and is left to DMZ. Only a non-null target that is not a
        // fighter is refused.
        if (target == null || AbsorptionEligibility.isFighter(target)) return;

        // The target's name is the argument of the translated message.
        player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "message.dmzsparking.absorb.not_a_fighter", target.m_7755_()), true);
        // Cancelling at HEAD skips all of handleMajinAbsorption, so neither the kill nor the
        // record below happens.
        ci.cancel();
    }

    /**
     * The record is made just before finalizeKill, and the kill is not cancelled. If a path
     * through handleMajinAbsorption never calls finalizeKill, nothing is recorded.
     */
    @Inject(
        method = "handleMajinAbsorption",
        at = @At(value = "INVOKE",
                 target = "Lcom/dragonminez/server/util/RacialSkillLogic;finalizeKill(" +
                          "Lnet/minecraft/server/level/ServerPlayer;" +
                          "Lcom/dragonminez/common/stats/StatsData;" +
                          "Lnet/minecraft/world/entity/LivingEntity;D)V"),
        require = 0,
        remap = false
    )
    private static void dmzsparking$record(
            ServerPlayer player, StatsData data, LivingEntity target,
            CallbackInfo ci) {
        // Recording happens before DMZ finalizes the kill, while the target is still passed in
        // intact.
        AbsorptionRecorder.record(player, target);
    }
}
