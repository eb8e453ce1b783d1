/*
 * Replaces two outputs of DMZ's generated resource pack for story ball sets: a ball's display name
 * and a generated item model JSON. Each hook cancels at HEAD when StoryBallSets has an answer, so
 * DMZ's generator does not run, and falls through on null.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.dragonball.DragonBallPackResources;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.nornelio.dmzsparking.dragonballs.StoryBallSets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Story ball sets get their own ball names and glowing item models in place of the ones
 * DMZ generates.
 */
@Mixin(value = DragonBallPackResources.class, remap = false)
public abstract class StoryBallLookMixin {

    @Inject(method = "getBallDisplay",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void dmzsparking$storyBallName(DragonBallSetDefinition set, int star,
                                           CallbackInfoReturnable<String> back) {
        // The name is looked up by set id and star number; on null DMZ builds the name as usual.
        String name = StoryBallSets.ballName(set.getId(), star);
        if (name != null)
            back.setReturnValue(name);
    }

    @Inject(method = "getGeneratedJson", at = @At("HEAD"),
            cancellable = true, remap = false, require = 1)
    private void dmzsparking$glowingItemModel(String path, CallbackInfoReturnable<String> back) {
        // On null DMZ generates the JSON itself.
        String model = StoryBallSets.glowItemModel(path);
        if (model != null)
            back.setReturnValue(model);
    }
}
