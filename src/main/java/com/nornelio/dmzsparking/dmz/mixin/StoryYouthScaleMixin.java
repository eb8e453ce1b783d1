/*
 * Gives each character a young flag, reached through YouthScale. When the flag is set, the scaling
 * that getModelScalingFor computed is replaced by the YouthRules result.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.FormConfig;
import com.nornelio.dmzsparking.story.YouthRules;
import com.nornelio.dmzsparking.story.YouthScale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales a character down while it is flagged young.
 *
 * <p>The flag is reached through the {@link YouthScale} duck interface.</p>
 */
@Mixin(value = com.dragonminez.common.stats.character.Character.class, remap = false)
public abstract class StoryYouthScaleMixin implements YouthScale {

    /**
     * Starts false for every character; only dmzsparking$setYoung changes it.
     */
    @Unique private boolean dmzsparking$young;

    @Override
    public boolean dmzsparking$isYoung() {
        return dmzsparking$young;
    }

    @Override
    public void dmzsparking$setYoung(boolean young) {
        dmzsparking$young = young;
    }

    /** Replaces the computed scaling for a young character, taking adult forms into account. */
    @Inject(method = "getModelScalingFor",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$storySize(FormConfig.FormData form,
                                       FormConfig.FormData stack,
                                       CallbackInfoReturnable<Float[]> result) {
        // A character that is not young keeps the stock scaling untouched.
        if (!dmzsparking$young) return;
        // && binds tighter than ||, so the character counts as adult when either the form or the
        // stack is non-null and judged adult; for example, a null form with an adult stack gives
        // true.
        final boolean adult = form != null && YouthRules.adultForm(
                form.getName(), form.getCustomModel())
                || stack != null && YouthRules.adultForm(
                stack.getName(), stack.getCustomModel());
        // The young argument is always true here, since the non-young case returned above.
        result.setReturnValue(YouthRules.scaled(result.getReturnValue(),
                dmzsparking$young, adult));
    }
}
