/*
 * Makes DragonMineZ's player model return a fallback list that also holds the addon's animation
 * file. Both injections share one helper. The helper reads the array the overload returned, adds
 * the file at the end when it is missing, and sets the new array as the result.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.model.DMZPlayerModel;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Appends the addon's own player animation file to the animation fallbacks
 * that DragonMineZ's player model resolves, for both the player overload and
 * the GeckoLib bridge overload. The file is only added once.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public class AnimationFallbackMixin {

    /** The addon's own animation file. */
    private static final ResourceLocation OWN_ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "animations/entity/races/sparking.animation.json");

    /**
     * This runs after the player overload has built its fallbacks. cancellable = true is what lets
     * the helper replace the returned array.
     */
    @Inject(method = "getAnimationResourceFallbacks(Lnet/minecraft/client/player/AbstractClientPlayer;)[Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true)
    private void dmzsparking$appendOwn(CallbackInfoReturnable<ResourceLocation[]> cir) {
        dmzsparking$append(cir);
    }

    /**
     * This is the same step for the GeckoLib animatable overload. Each of the two overloads is
     * extended on its own.
     */
    @Inject(method = "getAnimationResourceFallbacks(Lsoftware/bernie/geckolib/core/animatable/GeoAnimatable;)[Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true)
    private void dmzsparking$appendOwnAfterBridge(CallbackInfoReturnable<ResourceLocation[]> cir) {
        dmzsparking$append(cir);
    }

    /**
     * A null result becomes a one-element array holding only the own file. If the file is already
     * in the array, the method returns without changes, so a second call never adds a duplicate.
     */
    private static void dmzsparking$append(CallbackInfoReturnable<ResourceLocation[]> cir) {
        ResourceLocation[] previous = cir.getReturnValue();
        if (previous == null) {
            cir.setReturnValue(new ResourceLocation[]{OWN_ANIMATIONS});
            return;
        }
        for (ResourceLocation r : previous) if (OWN_ANIMATIONS.equals(r)) return; // idempotent
        // The copy leaves the original array untouched and adds one slot at index previous.length.
        // For example, a result of two locations becomes three, with the own file at index 2.
        ResourceLocation[] fresh = Arrays.copyOf(previous, previous.length + 1);
        fresh[previous.length] = OWN_ANIMATIONS;
        cir.setReturnValue(fresh);
    }
}
