/*
 * After DMZ's player model applies its custom animations, reads the right and left hand item bones
 * and passes them through HandProbe. Each bone goes to follow and is then turned into a position.
 * Both positions are stored for the player only when at least one exists. A frame with neither
 * position does not call store.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.model.DMZPlayerModel;
import com.nornelio.dmzsparking.client.HandProbe;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Reads the hand item bones after DMZ's custom animations have run and hands
 * them to {@link HandProbe}, storing the hand positions when any were found.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class HandProbeMixin<T extends AbstractClientPlayer & GeoAnimatable>
        extends GeoModel<T> {

    /**
     * TAIL places the read after DMZ's own bone changes in setCustomAnimations, so the bones
     * reflect this frame's pose.
     */
    @Inject(method = "setCustomAnimations", at = @At("TAIL"))
    private void dmzsparking$readHands(T animatable, long instanceId,
                                       AnimationState<T> animationState, CallbackInfo ci) {
        GeoBone right = bone("right_hand_item");
        GeoBone left = bone("left_hand_item");
        HandProbe.follow(right);
        HandProbe.follow(left);
        Vec3 pr = HandProbe.handFrom(right);
        Vec3 pl = HandProbe.handFrom(left);
        // Either position may be null, and store receives both as they are.
        if (pr != null || pl != null) HandProbe.store(animatable, pr, pl);
    }

    /**
     * Looks the bone up by name in the animation processor. It returns null when the bone is
     * absent or is not a GeoBone.
     */
    private GeoBone bone(String name) {
        CoreGeoBone b = getAnimationProcessor().getBone(name);
        return b instanceof GeoBone g ? g : null;
    }
}
