/*
 * At the end of each DragonMineZ animation pass on the player model, the throne pose is checked
 * first and the lounge pose second. The model's animation processor goes to the first pose that
 * reports itself active. Because the throne branch returns early, at most one of the two poses is
 * applied per pass.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.model.DMZPlayerModel;
import com.nornelio.dmzsparking.cruise.LoungePose;
import com.nornelio.dmzsparking.testbau.ThronePose;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Applies the throne pose, or otherwise the lounge pose, to the player model after DragonMineZ
 * has set its custom animations.
 * 
 * <p>
 * <b>DragonMineZ coupling.</b>
 * {@code com.dragonminez.client.model.DMZPlayerModel},
 * {@code setCustomAnimations}.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class ThronePosePlayerMixin {

    /**
     * Injecting at TAIL runs this after DragonMineZ has set its own bone values, so the pose
     * written here is not overwritten later in the same call.
     */
    @Inject(method = "setCustomAnimations(Lnet/minecraft/client/player/AbstractClientPlayer;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
            at = @At("TAIL"), require = 1)
    private void dmzsparking$thronePose(AbstractClientPlayer animatable, long instanceId,
                                        AnimationState<?> animationState, CallbackInfo callback) {

        if (ThronePose.active(animatable)) {
            ThronePose.apply(((GeoModel<?>) (Object) this).getAnimationProcessor(), animatable);
            // Skipping the lounge check keeps it from being applied on top of an active throne
            // pose.
            return;
        }
        if (LoungePose.active(animatable)) {
            LoungePose.apply(((GeoModel<?>) (Object) this).getAnimationProcessor(), animatable);
        }
    }
}
