/*
 * Once DMZ has generated the item model JSON for a resource path, hands the path and that text to
 * StoneBallsClient and returns its stone version when it gives one.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.dragonball.DragonBallPackResources;
import com.nornelio.dmzsparking.dragonballs.StoneBallsClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link StoneBallsClient} replace the item model JSON DMZ generates, where it has
 * a stone override for it.
 */
@Mixin(value = DragonBallPackResources.class, remap = false)
public abstract class StoneBallItemModelMixin {

    @Inject(method = "getGeneratedJson", at = @At("RETURN"),
            cancellable = true, remap = false, require = 1)
    private void dmzsparking$stoneOverride(String path, CallbackInfoReturnable<String> back) {
        // DMZ's generated text is passed along with the path; a null answer leaves it as DMZ
        // returned it.
        String json = StoneBallsClient.withStoneOverride(path, back.getReturnValue());
        if (json != null)
            back.setReturnValue(json);
    }
}
