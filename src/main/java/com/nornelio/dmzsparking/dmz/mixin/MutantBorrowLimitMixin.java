package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.FusionForms;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.FormPathRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Limits form skill access for mutant legendary players to levels they may
 * not borrow per {@link FormPathRules}: at those levels the answer comes
 * from the player's own form skills only.
 */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class MutantBorrowLimitMixin {

    /**
     * Levels the mutant path may borrow keep the upstream answer. So do players without mutant
     * legendary access in this group. Only the remaining case is answered from the player's own
     * form skills.
     */
    @Inject(method = "hasFormSkillAccess", at = @At("HEAD"),
            cancellable = true, remap = false, require = 1)
    private static void dmzsparking$ownLevelsOnly(StatsData data, String group,
            String type, int level, CallbackInfoReturnable<Boolean> answer) {
        if (FormPathRules.mutantMayBorrow(level)) return;
        if (!TransformationsHelper.hasMutantLegendaryAccess(data, group)) return;
        // The answer can be false here even when upstream would have granted access.
        answer.setReturnValue(FusionForms.formSkillsFor(data, group).isUnlockedAtLevel(
                TransformationsHelper.getSkillNameForType(type), level));
    }
}
