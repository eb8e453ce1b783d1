package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.tournament.TournamentService;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets two players facing each other in the tournament ring harm each other, whatever the usual
 * PvP rules say. Otherwise the original check runs unchanged.
 */
@Mixin(Player.class)
public abstract class RingPvpMixin {
	/**
	 * require = 1 makes mixin loading fail if canHarmPlayer is not found.
	 */
	@Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true, require = 1)
	private void dmzsparking$allowInTheRing(Player other, CallbackInfoReturnable<Boolean> back) {
		// Only ever forces true; outside the ring the original check decides.
		if (TournamentService.facingInTheRing((Player) (Object) this, other)) {
			back.setReturnValue(true);
		}
	}
}
