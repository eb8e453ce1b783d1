/*
 * Bends DragonMineZ's transformation helper so the "godkienhancement" stack group follows
 * GodKiRules and GodKiCombos. hasGodKi is widened for players with learned control. The stack list
 * is emptied for non-owners at the head and filtered by combo rules at the return. Next and
 * previous stack forms are routed through the combo logic, and compatibility checks reject
 * unsuitable base forms. Every injection uses require = 1, so a missing target fails at load.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.GodKiCombos;
import com.nornelio.dmzsparking.form.GodKiRules;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the learned God Ki control visible to DragonMineZ's transformation
 * helper and limits the God Ki enhancement stack to qualifying players and
 * base forms.
 */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class GodKiControlMixin {

    /**
     * This can only turn the result to true. When GodKiRules.learned is false, DMZ's own answer is
     * kept.
     */
    @Inject(method = "hasGodKi", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$learnedControl(StatsData data, CallbackInfoReturnable<Boolean> result) {
        if (GodKiRules.learned(data)) result.setReturnValue(true);
    }

    @Inject(method = "getUnlockedStackForms", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$qualifiedStack(StatsData data, String group,
                                                   CallbackInfoReturnable<List<FormConfig.FormData>> result) {
        // This cancels before DMZ builds the list. For the god ki group, a player who does not own
        // it gets an immutable empty list, and other groups pass through unchanged.
        if ("godkienhancement".equals(group) && !GodKiRules.owns(data)) result.setReturnValue(List.of());
    }

    @Inject(method = "getUnlockedStackForms", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$hiddenUntilFound(StatsData data, String group,
                                                     CallbackInfoReturnable<List<FormConfig.FormData>> result) {
        // For the god ki group only, DMZ's computed list is passed to GodKiCombos.listed, and
        // whatever that returns becomes the result.
        if ("godkienhancement".equals(group)) {
            result.setReturnValue(GodKiCombos.listed(data, group, result.getReturnValue()));
        }
    }

    /** Lets the combo rules decide the next stack form in the cycle. */
    @Inject(method = "getNextAvailableStackForm", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$chargeAgain(StatsData data, CallbackInfoReturnable<FormConfig.FormData> result) {
        // This applies to every stack group, not only god ki. DMZ's chosen form is passed in, and
        // GodKiCombos.next's return value replaces it.
        result.setReturnValue(GodKiCombos.next(data, result.getReturnValue()));
    }

    @Inject(method = "getPreviousStackForm", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$backToEnhancement(StatsData data,
                                                       CallbackInfoReturnable<FormConfig.FormData> result) {
        var c = data.getCharacter();
        // While a combo is the active stack, stepping back leads to the "controlled" God Ki
        // enhancement form instead of DMZ's answer. Otherwise DMZ's answer stands.
        if (GodKiCombos.isCombo(c.getActiveStackFormGroup(), c.getActiveStackForm())) {
            result.setReturnValue(ConfigManager.getStackForm("godkienhancement", "controlled"));
        }
    }

    /** God Ki enhancement needs a base form: an eligible one, or for a combo
     *  stack exactly the base form that combo names. */
    @Inject(method = "areFormsCompatible", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$mortalBase(FormConfig.FormData base, String baseGroup,
                                                FormConfig.FormData stack, String stackGroup,
                                                CallbackInfoReturnable<Boolean> result) {
        // Any other stack group falls through to DMZ's own compatibility check.
        if (!"godkienhancement".equals(stackGroup)) return;
        // Without a base form, the enhancement is never compatible.
        if (base == null) {
            result.setReturnValue(false);
            return;
        }
        String mortal = base.getName();
        // A null stack passes null to GodKiCombos.of. A null result means a plain enhancement,
        // checked with GodKiRules.eligible. A non-null result is a combo, whose base is matched
        // with GodKiCombos.fits.
        var wanted = GodKiCombos.of(stack == null ? null : stack.getName());
        boolean ok = wanted == null ? GodKiRules.eligible(baseGroup, mortal)
                                    : GodKiCombos.fits(stack.getName(), baseGroup, mortal);
        // Only a rejection is forced. When ok is true, nothing is cancelled, and DMZ's original
        // method still runs and decides.
        if (!ok) result.setReturnValue(false);
    }
}
