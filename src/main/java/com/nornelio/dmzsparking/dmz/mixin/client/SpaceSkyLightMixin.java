/*
 * Makes entities picked out by ShipWindowView.fullSkyLight render as if under open sky by hooking
 * the entity renderer's sky light lookup.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.nornelio.dmzsparking.client.ShipWindowView;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities that {@code ShipWindowView.fullSkyLight} picks out are rendered with full sky
 * light: {@code EntityRenderer.getSkyLightLevel} answers 15 for them.
 */
@Mixin(EntityRenderer.class)
public abstract class SpaceSkyLightMixin {

    /**
     * Cancelling at HEAD skips the vanilla light calculation for picked entities; require = 1
     * stops the game at startup if the target method is not found.
     */
    @Inject(method = "getSkyLightLevel", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$fullSkyInSpace(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> back) {
        // 15 is the highest sky light level; for any other entity the callback is left alone and
        // the normal value is computed.
        if (ShipWindowView.fullSkyLight(entity))
            back.setReturnValue(15);
    }
}
