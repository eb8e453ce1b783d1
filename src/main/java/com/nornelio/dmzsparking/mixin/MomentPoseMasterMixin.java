/*
 * Overlays a MomentPose on the masters' model after DMZ's custom animations. When MomentPose
 * reports the entity active, this model's animation processor goes to MomentPose.apply. The pose's
 * bone changes therefore come after DMZ's and are not overwritten within this method.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.init.entities.model.MasterGlobalModel;
import com.dragonminez.common.init.entities.MastersEntity;
import com.nornelio.dmzsparking.story.MomentPose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

@Mixin(value = MasterGlobalModel.class, remap = false)
public abstract class MomentPoseMasterMixin {

    /**
     * The full descriptor selects the overload that takes a MastersEntity. require = 1 fails
     * loading if it is absent.
     */
    @Inject(method = "setCustomAnimations(Lcom/dragonminez/common/init/entities/MastersEntity;"
            + "JLsoftware/bernie/geckolib/core/animation/AnimationState;)V", at = @At("TAIL"), require = 1)
    private void dmzsparking$momentPose(MastersEntity animatable, long instanceId,
                                        AnimationState<?> state, CallbackInfo callback) {
        if (MomentPose.active(animatable)) {
            // The mixin is merged into MasterGlobalModel, so the cast through Object reaches the
            // GeckoLib model this instance is.
            @SuppressWarnings("unchecked") var model = (GeoModel<MastersEntity>) (Object) this;
            MomentPose.apply(model.getAnimationProcessor(), animatable);
        }
    }
}
