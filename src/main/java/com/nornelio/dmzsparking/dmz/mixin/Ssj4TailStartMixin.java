/*
 * Hooks the form-candidate lookup in two places. At its head, it returns no candidate when the
 * SSJ4 tail rule refuses the current selection. At the call to the stock tail-only check, the
 * stock answer is still computed but handed to the rule, which gives the final verdict on whether
 * the form needs a tail.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.Ssj4TailRule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the SSJ4 tail rule to the next form candidate: refuses a tailless selection and
 * lets the rule decide whether a form is tail-bound.
 */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class Ssj4TailStartMixin {

    /**
     * Mixin binds this shadow to the target's own private method, so the AssertionError body never
     * runs once the mixin is applied.
     */
    @Shadow
    private static boolean isTailOnlyOozaruForm(String form) {
        throw new AssertionError();
    }

    @Inject(method = "getNextFormCandidate", at = @At("HEAD"), cancellable = true,
            remap = false, require = 1)
    private static void dmzsparking$refuseTaillessSelection(StatsData data,
                                                            CallbackInfoReturnable<FormConfig.FormData> answer) {
        final com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // Without a character, the stock lookup proceeds untouched.
        if (character == null) return;
        final String active = character.getActiveForm();
        // The rule counts as "from selection" when there is no active form (null or empty) or when
        // the transform crosses groups; a player in base form with no active form is one such
        // case.
        final boolean fromSelection = active == null || active.isEmpty()
                || TransformationsHelper.isCrossGroupTransform(data);
        if (Ssj4TailRule.refusesSelection(character.isHasSaiyanTail(), fromSelection,
                TransformationsHelper.getTransformTargetGroup(data), character.getSelectedForm())) {
            // Setting null cancels the lookup, so the caller gets no next form.
            answer.setReturnValue(null);
        }
    }

    @Redirect(method = "getNextFormCandidate",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/util/TransformationsHelper;"
                            + "isTailOnlyOozaruForm(Ljava/lang/String;)Z"),
            remap = false, require = 1)
    private static boolean dmzsparking$ourSsj4NeedsTail(String form) {
        // The stock tail-only answer goes to the rule as its second argument instead of being
        // returned directly.
        return Ssj4TailRule.tailBound(form, isTailOnlyOozaruForm(form));
    }
}
