/*
 * Changes two values on a player's stats for the God Ki enhancement. Stat multipliers fall back to
 * neutral when that stack group is active but not allowed. Energy drain is recomputed while God Ki
 * is active. Both injections cast the mixin instance back to StatsData to reach the character.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.form.GodKiRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = StatsData.class, remap = false)
public abstract class GodKiStackStatsMixin {

    @Inject(method = "getStackFormMultiplier", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$validEnhancement(String stat, CallbackInfoReturnable<Double> result) {
        StatsData data = (StatsData) (Object) this;
        // A multiplier of 1.0 leaves the stat unchanged. A disallowed enhancement therefore grants
        // nothing, even while its group stays active.
        if ("godkienhancement".equals(data.getCharacter().getActiveStackFormGroup()) && !GodKiRules.allowed(data)) {
            result.setReturnValue(1.0);
        }
    }

    @Inject(method = "getAdjustedEnergyDrain", at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$enhancementCost(CallbackInfoReturnable<Double> result) {
        StatsData data = (StatsData) (Object) this;
        if (!GodKiRules.active(data)) return;
        var character = data.getCharacter();
        FormConfig.FormData form = character.getActiveFormData();
        double mastery = character.getFormMasteries().getMastery(character.getActiveFormGroup(), character.getActiveForm());
        // Mastery is clamped to [0, max] before dividing, so the ratio stays in [0, 1]. A form
        // whose max mastery is not positive gets a ratio of 0.
        double ratio = form.getMaxMastery() > 0
                ? Math.min(1.0, Math.max(0.0, mastery) / form.getMaxMastery()) : 0.0;
        // This interpolates from 1.0 at no mastery to the form's max cost multiplier at full
        // mastery. For example, ratio 0.5 with a max of 2.0 gives 1.5.
        double formMultiplier = 1.0 + ratio * (form.getMaxCostMultiplier() - 1.0);
        double baseline = ConfigManager.getCombatConfig().getBaselineFormDrain();
        FormConfig.FormData stack = character.getActiveStackFormData();
        // The stack's own drain multiplier is used when set. A missing, non-finite or below-1.0
        // value becomes 1.2.
        double authoredAggregateMultiplier =
                stack != null && stack.getStackDrainMultiplier() != null
                        ? stack.getStackDrainMultiplier() : 1.2;
        if (!Double.isFinite(authoredAggregateMultiplier) || authoredAggregateMultiplier < 1.0) {
            authoredAggregateMultiplier = 1.2;
        }
        // Example: drain 10, form multiplier 1.5, power release 50, baseline 1.0, load multiplier
        // 1.0 and aggregate 1.2. That gives 10 × 1.5 × 0.5 × 1.0 × 1.0 × 1.2 = 9.
        double drain = Math.max(0.0, form.getEnergyDrain()) * formMultiplier *
                data.getResources().getPowerRelease() / 100.0 * baseline *
                data.getLoadDrainMultiplier() * authoredAggregateMultiplier;
        // A positive drain is raised to at least 1.0. Otherwise the result is 1% of the baseline,
        // also raised to at least 1.0.
        result.setReturnValue(drain > 0 ? Math.max(1.0, drain) : Math.max(1.0, baseline * 0.01));
    }
}
