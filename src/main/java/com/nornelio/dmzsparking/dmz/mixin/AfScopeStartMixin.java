/*
 * Filters the next transformation that TransformationsHelper.getNextFormCandidate offers: once the
 * original method has chosen a form, that form is checked against AfScope for the player's current
 * target group and replaced with null when it is parked there.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.AfScope;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class AfScopeStartMixin {

    @Inject(method = "getNextFormCandidate", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$parkedAfForms(StatsData data, CallbackInfoReturnable<FormConfig.FormData> answer) {
        FormConfig.FormData next = answer.getReturnValue();
        // a form parked in the target group is never offered as the next one
        if (next != null && AfScope.parked(TransformationsHelper.getTransformTargetGroup(data), next.getName())) {
            // A null result from the original method passes through unchanged, because the check
            // above only runs on a non-null form.
            answer.setReturnValue(null);
        }
    }
}
