/*
 * Works at the head of playerColor, so for a replaced aura DMZ's colour computation does not run
 * and null is returned in its place.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.render.effects.AuraBorderRenderer;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.client.aura.SilhouetteAura;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the border flame no colour for players whose aura {@link SilhouetteAura} replaces.
 */
@Mixin(value = AuraBorderRenderer.class, remap = false)
public abstract class SilhouetteBorderMixin {
	@Inject(method = "playerColor", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private static void dmzsparking$noBorderFlame(Player player, StatsData stats, CallbackInfoReturnable<float[]> back) {
		// The label passed to SilhouetteAura.replaces names the effect being suppressed; each
		// silhouette mixin passes its own.
		if (SilhouetteAura.replaces(player, "border flame")) back.setReturnValue(null);
	}
}
