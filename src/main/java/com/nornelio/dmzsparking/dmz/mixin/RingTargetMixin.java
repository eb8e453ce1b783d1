package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.nornelio.dmzsparking.tournament.TournamentService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@link TargetHelper#canAttack} accept a player target when attacker and target face each
 * other in the tournament ring. Otherwise the original check runs unchanged.
 */
@Mixin(value = TargetHelper.class, remap = false)
public abstract class RingTargetMixin {
	/**
	 * require = 1 makes mixin loading fail if canAttack is not found.
	 */
	@Inject(method = "canAttack", at = @At("HEAD"), cancellable = true, require = 1)
	private static void dmzsparking$allowInTheRing(Player attacker, Entity target, double maxRange, CallbackInfoReturnable<Boolean> back) {
		// Returning here skips the original body, so maxRange is not checked for ring opponents;
		// non-player targets always fall through.
		if (target instanceof Player other && TournamentService.facingInTheRing(attacker, other)) {
			back.setReturnValue(true);
		}
	}
}
