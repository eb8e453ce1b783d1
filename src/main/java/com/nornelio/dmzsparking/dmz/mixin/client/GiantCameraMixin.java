package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.common.config.GeneralUserConfig;
import com.nornelio.dmzsparking.client.GiantCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales the over-the-shoulder camera distances (back, up, side) by the
 * giant camera factor, so the camera moves away with an enlarged body. With a
 * factor of 1 or less the values stay as DMZ returns them.
 */
@Mixin(value = GeneralUserConfig.class, remap = false)
public abstract class GiantCameraMixin {

    /**
     * Injects at RETURN so DMZ computes its value first. All three getters share one scaling rule.
     */
    @Inject(method = "getOverShoulderBack", at = @At("RETURN"), cancellable = true, remap = false)
    private void dmzsparking$scaleBack(CallbackInfoReturnable<Float> callback) { dmzsparking$scale(callback); }

    @Inject(method = "getOverShoulderUp", at = @At("RETURN"), cancellable = true, remap = false)
    private void dmzsparking$scaleUp(CallbackInfoReturnable<Float> callback) { dmzsparking$scale(callback); }

    @Inject(method = "getOverShoulderSide", at = @At("RETURN"), cancellable = true, remap = false)
    private void dmzsparking$scaleSide(CallbackInfoReturnable<Float> callback) { dmzsparking$scale(callback); }

    /** The config values themselves are not touched - the enlargement is calculated on top of them every time. */
    private static void dmzsparking$scale(CallbackInfoReturnable<Float> callback) {
        float factor = GiantCamera.factor();
        Float value = callback.getReturnValue();
        // A null, NaN or infinite value is passed on unchanged. Example: a back distance of 4.0 at
        // factor 2.5 becomes 10.0.
        if (factor > 1.0f && value != null && Float.isFinite(value)) callback.setReturnValue(value * factor);
    }
}
