/*
 * Swaps one argument of the GeckoLib render call inside DMZPlayerRenderer.render, so whatever
 * SilhouetteCapture returns receives the player's geometry.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.client.aura.SilhouetteCapture;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Hands the buffer source that DMZ's player renderer passes to GeckoLib through {@link SilhouetteCapture#wrap},
 * leaving the other render arguments as they are.
 */
@Mixin(value = DMZPlayerRenderer.class, remap = false)
public abstract class SilhouetteCaptureMixin {
	/**
	 * Counting from zero over entity, yaw, partial tick, pose stack, buffer source and light,
	 * index 4 selects the buffer source; the target is remapped because that render method is
	 * Minecraft's renderer method.
	 */
	@ModifyArg(
		method = "render",
		at = @At(
			value = "INVOKE",
			target = "Lsoftware/bernie/geckolib/renderer/GeoEntityRenderer;render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
			remap = true
		),
		index = 4,
		remap = false,
		require = 1
	)
	private MultiBufferSource dmzsparking$takeFigure(Entity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
		// The entity is passed with the buffers so that SilhouetteCapture.wrap can decide for each
		// entity.
		return SilhouetteCapture.wrap(entity, buffers);
	}
}
