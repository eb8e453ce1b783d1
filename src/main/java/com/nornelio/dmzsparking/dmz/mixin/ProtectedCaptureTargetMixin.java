/*
 * Sits at the return of the racial capture target search. The search therefore runs in full, and
 * only its outcome is filtered. The player and range arguments are not used by the hook.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.racial.capture.RacialCapture;
import com.nornelio.dmzsparking.living.ProtectedFigures;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps protected figures out of racial capture by consulting
 * {@link ProtectedFigures}.
 */
@Mixin(value = RacialCapture.class, remap = false)
public abstract class ProtectedCaptureTargetMixin {

    /**
     * Replaces the found capture target with whatever
     * {@link ProtectedFigures#spare} keeps.
     */
    @Inject(method = "findTarget", at = @At("RETURN"), cancellable = true,
            require = 1)
    private static void dmzsparking$spareProtectedFigures(ServerPlayer player,
                                                          double range,
            CallbackInfoReturnable<LivingEntity> back) {
        // found may be null when the search found nothing; it is passed to spare either way.
        LivingEntity found = back.getReturnValue();
        LivingEntity kept = ProtectedFigures.spare(found);
        // The result is overwritten only when spare hands back a different reference. Returning
        // the same object leaves the original return value untouched.
        if (kept != found) back.setReturnValue(kept);
    }
}
