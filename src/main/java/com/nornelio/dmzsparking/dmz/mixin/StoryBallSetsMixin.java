/*
 * After DragonBallPackManager.loadAll returns, its loaded definitions are handed to
 * StoryBallSets.addMissing, so each load result passes through that step.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.dragonball.DragonBallPackManager;
import com.nornelio.dmzsparking.dragonballs.StoryBallSets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds our story ball sets once the manager has loaded its definitions.
 */
@Mixin(value = DragonBallPackManager.class, remap = false)
public abstract class StoryBallSetsMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$storyBallSetsApplied() {
        return true;
    }

    /**
     * RETURN matches every return instruction in loadAll, and require and allow of 1 mean loadAll
     * must have exactly one, or applying fails.
     */
    @Inject(method = "loadAll", at = @At("RETURN"), remap = false, require = 1, allow = 1)
    private static void dmzsparking$storyBallSets(
            CallbackInfoReturnable<DragonBallPackManager.LoadedDefinitions> cir) {
        // The returned definitions are passed on as they are; the return value itself is not
        // replaced.
        StoryBallSets.addMissing(cir.getReturnValue());
    }
}
