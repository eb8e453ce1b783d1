/*
 * Cancels resolveActiveShaderConfig at its head for replaced auras, so DMZ's post shader lookup
 * returns null for that player instead of an outline flame config.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.render.shader.TransformationPostShaderManager;
import com.nornelio.dmzsparking.client.aura.SilhouetteAura;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves no outline flame shader config for players whose aura {@link SilhouetteAura} replaces.
 */
@Mixin(value = TransformationPostShaderManager.class, remap = false)
public abstract class SilhouetteOutlineMixin {
	@Inject(method = "resolveActiveShaderConfig", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private static void dmzsparking$noOutlineFlame(Player player, CallbackInfoReturnable back) {
		// The raw CallbackInfoReturnable leaves the return type unnamed; null fits any reference
		// type.
		if (SilhouetteAura.replaces(player, "outline flame")) back.setReturnValue(null);
	}
}
