package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.form.AndroidLines;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Draws the human face instead of the resolved one when {@link AndroidLines#humanFace} asks for it for the
 * character's active form group and the model family of the resolved face key.
 */
@Mixin(targets = "com.dragonminez.client.render.layer.DMZSkinLayer", remap = false)
public abstract class AndroidFaceMixin {

	/**
	 * Calls to this stub go to DMZSkinLayer's own dispatchFaceRender, so the re-dispatch below
	 * renders through DMZ's code.
	 */
	@Shadow(remap = false)
	private void dispatchFaceRender(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable, MultiBufferSource bufferSource, StatsData stats, com.dragonminez.common.stats.character.Character character, String faceKey, boolean isModelEmpty, String race, float pt, int pl, int po, float alpha) {
		// Never runs; only the target class's method is called.
		throw new AssertionError();
	}

	/**
	 * Re-dispatches the face render with the {@code "human"} face key and cancels the original call.
	 */
	@Inject(method = "dispatchFaceRender", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void dmzsparking$humanFace(BakedGeoModel model, PoseStack poseStack, AbstractClientPlayer animatable, MultiBufferSource bufferSource, StatsData stats, com.dragonminez.common.stats.character.Character character, String faceKey, boolean isModelEmpty, String race, float pt, int pl, int po, float alpha, CallbackInfo callback) {
		// A null character, or a group and model family that humanFace rejects, keeps DMZ's
		// resolved face.
		if (character == null || !AndroidLines.humanFace(character.getActiveFormGroup(), SkinGathererProvider.modelFamily(faceKey))) return;
		// This call runs the injector again with "human", so humanFace must be false for that
		// key's model family or the calls never end.
		dispatchFaceRender(model, poseStack, animatable, bufferSource, stats, character, "human", isModelEmpty, race, pt, pl, po, alpha);
		// Cancelling stops the original face key from also being drawn.
		callback.cancel();
	}
}
