/*
 * Runs after DMZ's setCustomAnimations returns, so the right arm rotations written here replace
 * whatever DMZ's animation set for that bone in the same frame.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.model.DMZPlayerModel;
import com.nornelio.dmzsparking.client.AngelWarpView;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Raises the right arm after DMZ's custom animations have run, while {@link AngelWarpView} says the player holds on.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class AngelWarpHoldMixin {
	@Inject(method = "setCustomAnimations(Lnet/minecraft/client/player/AbstractClientPlayer;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
			at = @At("RETURN"),
			remap = false)
	private void dmzsparking$holdOnToWhis(AbstractClientPlayer player, long instanceId, AnimationState<?> state, CallbackInfo callback) {
		// A null player, or one that AngelWarpView does not mark as holding on, keeps DMZ's pose.
		if (player == null || !AngelWarpView.holdsOn(player)) return;

		// The mixin is applied onto DMZPlayerModel, so this cast reaches the bone through the
		// model's animation processor.
		CoreGeoBone arm = ((GeoModel) (Object) this).getAnimationProcessor().getBone("right_arm");
		// A model with no right_arm bone is skipped instead of failing.
		if (arm == null) return;

		// Angles are in radians: 1.7708 is about 101 degrees on X, 0.35 adds a small turn on Y,
		// and Z is reset to zero.
		arm.setRotX(1.7708F);
		arm.setRotY(0.35F);
		arm.setRotZ(0.0F);
	}
}
