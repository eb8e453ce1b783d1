/*
 * For ball sets that StoryBallSets marks as glowing, overrides two static renderer checks at HEAD:
 * isGathered answers true and glowColor answers the StoryBallSets.GLOW colour. Other sets fall
 * through to DMZ.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.init.blocks.renderer.DragonBallBlockRenderer;
import com.dragonminez.common.init.block.entity.DragonBallBlockEntity;
import com.nornelio.dmzsparking.dragonballs.StoryBallSets;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Balls of glowing story sets always render as gathered and glow in
 * {@code StoryBallSets.GLOW}.
 */
@Mixin(value = DragonBallBlockRenderer.class, remap = false)
public abstract class StoryBallGlowMixin {

    /**
     * Cancelling at HEAD skips DMZ's own check, so such balls glow whether or not the set is
     * gathered.
     */
    @Inject(method = "isGathered", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$alwaysGlow(DragonBallBlockEntity ball, CallbackInfoReturnable<Boolean> back) {
        if (StoryBallSets.glows(ball.getBallSetId()))
            back.setReturnValue(true);
    }

    @Inject(method = "glowColor", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$blueGlow(String setId, CallbackInfoReturnable<float[]> back) {
        // A copy is returned, so a caller that changes the array cannot alter the shared GLOW
        // constant.
        if (StoryBallSets.glows(setId))
            back.setReturnValue(Arrays.copyOf(StoryBallSets.GLOW, StoryBallSets.GLOW.length));
    }
}
